/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

/** Hears the text-selection and column-fit states of TextSelectionService. */
public interface TextSelectionListener {
	void onTextSelectionActivated(PDFViewEvent e);

	void onTextSelectionDeactivated(PDFViewEvent e);

	void onNoSelectableTextInPage(PDFViewEvent e);

	void onColumnFitActivated(PDFViewEvent e);

	void onColumnFitDeactivated(PDFViewEvent e);

	void onColumnFitTargetChanged(PDFViewEvent e);

	void onNeedLoadingStart();

	void onNeedLoadingEnd();
}
