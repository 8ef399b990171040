package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * An annotation a user writes on a page (notes, figures, text markup, ink and the like), as
 * opposed to links, media and form widgets.
 */
public abstract class MarkupAnnotation extends Annotation {

	public MarkupAnnotation(PDF pdf, int page, double[] pgPts) {
		super(pdf, page, pgPts);
	}
}
