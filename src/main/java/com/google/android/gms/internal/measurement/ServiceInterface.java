/*
 * Marker interface that adds no methods of its own to IInterface.
 */
package com.google.android.gms.internal.measurement;

import android.os.IInterface;

public interface ServiceInterface extends IInterface {
}
