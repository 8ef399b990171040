package udk.android.reader.pdf.form;

import java.util.List;

import udk.android.reader.pdf.annotation.Annotation;

/**
 * What a FormListener is told: the field concerned, the fields concerned when there are several,
 * the widget that caused it and, for a submit, the target address.
 */
public class FormEvent {

	public FormField current;
	public List<FormField> currents;
	public Annotation caller;
	public String uri;
}
