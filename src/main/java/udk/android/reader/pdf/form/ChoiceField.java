package udk.android.reader.pdf.form;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.PDF;

/**
 * A list or combo box field: its options and the chosen value.
 */
public class ChoiceField extends FormField {

	private List<FormFieldOption> options = new ArrayList<FormFieldOption>();

	public ChoiceField(PDF pdf, String title) {
		super(pdf, title);
	}

	public List<FormFieldOption> getOptions() {
		return options;
	}
}
