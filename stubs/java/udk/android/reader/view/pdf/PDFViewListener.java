/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

/** Hears the PDF view: document opened, page changes, taps, zoom and view updates. */
public interface PDFViewListener {
	void onOpenCompleted(PDFViewEvent e);

	void onPageChanged(PDFViewEvent e);

	void onViewUpdated(PDFViewEvent e);

	void onZoomChanged(PDFViewEvent e);

	void onSingleTapUp(PDFViewEvent e);

	void onDoubleTapUp(PDFViewEvent e);

	void onLongPress(PDFViewEvent e);

	void onLinkTapped(PDFViewEvent e);

	void onSavedAs(PDFViewEvent e);

	void onColumnFitActivated(PDFViewEvent e);

	void onColumnFitDeactivated(PDFViewEvent e);
}
