package udk.android.reader.pdf;

/**
 * What a PDFListener is told about an open, close or status change of a document.
 */
public class PDFEvent {

	/**
	 * True when the status change moved to another page.
	 */
	public boolean pageEvented;

	/**
	 * The page shown after the change.
	 */
	public int page;
}
