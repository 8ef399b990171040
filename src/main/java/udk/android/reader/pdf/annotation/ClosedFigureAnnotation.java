package udk.android.reader.pdf.annotation;

import android.graphics.RectF;

import udk.android.reader.pdf.PDF;
import udk.android.util.DrawUtil;

/**
 * A figure drawn by dragging a box (rectangle, oval, line, text box, image). While it is drawn
 * the box is kept in view units at zoom 1; once added, its page points take over. area applies
 * the pending move and scale.
 */
public abstract class ClosedFigureAnnotation extends MarkupAnnotation {

	private RectF drawRect;

	public ClosedFigureAnnotation(PDF pdf, int page, double[] pgPts) {
		super(pdf, page, pgPts);
	}

	public void newDrawStart(float x, float y, float scale) {
		drawRect = new RectF(x / scale, y / scale, x / scale, y / scale);
	}

	public void newDrawUpdate(float x, float y, float scale) {
		drawRect.right = x / scale;
		drawRect.bottom = y / scale;
	}

	/**
	 * Orders the corners; a bare tap gets a 50-unit square.
	 */
	public void newDrawEnd(float x, float y, float scale) {
		newDrawUpdate(x, y, scale);
		drawRect.sort();
		if (drawRect.width() < 1 && drawRect.height() < 1) {
			drawRect.right = drawRect.left + 50;
			drawRect.bottom = drawRect.top + 50;
		}
	}

	/**
	 * The box being drawn, in view units at zoom 1, or null.
	 */
	public RectF getDrawRect() {
		return drawRect;
	}

	@Override
	public RectF area(float scale) {
		RectF area;
		if (getPgPts() != null) {
			area = super.area(scale);
		} else if (drawRect != null) {
			area = new RectF(drawRect);
			area.sort();
			DrawUtil.scale(area, scale);
		} else {
			return null;
		}
		area.right = area.left + area.width() * getScaleXAdj();
		area.bottom = area.top + area.height() * getScaleYAdj();
		area.offset(getPositionXAdj() * scale, getPositionYAdj() * scale);
		return area;
	}

	@Override
	public boolean isDelegatedDraw() {
		return false;
	}

	@Override
	public boolean isBorderWidthUsable() {
		return true;
	}

	@Override
	public boolean isInnerColorUsable() {
		return true;
	}

	@Override
	public boolean isPositionAdjustable() {
		return true;
	}

	@Override
	public boolean isScaleAdjustable() {
		return true;
	}
}
