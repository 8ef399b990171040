/*
 * Task run through an e5_2 instance: it asks the remote service to clear a conditional user
 * property for one app and origin, passing extras along; nothing is returned.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.RemoteException;

final class ClearConditionalUserPropertyTask extends e5_2.a_2 {

   private final Bundle extras;
   private final e5_2 service;
   private final String appId;
   private final String origin;


   ClearConditionalUserPropertyTask(e5_2 service, String appId, String origin, Bundle extras) {
      service.super();
      this.service = service;
      this.appId = appId;
      this.origin = origin;
      this.extras = extras;
   }

   @Override
   final void a() throws RemoteException {
      this.service.i.clearConditionalUserProperty(this.appId, this.origin, this.extras);
   }
}
