/*
 * A callback interface for closing the PDF or going back to the list.
 */
package udk.android.reader.view.pdf.ui;

public interface PDFUIViewListener {
	
	void onClosePDF(PDFUIViewEvent pdfuiViewEvent);
	
	void onExitToList(PDFUIViewEvent pdfuiViewEvent);
	
	
}
