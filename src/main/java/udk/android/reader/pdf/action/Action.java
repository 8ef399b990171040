package udk.android.reader.pdf.action;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.LinkAnnotation;

/**
 * The action of a link: go to a page of the document (kind 1) or open a URI (kind 4).
 */
public class Action {

	public static final int KIND_GOTO = 1;
	public static final int KIND_URI = 4;

	private int kind;
	private int destPage;
	private String destURI;

	private Action(int kind, int destPage, String destURI) {
		this.kind = kind;
		this.destPage = destPage;
		this.destURI = destURI;
	}

	/**
	 * The action under the given key of a link: "D" its destination page, "U" its URI. Null
	 * when the annotation has no such action.
	 */
	public static Action fromAnnotation(PDF pdf, Annotation annotation, String key) {
		if (!(annotation instanceof LinkAnnotation)) {
			return null;
		}
		LinkAnnotation link = (LinkAnnotation) annotation;
		if ("D".equals(key) && link.getDestPage() > 0) {
			return new Action(KIND_GOTO, link.getDestPage(), null);
		}
		if ("U".equals(key) && link.getDestURI() != null) {
			return new Action(KIND_URI, 0, link.getDestURI());
		}
		return null;
	}

	public int getKind() {
		return kind;
	}

	public int getDestPage() {
		return destPage;
	}

	public String getDestURI() {
		return destURI;
	}

	/**
	 * Releases the action; nothing is held beyond the object itself.
	 */
	public void dispose() {
	}
}
