package udk.android.reader.pdf.form;

/**
 * Receives form actions and field value changes of a FormService.
 */
public interface FormListener {

	void onActionFormSubmit(FormEvent event);

	void onActionFormReset(FormEvent event);

	void onFieldValueUpdated(FormEvent event);
}
