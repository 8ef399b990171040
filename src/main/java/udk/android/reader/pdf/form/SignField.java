package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * A signature field.
 */
public class SignField extends FormField {

	public SignField(PDF pdf, String title) {
		super(pdf, title);
	}
}
