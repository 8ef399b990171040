package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * An annotation of a type the reader does not handle; it keeps its subtype name.
 */
public class UnknownAnnotation extends Annotation {

	private String typeName;

	public UnknownAnnotation(PDF pdf, int page, double[] pgPts, String typeName) {
		super(pdf, page, pgPts);
		this.typeName = typeName;
	}

	@Override
	public String getTypeName() {
		return typeName;
	}
}
