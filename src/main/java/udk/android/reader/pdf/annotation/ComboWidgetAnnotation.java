package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.form.FormField;

/**
 * A combo box widget; its field is a ComboField.
 */
public class ComboWidgetAnnotation extends WidgetAnnotation {

	public ComboWidgetAnnotation(PDF pdf, int page, double[] pgPts, FormField field) {
		super(pdf, page, pgPts, field);
	}
}
