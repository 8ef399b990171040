/*
 * Singleton that supplies a FlagSupplier and answers isEnabled from it. Its supplier is a new d3_2
 * wrapped by C0_2.b and then by C0_2.a.
 */
package com.google.android.gms.internal.measurement;

public final class ServiceFlagHolder implements D0_2 {

   private final D0_2 delegate;
   private static ServiceFlagHolder INSTANCE = new ServiceFlagHolder();


   private ServiceFlagHolder(D0_2 supplier) {
      this.delegate = C0_2.a(supplier);
   }

   public static boolean isEnabled() {
      return ((FlagSupplier)((ServiceFlagHolder)INSTANCE).get()).isEnabled();
   }

   @Override
   public final Object get() {
      return (FlagSupplier)this.delegate.get();
   }

   public ServiceFlagHolder() {
      this(C0_2.b(new d3_2()));
   }
}
