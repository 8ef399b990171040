package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;
import udk.android.util.DrawUtil;

/**
 * 텍스트 상자: the contents written in a box, in the stroke color at fontSize page points. The
 * box grows with its text (horizontally and vertically expandable).
 */
public class FreeTextAnnotation extends ClosedFigureAnnotation {

	public static final String TYPE = "FreeText";

	private float fontSize = 12F;

	public FreeTextAnnotation(PDF pdf, int page, double[] pgPts) {
		super(pdf, page, pgPts);
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public boolean isHorizontalExpandable() {
		return true;
	}

	public boolean isVerticalExpandable() {
		return true;
	}

	/**
	 * A text box grows with its text but does not shrink to it.
	 */
	public boolean isBoundsDecreasableForTextFit() {
		return false;
	}

	private StaticLayout layout(float zoom, int width) {
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(fontSize * zoom);
		paint.setColor(getArgb());
		String text = getContents() != null ? getContents() : "";
		return new StaticLayout(text, paint, Math.max(1, width), Layout.Alignment.ALIGN_NORMAL, 1F, 0F, false);
	}

	/**
	 * Bounds of the text laid out from the box's top-left corner at zoom, wrapped at the box
	 * width unless the box may grow horizontally, plus the border on every side.
	 */
	public RectF getTextBounds(float zoom, boolean includeBorder) {
		RectF area = area(zoom);
		if (area == null) {
			area = new RectF();
		}
		int width = isHorizontalExpandable() ? Integer.MAX_VALUE / 4 : (int) area.width();
		StaticLayout l = layout(zoom, width);
		float w = 0;
		for (int i = 0; i < l.getLineCount(); i++) {
			w = Math.max(w, l.getLineWidth(i));
		}
		float pad = includeBorder ? getBorderWidth() * zoom : 0;
		return new RectF(area.left, area.top, area.left + w + pad * 2, area.top + l.getHeight() + pad * 2);
	}

	@Override
	public void draw(Canvas canvas, float scale) {
		RectF area = area(scale);
		if (area == null) {
			return;
		}
		if (isHasInnerArgb()) {
			canvas.drawRect(area, getFillPaint());
		}
		if (getBorderWidth() > 0) {
			Paint stroke = getStrokePaint();
			stroke.setStrokeWidth(getBorderWidth() * scale);
			canvas.drawRect(DrawUtil.expand(area, 0 - getBorderWidth() * scale / 2f), stroke);
		}
		canvas.save();
		float pad = getBorderWidth() * scale;
		canvas.translate(area.left + pad, area.top + pad);
		layout(scale, (int) (area.width() - pad * 2)).draw(canvas);
		canvas.restore();
	}

	/**
	 * Adds the font size and text color as a default appearance ("/Helv 12 Tf 0 0 1 rg"); the
	 * fill color is the color attribute, as importAnnotation reads it.
	 */
	@Override
	public void exportToXFDF(AnnotationService annotationService, Element element) {
		super.exportToXFDF(annotationService, element);
		if (isHasInnerArgb()) {
			element.setAttribute("color", toHtmlColor(getInnerArgb()));
		} else {
			element.removeAttribute("color");
		}
		element.removeAttribute("interior-color");
		int c = getArgb();
		Element da = element.getOwnerDocument().createElement("defaultappearance");
		da.setTextContent("/Helv " + fontSize + " Tf " + DrawUtil.getRed(c) / 255F + " " + DrawUtil.getGreen(c) / 255F + " "
				+ DrawUtil.getBlue(c) / 255F + " rg");
		element.appendChild(da);
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.TEXT_BOX;
	}
}
