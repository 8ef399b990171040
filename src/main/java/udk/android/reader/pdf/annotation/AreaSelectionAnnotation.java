package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * A selected area of a page (for copying or scrapping), one per page at most.
 */
public abstract class AreaSelectionAnnotation extends InstantAnnotation {

	public AreaSelectionAnnotation(PDF pdf, int page, double[] pgPts) {
		super(pdf, page, pgPts);
	}

	@Override
	public String getTypeName() {
		return "AreaSelection";
	}
}
