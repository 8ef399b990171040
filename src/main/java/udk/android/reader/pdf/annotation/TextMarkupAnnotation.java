package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;

/**
 * Marks text with quadrilaterals (quad points: 8 page-point values per quad, corners in the
 * order upper-left, upper-right, lower-left, lower-right).
 */
public abstract class TextMarkupAnnotation extends MarkupAnnotation {

	private double[] quadPts;

	public TextMarkupAnnotation(PDF pdf, int page, double[] pgPts, double[] quadPts) {
		super(pdf, page, pgPts);
		this.quadPts = quadPts;
	}

	public double[] getQuadPts() {
		return quadPts;
	}

	public void setQuadPts(double[] quadPts) {
		this.quadPts = quadPts;
	}

	@Override
	public boolean isDelegatedDraw() {
		return false;
	}

	@Override
	public void draw(Canvas canvas, float scale) {
		if (quadPts == null) {
			return;
		}
		for (int i = 0; i + 7 < quadPts.length; i += 8) {
			double[] quad = new double[8];
			System.arraycopy(quadPts, i, quad, 0, 8);
			int[] d = getPdf().devPts(getPage(), scale, quad);
			// left/right from the upper corners, top/bottom from the left corners
			drawQuad(canvas, Math.min(d[0], d[4]), Math.min(d[1], d[5]), Math.max(d[2], d[6]), Math.max(d[5], d[7]), scale);
		}
	}

	/**
	 * Draws one marked text box given in view pixels.
	 */
	abstract void drawQuad(Canvas canvas, float left, float top, float right, float bottom, float scale);

	@Override
	public void exportToXFDF(AnnotationService annotationService, Element element) {
		super.exportToXFDF(annotationService, element);
		if (quadPts != null) {
			StringBuilder sb = new StringBuilder();
			for (double v : quadPts) {
				if (sb.length() > 0) sb.append(',');
				sb.append(v);
			}
			element.setAttribute("coords", sb.toString());
		}
	}
}
