package udk.android.reader.pdf.form;

/**
 * A widget annotation that shows one form field.
 */
public interface FormFieldWidget {

	FormField getField();
}
