/*
 * Singleton that supplies an f3_2 and answers isEnabled through its a method. Its supplier is a
 * new e3_2 wrapped by C0_2.b and then by C0_2.a.
 */
package com.google.android.gms.internal.measurement;

public final class ClientFlagHolder implements D0_2 {

   private final D0_2 delegate;
   private static ClientFlagHolder INSTANCE = new ClientFlagHolder();


   private ClientFlagHolder(D0_2 supplier) {
      this.delegate = C0_2.a(supplier);
   }

   public static boolean isEnabled() {
      return ((f3_2)((ClientFlagHolder)INSTANCE).get()).a();
   }

   @Override
   public final Object get() {
      return (f3_2)this.delegate.get();
   }

   public ClientFlagHolder() {
      this(C0_2.b(new e3_2()));
   }
}
