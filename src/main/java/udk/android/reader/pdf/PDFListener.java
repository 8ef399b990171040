package udk.android.reader.pdf;

/**
 * Receives the life cycle of a document: open, ready, status (page, zoom) changes, memory
 * shortage and close.
 */
public interface PDFListener {

	void onOpen(PDFEvent event);

	void onPDFReady(PDFEvent event);

	void onStatusChanging(PDFEvent event);

	void onStatusChanged(PDFEvent event);

	void onMemoryLack(PDFEvent event);

	void onClose(PDFEvent event);
}
