/*
 * Carries a Bundle from the thread that delivers a result to a thread that waits for it. a stores
 * the bundle, sets responseReceived and notifies under the resultReference monitor, while
 * awaitBundle waits on that same monitor for up to a timeout. getValueOfType then takes the value
 * stored under key "r" and casts it to the requested class.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public final class BundleResultWaiter extends T4_2 {

   /**
    * Set once a result arrives, so awaitBundle skips waiting when a ran first; a null bundle still
    * counts as arrived.
    */
   private boolean responseReceived;
   private final AtomicReference resultReference = new AtomicReference<>();


   /**
    * Returns null for a null bundle or a missing "r" entry; a value of another type is logged
    * under tag AM and the ClassCastException rethrown.
    */
   public static Object getValueOfType(Bundle bundle, Class type) {
      if(bundle == null) {
         return null;
      } else {
         Object value = bundle.get("r");
         if(value == null) {
            return null;
         } else {
            try {
               return type.cast(value);
            } catch (ClassCastException e) {
               String expected = type.getCanonicalName();
               String received = value.getClass().getCanonicalName();
               Log.w("AM", String.format("Unexpected object type. Expected, Received".concat(": %s, %s"), expected, received), e);
               throw e;
            }
         }
      }
   }

   public final String getStringValue(long timeoutMillis) {
      return (String)getValueOfType(this.awaitBundle(timeoutMillis), String.class);
   }

   /**
    * Waits at most timeoutMillis unless a result is already in; 0 means no timeout under
    * Object.wait. Returns the stored bundle, null after a timeout with nothing stored, and null if
    * interrupted.
    */
   public final Bundle awaitBundle(long timeoutMillis) {
      synchronized(this.resultReference) {
         if(!this.responseReceived) {
            try {
               this.resultReference.wait(timeoutMillis);
            } catch (InterruptedException e) {
               return null;
            }
         }

         return (Bundle)this.resultReference.get();
      }
   }

   @Override
   public final void a(Bundle bundle) {
      synchronized(this.resultReference) {
         try {
            this.resultReference.set(bundle);
            this.responseReceived = true;
         } finally {
            // notify sits in finally, so a waiting thread is woken even if storing the result
            // fails.
            this.resultReference.notify();
         }
      }
   }
}
