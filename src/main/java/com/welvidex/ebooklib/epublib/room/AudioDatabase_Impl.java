/*
 * Concrete subclass of AudioDatabase whose only override, a(), returns a c_2 built from this
 * database, two empty maps and the name "audioTable".
 */
package com.welvidex.ebooklib.epublib.room;

import S.c_2;

import java.util.HashMap;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AudioDatabase_Impl extends AudioDatabase {
  @Override
  protected c_2 a() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap _viewTables = new HashMap(0);
    final c_2 _info = new c_2(this, _shadowTablesMap, _viewTables, "audioTable");
    return _info;
  }
}
