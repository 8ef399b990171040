package com.welvidex.ebooklib.epublib.room;

import S.d_2;

/**
 * Abstract. AudioDatabase_Impl provides the table info.
 */
public abstract class AudioDatabase extends d_2 {
}
