package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;

/**
 * 밑줄 (underline) draws a line under the marked text.
 */
public class UnderlineAnnotation extends TextMarkupAnnotation {

	public static final String TYPE = "Underline";

	public UnderlineAnnotation(PDF pdf, int page, double[] pgPts, double[] quadPts) {
		super(pdf, page, pgPts, quadPts);
	}

	private Paint getFillPaintOfStroke() {
		Paint paint = getFillPaint();
		paint.setColor(getArgb());
		return paint;
	}

	@Override
	void drawQuad(Canvas canvas, float left, float top, float right, float bottom, float scale) {
		canvas.drawRect(left, bottom - Math.max(1F, scale), right, bottom, getFillPaintOfStroke());
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.UNDERLINE;
	}
}
