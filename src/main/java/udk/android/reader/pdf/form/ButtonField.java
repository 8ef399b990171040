package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * A button field (check boxes, radio buttons); its value is the export value of the button that is on, or "Off".
 */
public class ButtonField extends FormField {

	public ButtonField(PDF pdf, String title) {
		super(pdf, title);
	}
}
