package app.encoding;

import java.io.IOException;

/**
 * Encodes an object into a given context.
 */
public interface ObjectEncoder {
    /**
     * Encodes an object into the context.
     *
     * @param object The object to encode.
     * @param ctx The context to which the encoded form is appended.
     * @throws IOException  if a fatal encoding error occurs.
     */
    void encode(Object object, Object ctx) throws IOException;
}
