package app.encoding;

import java.io.IOException;

/**
 * Interface for writing scalar values.
 */
public interface ScalarEncoderContext {
	/**
	 * Writes a string value.
	 */
	ScalarEncoderContext writeString(String value) throws IOException;

	/**
	 * Writes a boolean value.
	 */
	ScalarEncoderContext writeBoolean(boolean value) throws IOException;
}
