package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * An annotation that lives only in the service's cache (never written to the document), e.g. an
 * area selection.
 */
public abstract class InstantAnnotation extends Annotation {

	public InstantAnnotation(PDF pdf, int page, double[] pgPts) {
		super(pdf, page, pgPts);
	}

	@Override
	public String getTypeName() {
		return "Instant";
	}
}
