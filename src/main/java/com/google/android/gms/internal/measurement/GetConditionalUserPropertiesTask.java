/*
 * Task run through an e5_2 instance: it asks the remote service for the conditional user
 * properties of one app and origin, and the BundleResultWaiter receives the result.
 */
package com.google.android.gms.internal.measurement;

import android.os.RemoteException;

final class GetConditionalUserPropertiesTask extends e5_2.a_2 {

   private final BundleResultWaiter callback;
   private final e5_2 service;
   private final String appId;
   private final String origin;


   GetConditionalUserPropertiesTask(e5_2 service, String appId, String origin, BundleResultWaiter callback) {
      service.super();
      this.service = service;
      this.appId = appId;
      this.origin = origin;
      this.callback = callback;
   }

   @Override
   final void a() throws RemoteException {
      this.service.i.getConditionalUserProperties(this.appId, this.origin, this.callback);
   }

   @Override
   protected final void b() {
      this.callback.a(null);
   }
}
