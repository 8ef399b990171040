/*
 * Declares a chainable sink for struct fields: each add overload takes a FieldDescriptor naming
 * the field plus an int, long, boolean, double or Object value, and returns a context for further
 * adds.
 */
package app.encoding;

import java.io.IOException;

/**
 * Adds field values described by a {@link FieldDescriptor}.
 */
public interface StructEncoderContext {
    StructEncoderContext add(FieldDescriptor field, int value) throws IOException;

    StructEncoderContext add(FieldDescriptor field, long value) throws IOException;

    StructEncoderContext add(FieldDescriptor field, boolean value) throws IOException;

    StructEncoderContext add(FieldDescriptor field, double value) throws IOException;

    StructEncoderContext add(FieldDescriptor field, Object value) throws IOException;
}
