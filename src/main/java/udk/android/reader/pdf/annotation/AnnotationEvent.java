package udk.android.reader.pdf.annotation;

import java.util.List;

/**
 * What an AnnotationListener is told: the annotation concerned, all annotations concerned when
 * there are several, and the previous selection on a selection change.
 */
public class AnnotationEvent {

	public Annotation current;
	public List<Annotation> currents;
	public Annotation prev;
}
