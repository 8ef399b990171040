package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import udk.android.reader.pdf.PDF;

/**
 * A link area; while links are highlighted it is filled with the highlight color.
 */
public class LinkAnnotation extends Annotation {

	public static final String TYPE = "Link";

	private int linkHighlightColor;
	private int destPage;
	private String destURI;

	public LinkAnnotation(PDF pdf, int page, double[] pgPts) {
		super(pdf, page, pgPts);
	}

	/**
	 * The page the link goes to (0: none).
	 */
	public int getDestPage() {
		return destPage;
	}

	public void setDestPage(int destPage) {
		this.destPage = destPage;
	}

	/**
	 * The URI the link opens, or null.
	 */
	public String getDestURI() {
		return destURI;
	}

	public void setDestURI(String destURI) {
		this.destURI = destURI;
	}

	public void setLinkHighlightColor(int linkHighlightColor) {
		this.linkHighlightColor = linkHighlightColor;
	}

	@Override
	public boolean isDelegatedDraw() {
		return false;
	}

	@Override
	public void draw(Canvas canvas, float scale) {
		RectF area = area(scale);
		if (area != null && linkHighlightColor != 0) {
			Paint paint = getFillPaint();
			paint.setColor(linkHighlightColor);
			canvas.drawRect(area, paint);
		}
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}
}
