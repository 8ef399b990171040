package udk.android.reader.pdf.form;

/**
 * Decides which form tree a FormService exposes after looking up the document's form.
 */
public interface FormLookupFilter {

	AcroForm filter(AcroForm acroForm);
}
