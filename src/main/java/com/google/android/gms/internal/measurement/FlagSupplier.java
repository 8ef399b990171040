/*
 * Single boolean check; ServiceFlagHolder casts its supplied value to this type.
 */
package com.google.android.gms.internal.measurement;

public interface FlagSupplier {

   boolean isEnabled();
}
