package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.form.FormField;

/**
 * A radio button; the buttons of one field exclude each other.
 */
public class RadioWidgetAnnotation extends ButtonWidgetAnnotation {

	public RadioWidgetAnnotation(PDF pdf, int page, double[] pgPts, FormField field, String exportValue) {
		super(pdf, page, pgPts, field, exportValue);
	}
}
