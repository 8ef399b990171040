/*
 * Room database base class that declares no members beyond those inherited from RoomDatabase.
 */
package com.welvidex.ebooklib.epublib.room;

import androidx.room.RoomDatabase;

public abstract class AudioDatabase extends RoomDatabase {
}
