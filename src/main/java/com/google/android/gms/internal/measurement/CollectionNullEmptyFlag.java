/*
 * Holds a static flag built from the measurement package name and the key
 * null_empty_event_name_fix with true; a() unboxes its current value.
 */
package com.google.android.gms.internal.measurement;

public final class CollectionNullEmptyFlag implements d4_2 {

   private static final q0_2 flag = (new x0_2(r0_2.a("com.google.android.gms.measurement"))).c("measurement.collection.null_empty_event_name_fix", true);


   @Override
   public final boolean a() {
      return ((Boolean)flag.a()).booleanValue();
   }
}
