package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.form.FormField;

/**
 * A push button; an image button shows the image at its icon path.
 */
public class PushButtonWidgetAnnotation extends ButtonWidgetAnnotation {

	private String imageIconPath;

	public PushButtonWidgetAnnotation(PDF pdf, int page, double[] pgPts, FormField field) {
		super(pdf, page, pgPts, field, null);
	}

	public String getImageIconPath() {
		return imageIconPath;
	}

	public void setImageIconPath(String imageIconPath) {
		this.imageIconPath = imageIconPath;
	}
}
