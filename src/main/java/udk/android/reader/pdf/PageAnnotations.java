package udk.android.reader.pdf;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.InstantAnnotation;
import udk.android.reader.pdf.annotation.MarkupAnnotation;

/**
 * The annotations of one page that a lookup collected. The lookup flag says which kinds were
 * asked for; only a lookup of all annotations is complete.
 */
public class PageAnnotations {

	public static final int LOOKUP_FLAG_INCLUDE_MARKUP_ANNOTATIONS = 1;
	public static final int LOOKUP_FLAG_INCLUDE_ALL_ANNOTATIONS = 0xFF;

	private int lookupFlag;
	private List<Annotation> annotations = new ArrayList<Annotation>();

	public PageAnnotations(int lookupFlag) {
		this.lookupFlag = lookupFlag;
	}

	/**
	 * Adds the annotation when the lookup flag covers its kind (instant annotations always).
	 */
	public void addIfValid(Annotation annotation) {
		if (annotation == null || annotations.contains(annotation)) {
			return;
		}
		if (lookupFlag == LOOKUP_FLAG_INCLUDE_ALL_ANNOTATIONS || annotation instanceof InstantAnnotation
				|| (lookupFlag & LOOKUP_FLAG_INCLUDE_MARKUP_ANNOTATIONS) != 0 && annotation instanceof MarkupAnnotation) {
			annotations.add(annotation);
		}
	}

	public void remove(Annotation annotation) {
		annotations.remove(annotation);
	}

	public boolean hasAnnotations() {
		return !annotations.isEmpty();
	}

	public boolean isCompleteLookup() {
		return lookupFlag == LOOKUP_FLAG_INCLUDE_ALL_ANNOTATIONS;
	}

	/**
	 * A copy of all collected annotations, in page order.
	 */
	public List<Annotation> getAllAnnotations() {
		return new ArrayList<Annotation>(annotations);
	}

	public List<Annotation> getMarkupAnnotations() {
		List<Annotation> r = new ArrayList<Annotation>();
		for (Annotation a : annotations) {
			if (a instanceof MarkupAnnotation) r.add(a);
		}
		return r;
	}

	public List<InstantAnnotation> getInstantAnnotations() {
		List<InstantAnnotation> r = new ArrayList<InstantAnnotation>();
		for (Annotation a : annotations) {
			if (a instanceof InstantAnnotation) r.add((InstantAnnotation) a);
		}
		return r;
	}
}
