package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.form.FormField;
import udk.android.reader.pdf.form.FormFieldWidget;

/**
 * A form widget: the on-page part of a form field.
 */
public abstract class WidgetAnnotation extends Annotation implements FormFieldWidget {

	public static final String TYPE = "Widget";

	private FormField field;

	public WidgetAnnotation(PDF pdf, int page, double[] pgPts, FormField field) {
		super(pdf, page, pgPts);
		this.field = field;
	}

	@Override
	public FormField getField() {
		return field;
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}
}
