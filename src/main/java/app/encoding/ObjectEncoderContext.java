package app.encoding;

import java.io.IOException;

/** Encodes a single object. */
public interface ObjectEncoderContext {
    /**
     * Encodes the given object.
     *
     * @param object The object to encode.
     * @throws IOException  if a fatal encoding error occurs.
     */
    void encode(Object fieldName, Object object) throws IOException;
}
