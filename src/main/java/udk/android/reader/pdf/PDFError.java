package udk.android.reader.pdf;

/**
 * A failure of the engine core on a call that should not fail.
 */
public class PDFError extends RuntimeException {

	public PDFError(String message) {
		super(message);
	}
}
