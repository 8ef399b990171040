/*
 * Base for Binder service objects: the constructor registers the object under a descriptor, and
 * each incoming call is routed to the subclass's handleTransaction.
 */
package com.google.android.gms.internal.measurement;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderStub extends Binder implements IInterface {

   protected BinderStub(String descriptor) {
      this.attachInterface(this, descriptor);
   }

   @Override
   public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      boolean handled;
      // Codes above LAST_CALL_TRANSACTION (0x00ffffff) are system transactions handled by Binder
      // itself; application codes first have their interface token checked against the descriptor.
      if(code > 16777215) {
         handled = super.onTransact(code, data, reply, flags);
      } else {
         data.enforceInterface(this.getInterfaceDescriptor());
         handled = false;
      }

      // Any call Binder did not handle goes to the subclass.
      return handled?true:this.handleTransaction(code, data, reply, flags);
   }

   protected abstract boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException;

   @Override
   public IBinder asBinder() {
      return this;
   }
}
