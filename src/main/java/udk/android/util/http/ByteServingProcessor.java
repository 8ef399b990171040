/*
 * Pluggable byte source: open a URL or byte range, read it, then close.
 */
package udk.android.util.http;

import java.nio.ByteBuffer;

public interface ByteServingProcessor {
    long open(String url);
    int readFromOpened(ByteBuffer target, int length);

    long open(String url, int start, int end);
    int readFromOpened(byte[] buffer);

    void close();
}
