/*
 * Transforms a message by calling its q method with r1_2.c_2.d and two nulls.
 */
package com.google.android.gms.internal.measurement;

final class ResultExtractor implements Transformer {

   @Override
   public final Object transform(Object message) {
      return ((r1_2)message).q(r1_2.c_2.d, null, null);
   }
}
