package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.selection.PDFPageSelection;
import udk.android.util.AssignChecker;
import udk.android.util.DrawUtil;

/**
 * One annotation of a page: its identity (page, reference number, name), the markup properties
 * (subject, contents, author, dates, colors, border), the pending move and scale adjustments
 * while it is edited, and user data. Page points are {x1,y1,x2,y2} of its rect unless a subclass
 * says otherwise.
 */
public abstract class Annotation extends PDFPageSelection {

	/**
	 * Which transform a touch on the selected annotation starts.
	 */
	public enum TransformingType {
		MOVE, SCALE, ROTATION
	}

	private int refNo;
	private String nm;
	private String subject;
	private String contents;
	private String author;
	private String creationDate;
	private String m;
	private String apperanceName;
	private int argb = 0xFF000000;
	private int innerArgb;
	private boolean hasInnerArgb;
	private float borderWidth = 1F;
	private int borderStyle;
	private double[] dashArray;
	private boolean locked;
	private boolean visible = true;
	private int initialHidden;
	private boolean detailLookuped;
	private int highlightColor;
	private boolean quizToggleLayer;
	private boolean quizToggleLayerWordBlock;
	private float positionXAdj;
	private float positionYAdj;
	private float scaleXAdj = 1F;
	private float scaleYAdj = 1F;
	private Map<String, Object> userData = new LinkedHashMap<String, Object>();
	private List<Reply> replies = new ArrayList<Reply>();
	private Paint strokePaint;
	private Paint fillPaint;

	public Annotation(PDF pdf, int page, double[] pgPts) {
		super(pdf, page, pgPts);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * The PDF subtype, e.g. "Square"; lowercased it is the XFDF element name.
	 */
	public abstract String getTypeName();

	/**
	 * The name shown to the user, by default the type name.
	 */
	public String getDisplayedTypeName() {
		return getTypeName();
	}

	/**
	 * Draws the annotation itself; only annotations that are not drawn by the page renderer
	 * (isDelegatedDraw false) draw anything here.
	 */
	public void draw(Canvas canvas, float scale) {
	}

	/**
	 * True when the page renderer draws the annotation's appearance.
	 */
	public boolean isDelegatedDraw() {
		return true;
	}

	public boolean isUseTopLayer() {
		return false;
	}

	public boolean isBorderWidthUsable() {
		return false;
	}

	public boolean isInnerColorUsable() {
		return false;
	}

	public boolean isBorderStyleUsable() {
		return false;
	}

	public boolean isPositionAdjustable() {
		return false;
	}

	public boolean isScaleAdjustable() {
		return false;
	}

	/**
	 * Locked annotations cannot be removed.
	 */
	public boolean isRemovable() {
		return !locked;
	}

	/**
	 * The outline at the given scale, closed (first point repeated).
	 */
	public List<PointF> getPathPoints(float scale) {
		List<PointF> points = new ArrayList<PointF>();
		RectF area = area(scale);
		if (area != null) {
			points.add(new PointF(area.left, area.top));
			points.add(new PointF(area.right, area.top));
			points.add(new PointF(area.right, area.bottom));
			points.add(new PointF(area.left, area.bottom));
			points.add(new PointF(area.left, area.top));
		}
		return points;
	}

	/**
	 * Radius in view pixels of the transform handles.
	 */
	public float getTransformCursorRadius() {
		return LibConfiguration.dip2pixel(15);
	}

	/**
	 * SCALE when location is on the bottom-right handle of a scalable annotation, MOVE when it is
	 * inside a movable one, otherwise null.
	 */
	public TransformingType hitTestTransformCursor(PointF location, float scale) {
		RectF area = area(scale);
		if (area == null) {
			return null;
		}
		if (isScaleAdjustable() && DrawUtil.distance(location.x, location.y, area.right, area.bottom) <= getTransformCursorRadius()) {
			return TransformingType.SCALE;
		}
		if (isPositionAdjustable() && area.contains(location.x, location.y)) {
			return TransformingType.MOVE;
		}
		return null;
	}

	/**
	 * Drops the pending move and scale.
	 */
	public void resetAdj() {
		positionXAdj = 0;
		positionYAdj = 0;
		scaleXAdj = 1F;
		scaleYAdj = 1F;
	}

	/**
	 * Writes the XFDF attributes shared by all annotations into element: page (zero-based),
	 * name, rect, subject, title (author), color, opacity, dates, width and interior-color where
	 * usable, and contents.
	 */
	public void exportToXFDF(AnnotationService annotationService, Element element) {
		element.setAttribute("page", String.valueOf(getPage() - 1));
		if (AssignChecker.isAssigned(nm)) element.setAttribute("name", nm);
		double[] pts = getPgPts();
		if (pts != null && pts.length >= 4) {
			element.setAttribute("rect", pts[0] + "," + pts[1] + "," + pts[2] + "," + pts[3]);
		}
		if (AssignChecker.isAssigned(subject)) element.setAttribute("subject", subject);
		if (AssignChecker.isAssigned(author)) element.setAttribute("title", author);
		element.setAttribute("color", toHtmlColor(argb));
		element.setAttribute("opacity", String.valueOf(getAlpha() / 255D));
		if (AssignChecker.isAssigned(creationDate)) element.setAttribute("creationdate", creationDate);
		if (AssignChecker.isAssigned(m)) element.setAttribute("date", m);
		if (isBorderWidthUsable()) element.setAttribute("width", String.valueOf(borderWidth));
		if (isInnerColorUsable() && hasInnerArgb) element.setAttribute("interior-color", toHtmlColor(innerArgb));
		if (AssignChecker.isAssigned(contents)) {
			Element c = element.getOwnerDocument().createElement("contents");
			c.setTextContent(contents);
			element.appendChild(c);
		}
	}

	/**
	 * "#RRGGBB" of a color, alpha dropped.
	 */
	static String toHtmlColor(int color) {
		return String.format("#%06X", color & 0xFFFFFF);
	}

	public Paint getStrokePaint() {
		strokePaint.setColor(argb);
		strokePaint.setStrokeWidth(borderWidth);
		strokePaint.setPathEffect(dashArray != null && dashArray.length > 1 ? new DashPathEffect(toFloats(dashArray), 0) : null);
		return strokePaint;
	}

	public Paint getFillPaint() {
		fillPaint.setColor(innerArgb);
		return fillPaint;
	}

	private static float[] toFloats(double[] values) {
		float[] r = new float[values.length];
		for (int i = 0; i < values.length; i++) r[i] = (float) values[i];
		return r;
	}

	public int getRefNo() { return refNo; }
	public void setRefNo(int refNo) { this.refNo = refNo; }
	public String getNm() { return nm; }
	public void setNm(String nm) { this.nm = nm; }
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	public String getContents() { return contents; }
	public void setContents(String contents) { this.contents = contents; }
	public String getAuthor() { return author; }
	public void setAuthor(String author) { this.author = author; }
	public String getCreationDate() { return creationDate; }
	public void setCreationDate(String creationDate) { this.creationDate = creationDate; }
	public String getM() { return m; }
	public void setM(String m) { this.m = m; }
	public String getApperanceName() { return apperanceName; }
	public void setApperanceName(String apperanceName) { this.apperanceName = apperanceName; }

	public int getArgb() { return argb; }
	public void setArgb(int argb) { this.argb = argb; }

	/**
	 * Sets the stroke color (a color value carried as double) together with its dash pattern.
	 */
	public void setArgb(double colors, double[] dashArray) {
		this.argb = (int) (long) colors;
		this.dashArray = dashArray;
	}

	public int getInnerArgb() { return innerArgb; }
	public void setInnerArgb(int innerArgb) { this.innerArgb = innerArgb; }
	public boolean isHasInnerArgb() { return hasInnerArgb; }
	public void setHasInnerArgb(boolean hasInnerArgb) { this.hasInnerArgb = hasInnerArgb; }

	/**
	 * The alpha of the stroke color.
	 */
	public int getAlpha() {
		return DrawUtil.getAlpha(argb);
	}

	/**
	 * Applies one alpha to the stroke and the fill color.
	 */
	public void setAlpha(int alpha) {
		this.argb = DrawUtil.applyAlpha(argb, alpha);
		this.innerArgb = DrawUtil.applyAlpha(innerArgb, alpha);
	}

	public float getBorderWidth() { return borderWidth; }
	public void setBorderWidth(float borderWidth) { this.borderWidth = borderWidth; }
	public int getBorderStyle() { return borderStyle; }
	public void setBorderStyle(int borderStyle) { this.borderStyle = borderStyle; }
	public boolean isLocked() { return locked; }
	public void setLocked(boolean locked) { this.locked = locked; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public int getInitialHidden() { return initialHidden; }
	public boolean isDetailLookuped() { return detailLookuped; }
	public void setDetailLookuped(boolean detailLookuped) { this.detailLookuped = detailLookuped; }
	public int getHighlightColor() { return highlightColor; }
	public void setHighlightColor(int highlightColor) { this.highlightColor = highlightColor; }
	public boolean isQuizToggleLayer() { return quizToggleLayer; }
	public boolean isQuizToggleLayerWordBlock() { return quizToggleLayerWordBlock; }

	public float getPositionXAdj() { return positionXAdj; }
	public void setPositionXAdj(float positionXAdj) { this.positionXAdj = positionXAdj; }
	public float getPositionYAdj() { return positionYAdj; }
	public void setPositionYAdj(float positionYAdj) { this.positionYAdj = positionYAdj; }
	public float getScaleXAdj() { return scaleXAdj; }
	public void setScaleXAdj(float scaleXAdj) { this.scaleXAdj = scaleXAdj; }
	public float getScaleYAdj() { return scaleYAdj; }
	public void setScaleYAdj(float scaleYAdj) { this.scaleYAdj = scaleYAdj; }

	public Object getUserData(String key) { return userData.get(key); }
	public void setUserData(String key, Object value) { userData.put(key, value); }
	public Map<String, Object> getUserDataList() { return userData; }

	/**
	 * Replies to this annotation, oldest first.
	 */
	public List<Reply> getReplies() { return replies; }
	public boolean hasReplies() { return !replies.isEmpty(); }
}
