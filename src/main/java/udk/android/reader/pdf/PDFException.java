package udk.android.reader.pdf;

/**
 * A document operation that could not be done, with the reason as message.
 */
public class PDFException extends Exception {

	public PDFException(String message) {
		super(message);
	}
}
