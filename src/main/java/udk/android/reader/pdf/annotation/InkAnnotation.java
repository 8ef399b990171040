package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;

/**
 * 자유곡선: strokes drawn by hand. While drawing, strokes are kept in view units at zoom 1; once
 * added, each stroke is a flat list of page points x,y,x,y,...
 */
public class InkAnnotation extends MarkupAnnotation {

	public static final String TYPE = "Ink";

	private boolean highlighter;
	private boolean bitmapLookupTimePredraw;
	private List<double[]> lines;
	private List<List<PointF>> drawingLines = new ArrayList<List<PointF>>();

	public InkAnnotation(PDF pdf, int page, double[] pgPts, boolean highlighter) {
		super(pdf, page, pgPts);
		this.highlighter = highlighter;
	}

	public void newLineStart(float x, float y, float scale) {
		List<PointF> line = new ArrayList<PointF>();
		line.add(new PointF(x / scale, y / scale));
		drawingLines.add(line);
	}

	public void newLineAppend(float x, float y, float scale) {
		drawingLines.get(drawingLines.size() - 1).add(new PointF(x / scale, y / scale));
	}

	public void newLineEnd() {
	}

	/**
	 * Strokes still being drawn, in view units at zoom 1.
	 */
	public List<List<PointF>> getDrawingLines() {
		return drawingLines;
	}

	/**
	 * Strokes as page points, or null before the ink is added.
	 */
	public List<double[]> getLines() {
		return lines;
	}

	public void setLines(List<double[]> lines) {
		this.lines = lines;
		this.drawingLines.clear();
	}

	public void setBitmapLookupTimePredraw(boolean bitmapLookupTimePredraw) {
		this.bitmapLookupTimePredraw = bitmapLookupTimePredraw;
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
	public void draw(Canvas canvas, float scale) {
		Paint paint = getStrokePaint();
		paint.setStrokeWidth(getBorderWidth() * scale);
		paint.setStrokeCap(Paint.Cap.ROUND);
		Path path = new Path();
		if (lines != null) {
			for (double[] line : lines) {
				int[] dev = getPdf().devPts(getPage(), scale, line);
				for (int i = 0; i + 1 < dev.length; i += 2) {
					if (i == 0) path.moveTo(dev[i], dev[i + 1]); else path.lineTo(dev[i], dev[i + 1]);
				}
			}
		}
		for (List<PointF> line : drawingLines) {
			for (int i = 0; i < line.size(); i++) {
				PointF p = line.get(i);
				if (i == 0) path.moveTo(p.x * scale, p.y * scale); else path.lineTo(p.x * scale, p.y * scale);
			}
		}
		canvas.save();
		canvas.translate(getPositionXAdj() * scale, getPositionYAdj() * scale);
		canvas.drawPath(path, paint);
		canvas.restore();
	}

	/**
	 * Adds an inklist with one gesture ("x,y;x,y") per stroke.
	 */
	@Override
	public void exportToXFDF(AnnotationService annotationService, Element element) {
		super.exportToXFDF(annotationService, element);
		if (lines == null) {
			return;
		}
		Element inklist = element.getOwnerDocument().createElement("inklist");
		for (double[] line : lines) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i + 1 < line.length; i += 2) {
				if (sb.length() > 0) sb.append(';');
				sb.append(line[i]).append(',').append(line[i + 1]);
			}
			Element gesture = element.getOwnerDocument().createElement("gesture");
			gesture.setTextContent(sb.toString());
			inklist.appendChild(gesture);
		}
		element.appendChild(inklist);
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}

	@Override
	public String getDisplayedTypeName() {
		return Message.FREEHAND;
	}
}
