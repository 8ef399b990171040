package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.RectF;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;
import udk.android.util.DrawUtil;

/**
 * 도형주석(원): an oval inside its rect.
 */
public class CircleAnnotation extends ClosedFigureAnnotation {

	public static final String TYPE = "Circle";

	public CircleAnnotation(PDF pdf, int page, double[] pgPts) {
		super(pdf, page, pgPts);
	}

	@Override
	public void draw(Canvas canvas, float scale) {
		RectF area = area(1);
		if (area == null) {
			return;
		}
		canvas.save();
		canvas.scale(scale, scale);
		if (isHasInnerArgb()) {
			canvas.drawOval(DrawUtil.expand(area, 0 - getBorderWidth()), getFillPaint());
		}
		canvas.drawOval(DrawUtil.expand(area, 0 - getBorderWidth() / 2f), getStrokePaint());
		canvas.restore();
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.OVAL;
	}
}
