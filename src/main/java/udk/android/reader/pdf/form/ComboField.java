package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * A combo box field: one option chosen from a drop-down list.
 */
public class ComboField extends ChoiceField {

	public ComboField(PDF pdf, String title) {
		super(pdf, title);
	}
}
