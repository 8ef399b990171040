package udk.android.reader.pdf.form;

/**
 * One option of a choice field: the text shown and the value exported.
 */
public class FormFieldOption {

	private String string;
	private String value;

	public FormFieldOption(String string, String value) {
		this.string = string;
		this.value = value;
	}

	public String getString() {
		return string;
	}

	public String getValue() {
		return value;
	}
}
