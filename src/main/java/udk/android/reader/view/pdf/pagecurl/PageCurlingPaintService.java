package udk.android.reader.view.pdf.pagecurl;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Shared paints of the page-turn effect: the back of the folded page, its border and the shadow
 * gradient, each also with a given alpha for fading folds.
 */
public class PageCurlingPaintService {

	private static PageCurlingPaintService instance;

	private final Paint background;
	private final Paint backgroundBorder;
	private final Paint gradiant;

	public static synchronized PageCurlingPaintService getInstance() {
		if (instance == null) instance = new PageCurlingPaintService();
		return instance;
	}

	private PageCurlingPaintService() {
		background = newPaint(Color.rgb(245, 245, 245), Paint.Style.FILL);
		backgroundBorder = newPaint(Color.rgb(160, 160, 160), Paint.Style.STROKE);
		gradiant = newPaint(Color.argb(96, 0, 0, 0), Paint.Style.FILL);
	}

	private static Paint newPaint(int color, Paint.Style style) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setStyle(style);
		return p;
	}

	private static Paint withAlpha(Paint base, int alpha) {
		Paint p = new Paint(base);
		p.setAlpha(alpha * Color.alpha(base.getColor()) / 255);
		return p;
	}

	public Paint getPaintForBackground() {
		return background;
	}

	public Paint getPaintForBackgroundBorder() {
		return backgroundBorder;
	}

	public Paint getPaintForBackgroundBorder(int alpha) {
		return withAlpha(backgroundBorder, alpha);
	}

	public Paint getPaintForGradiant() {
		return gradiant;
	}

	public Paint getPaintForGradiant(int alpha) {
		return withAlpha(gradiant, alpha);
	}
}
