package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;

/**
 * 직선 주석: a line from a start head to an end head, each with a head type ("None",
 * "OpenArrow", ...). Head points are page points {x1,y1,x2,y2}; while it is drawn the line
 * follows the drawn box from its first to its last corner.
 */
public class LineAnnotation extends ClosedFigureAnnotation {

	public static final String TYPE = "Line";

	private static final String[] HEAD_TYPES = new String[] { "None", "Square", "Circle", "Diamond", "OpenArrow",
			"ClosedArrow", "Butt", "ROpenArrow", "RClosedArrow", "Slash" };

	private double[] headPts;
	private String startHeadType;
	private String endHeadType;

	public LineAnnotation(PDF pdf, int page, double[] pgPts, double[] headPts, String startHeadType, String endHeadType) {
		super(pdf, page, pgPts);
		this.headPts = headPts;
		this.startHeadType = startHeadType;
		this.endHeadType = endHeadType;
	}

	public static String[] getAllowedtHeadTypes() {
		return HEAD_TYPES;
	}

	/**
	 * The start point in view units at scale, or null before anything is drawn.
	 */
	public PointF getStartHead(float scale) {
		return head(0, scale);
	}

	public PointF getEndHead(float scale) {
		return head(1, scale);
	}

	private PointF head(int index, float scale) {
		if (headPts != null) {
			int[] dev = getPdf().devPts(getPage(), scale, headPts);
			return new PointF(dev[index * 2], dev[index * 2 + 1]);
		}
		RectF r = getDrawRect();
		if (r == null) {
			return null;
		}
		return index == 0 ? new PointF(r.left * scale, r.top * scale) : new PointF(r.right * scale, r.bottom * scale);
	}

	public void setStartHead(PointF point, float scale) {
		setHead(0, point, scale);
	}

	public void setEndHead(PointF point, float scale) {
		setHead(1, point, scale);
	}

	private void setHead(int index, PointF point, float scale) {
		if (headPts == null) {
			PointF s = getStartHead(scale);
			PointF e = getEndHead(scale);
			headPts = getPdf().pgPts(getPage(), scale, new int[] { (int) s.x, (int) s.y, (int) e.x, (int) e.y });
		}
		double[] p = getPdf().pgPts(getPage(), scale, new int[] { (int) point.x, (int) point.y });
		headPts[index * 2] = p[0];
		headPts[index * 2 + 1] = p[1];
	}

	public double[] getHeadPts() {
		return headPts;
	}

	public void setHeadPts(double[] headPts) {
		this.headPts = headPts;
	}

	public String getStartHeadType() {
		return startHeadType;
	}

	public void setStartHeadType(String startHeadType) {
		this.startHeadType = startHeadType;
	}

	public String getEndHeadType() {
		return endHeadType;
	}

	public void setEndHeadType(String endHeadType) {
		this.endHeadType = endHeadType;
	}

	@Override
	public void draw(Canvas canvas, float scale) {
		PointF s = getStartHead(scale);
		PointF e = getEndHead(scale);
		if (s == null || e == null) {
			return;
		}
		float dx = getPositionXAdj() * scale;
		float dy = getPositionYAdj() * scale;
		canvas.save();
		canvas.translate(dx, dy);
		canvas.scale(scale, scale);
		canvas.drawLine(s.x / scale, s.y / scale, e.x / scale, e.y / scale, getStrokePaint());
		canvas.restore();
	}

	@Override
	public void exportToXFDF(AnnotationService annotationService, Element element) {
		super.exportToXFDF(annotationService, element);
		element.setAttribute("head", startHeadType != null ? startHeadType : "None");
		element.setAttribute("tail", endHeadType != null ? endHeadType : "None");
		if (headPts != null) {
			element.setAttribute("start", headPts[0] + "," + headPts[1]);
			element.setAttribute("end", headPts[2] + "," + headPts[3]);
		}
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.LINE;
	}
}
