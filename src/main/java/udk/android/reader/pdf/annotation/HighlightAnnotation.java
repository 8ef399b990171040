package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;

/**
 * 형광펜 (highlight) fills the marked text in its translucent color.
 */
public class HighlightAnnotation extends TextMarkupAnnotation {

	public static final String TYPE = "Highlight";

	public HighlightAnnotation(PDF pdf, int page, double[] pgPts, double[] quadPts) {
		super(pdf, page, pgPts, quadPts);
	}

	private Paint getFillPaintOfStroke() {
		Paint paint = getFillPaint();
		paint.setColor(getArgb());
		return paint;
	}

	@Override
	void drawQuad(Canvas canvas, float left, float top, float right, float bottom, float scale) {
		canvas.drawRect(left, top, right, bottom, getFillPaintOfStroke());
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.HIGHLIGHT;
	}
}
