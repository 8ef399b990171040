/*
 * A function taking one object to another; ResultExtractor implements it.
 */
package com.google.android.gms.internal.measurement;

interface Transformer {

   Object transform(Object input);
}
