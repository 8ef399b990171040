package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.form.FormField;

/**
 * A text field widget. A number formatter may ask for negative values in red.
 */
public class TextWidgetAnnotation extends WidgetAnnotation {

	/**
	 * How the field's contents are formatted.
	 */
	public static class ContentsFormatter {

		private boolean redText;

		public ContentsFormatter(boolean redText) {
			this.redText = redText;
		}

		/**
		 * True when negative values are shown in red.
		 */
		public boolean useRedText() {
			return redText;
		}
	}

	private ContentsFormatter formatter;
	private int textArgb = 0xFF000000;

	public TextWidgetAnnotation(PDF pdf, int page, double[] pgPts, FormField field, ContentsFormatter formatter) {
		super(pdf, page, pgPts, field);
		this.formatter = formatter;
	}

	public boolean hasContentsFormatter() {
		return formatter != null;
	}

	public ContentsFormatter getFormatter() {
		return formatter;
	}

	/**
	 * True when the formatter shows red text and the field's value is a negative number.
	 */
	public boolean isRedTextInFormatteContents() {
		if (formatter == null || !formatter.useRedText() || getField() == null || getField().getValue() == null) {
			return false;
		}
		try {
			return Double.parseDouble(getField().getValue().replace(",", "").trim()) < 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public int getTextArgb() {
		return textArgb;
	}

	public void setTextArgb(int textArgb) {
		this.textArgb = textArgb;
	}
}
