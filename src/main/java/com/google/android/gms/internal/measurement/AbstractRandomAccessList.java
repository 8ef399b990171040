/*
 * Abstract list base that joins J0_2 with z1_2, f2_2 and the RandomAccess marker.
 */
package com.google.android.gms.internal.measurement;

import java.util.RandomAccess;

abstract class AbstractRandomAccessList extends J0_2 implements z1_2, f2_2, RandomAccess {}
