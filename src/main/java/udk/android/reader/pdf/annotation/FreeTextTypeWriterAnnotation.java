package udk.android.reader.pdf.annotation;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;

/**
 * 타자기: a free text without box, border or fill, marked by the "FreeTextTypeWriter" intent.
 */
public class FreeTextTypeWriterAnnotation extends FreeTextAnnotation {

	public static final String INTENT = "FreeTextTypeWriter";

	public FreeTextTypeWriterAnnotation(PDF pdf, int page, double[] pgPts) {
		super(pdf, page, pgPts);
	}

	@Override
	public boolean isBorderWidthUsable() {
		return false;
	}

	@Override
	public boolean isInnerColorUsable() {
		return false;
	}

	@Override
	public void exportToXFDF(AnnotationService annotationService, Element element) {
		super.exportToXFDF(annotationService, element);
		element.setAttribute("intent", INTENT);
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.TYPE_WRITER;
	}
}
