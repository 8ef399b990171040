/*
 * Reads key/value configuration strings from a content provider URI and caches them in memory.
 * getInstance hands out one instance per URI from a shared map, and each instance registers a
 * content observer when it is created. getConfigMap loads the whole table on first use with
 * double-checked locking on lock, and a reads single keys from that map. invalidate drops the
 * cached map so the next read queries the provider again; a failed load is logged and reads as an
 * empty map.
 */
package com.google.android.gms.internal.measurement;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ContentProviderFlags implements j0_2 {

   /**
    * Loaded rows, or null before the first load, after invalidate or after a failed load; volatile
    * so the unlocked first check in getConfigMap sees a fully built map.
    */
   private volatile Map configMap;
   private final Object lock;
   private final ContentResolver resolver;
   private final Uri uri;
   private final List observers;
   /**
    * One instance per URI, guarded by the class lock in getInstance.
    */
   static final Map cachedInstances = new j.a_2();
   /**
    * Columns queried: index 0 is read as the key and index 1 as the value.
    */
   private static final String[] projection = new String[]{"key", "value"};


   private ContentProviderFlags(ContentResolver resolver, Uri uri) {
      this.lock = new Object();
      this.observers = new ArrayList<>();
      this.resolver = resolver;
      this.uri = uri;
      // A SecurityException thrown here is caught in getInstance, which then caches nothing.
      resolver.registerContentObserver(uri, false, new h0_2(this, null));
   }

   /**
    * Returns the cached instance for uri or creates one, returning null when construction throws
    * SecurityException; resolver is used only when creating.
    */
   public static ContentProviderFlags getInstance(ContentResolver resolver, Uri uri) {
      ContentProviderFlags instance;
      // The class lock makes lookup and insertion one step, so two threads cannot create two
      // instances for the same URI.
      synchronized(ContentProviderFlags.class) {
         Map instances = cachedInstances;
         instance = (ContentProviderFlags)instances.get(uri);
         creation: {
            if(instance == null) {
               try {
                  instance = new ContentProviderFlags(resolver, uri);
               } catch (SecurityException e) {
                  // Without access to the provider no instance is created or cached.
                  break creation;
               }

               try {
                  instances.put(uri, instance);
               } catch (SecurityException e) {
               }
            }
         }
      }

      return instance;
   }

   /**
    * Queries every row through l0_2.a and copies it into a map; returns null after a
    * SecurityException, SQLiteException or IllegalStateException.
    */
   private final Map loadConfigMap() {
      try {
         return (Map)l0_2.a(() -> {
            Cursor cursor = this.resolver.query(this.uri, projection, null, null, null);
            // A null cursor or zero rows gives an empty map, which getConfigMap still caches.
            if(cursor == null) {
               return Collections.emptyMap();
            }

            Map map;
            try {
               int count = cursor.getCount();
               if(count == 0) {
                  return Collections.emptyMap();
               }

               // Up to 256 rows go into a j.a_2 sized to count; larger results use a HashMap with
               // load factor 1.0, so count entries fit without a resize.
               if(count <= 256) {
                  map = new j.a_2(count);
               } else {
                  map = new HashMap<>(count, 1.0F);
               }

               while(cursor.moveToNext()) {
                  // A repeated key keeps the value from the later row.
                  map.put(cursor.getString(0), cursor.getString(1));
               }
            } finally {
               // The cursor is closed even when reading fails, before the exception reaches the
               // catch below.
               cursor.close();
            }

            return map;
         });
      } catch (SecurityException | SQLiteException | IllegalStateException e) {
         Log.e("ConfigurationContentLoader", "PhenotypeFlag unable to load ContentProvider, using default values");
         return null;
      }
   }

   @Override
   public final Object a(String key) {
      Map map = this.getConfigMap();
      return (String)map.get(key);
   }

   /**
    * Returns the cached map, loading it once under lock when absent; never returns null.
    */
   public final Map getConfigMap() {
      Map map = this.configMap;
      if(map == null) {
         synchronized(this.lock) {
            // Re-check under the lock so concurrent callers load only once.
            map = this.configMap;
            if(map == null) {
               map = this.loadConfigMap();
               this.configMap = map;
            }
         }
      }

      // A failed load leaves configMap null, so the next call retries the query instead of caching
      // the failure.
      if(map != null) {
         return map;
      } else {
         return Collections.emptyMap();
      }
   }

   public final void invalidate() {
      // Taking the loader's lock means a load in progress finishes before the map is cleared;
      // q0_2.m is then called with the lock still held.
      synchronized(this.lock) {
         this.configMap = null;
         q0_2.m();
      }

      synchronized(this) {
         Iterator iterator = this.observers.iterator();
         if(iterator.hasNext()) {
            android.support.v4.media.session.b_2.a(iterator.next());
            throw null;
         }
      }
   }
}
