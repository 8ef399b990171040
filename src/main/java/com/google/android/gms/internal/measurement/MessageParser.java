/*
 * Builds a message object by reading from a Y0_2 using an extension registry.
 */
package com.google.android.gms.internal.measurement;

public interface MessageParser {

   Object parse(Y0_2 reader, g1_2 extensionRegistry) throws zzfi;
}
