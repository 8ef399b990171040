package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * A push button field; it holds no value of its own.
 */
public class PushButtonField extends ButtonField {

	public PushButtonField(PDF pdf, String title) {
		super(pdf, title);
	}
}
