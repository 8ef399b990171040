/*
 * Empty abstract base class with no members, state or behaviour.
 */
package com.google.android.gms.internal.measurement;

abstract class AbstractFlagBase {}
