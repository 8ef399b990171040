package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;

/**
 * 취소선 (strike-out) draws a line through the middle of the marked text.
 */
public class StrikeOutAnnotation extends TextMarkupAnnotation {

	public static final String TYPE = "StrikeOut";

	public StrikeOutAnnotation(PDF pdf, int page, double[] pgPts, double[] quadPts) {
		super(pdf, page, pgPts, quadPts);
	}

	private Paint getFillPaintOfStroke() {
		Paint paint = getFillPaint();
		paint.setColor(getArgb());
		return paint;
	}

	@Override
	void drawQuad(Canvas canvas, float left, float top, float right, float bottom, float scale) {
		float mid = (top + bottom) / 2F;
		canvas.drawRect(left, mid - Math.max(1F, scale) / 2F, right, mid + Math.max(1F, scale) / 2F, getFillPaintOfStroke());
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.STRIKEOUT;
	}
}
