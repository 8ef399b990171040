/*
 * Carries no data and serves as the argument type for PDFUIViewListener callbacks.
 */
package udk.android.reader.view.pdf.ui;

public class PDFUIViewEvent {

}
