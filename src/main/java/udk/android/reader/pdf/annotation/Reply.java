package udk.android.reader.pdf.annotation;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;

/**
 * A reply to an annotation or to another reply; written to XFDF as a "text" element whose
 * inreplyto names the annotation replied to.
 */
public class Reply extends MarkupAnnotation {

	public static final String TYPE = "Text";

	private Annotation replyTo;

	public Reply(PDF pdf, int page) {
		super(pdf, page, null);
	}

	/**
	 * The annotation or reply this replies to.
	 */
	public Annotation getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(Annotation replyTo) {
		this.replyTo = replyTo;
	}

	@Override
	public void exportToXFDF(AnnotationService annotationService, Element element) {
		super.exportToXFDF(annotationService, element);
		if (replyTo != null && replyTo.getNm() != null) {
			element.setAttribute("inreplyto", replyTo.getNm());
		}
		element.setAttribute("replyType", "reply");
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}
}
