package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * A field the reader draws in with a pen; its value is exported as the drawing under its widgets.
 */
public class PenField extends FormField {

	public PenField(PDF pdf, String title) {
		super(pdf, title);
	}
}
