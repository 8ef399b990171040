/*
 * Content observer that, on any change notification, sets the shared c0_2.e flag to true.
 */
package com.google.android.gms.internal.measurement;

import android.database.ContentObserver;
import android.os.Handler;

final class ConfigChangeObserver extends ContentObserver {

   ConfigChangeObserver(Handler handler) {
      super((Handler)null);
   }

   @Override
   public final void onChange(boolean selfChange) {
      c0_2.e.set(true);
   }
}
