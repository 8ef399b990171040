package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.form.FormField;

/**
 * A button widget (check box, radio button, push button): its state (1 on, 0 off) and the
 * value the field takes when it is on.
 */
public class ButtonWidgetAnnotation extends WidgetAnnotation {

	private String exportValue;
	private int state;

	public ButtonWidgetAnnotation(PDF pdf, int page, double[] pgPts, FormField field, String exportValue) {
		super(pdf, page, pgPts, field);
		this.exportValue = exportValue;
	}

	public String getExportValue() {
		return exportValue;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
