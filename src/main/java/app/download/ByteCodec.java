package app.download;

import android.util.Base64;

/**
 * Base64 for link parameters and serialized objects.
 */
public abstract class ByteCodec {

    /**
     * Decodes Base64 text; a malformed input throws IllegalArgumentException.
     */
    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }

    /**
     * @return the Base64 text of data as bytes, on one line
     */
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
