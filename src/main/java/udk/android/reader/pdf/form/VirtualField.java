package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * A field known only from imported data (not in the document); it keeps the imported value.
 */
public class VirtualField extends FormField {

	public VirtualField(PDF pdf, String title) {
		super(pdf, title);
	}
}
