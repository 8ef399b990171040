package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * A text field; a password field hides its text.
 */
public class TextField extends FormField {

	private boolean password;

	public TextField(PDF pdf, String title) {
		super(pdf, title);
	}

	public boolean isPassword() {
		return password;
	}

	public void setPassword(boolean password) {
		this.password = password;
	}
}
