package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * An area that plays media (sound or video).
 */
public abstract class MediaAnnotation extends Annotation {

	public MediaAnnotation(PDF pdf, int page, double[] pgPts) {
		super(pdf, page, pgPts);
	}
}
