/*
 * Polygon markup annotation that keeps its vertices in a zoomed device space, where zoom is 10 or
 * 100, and draws them by scaling the canvas by scale/zoom to get back to screen pixels. Vertices
 * come either from page points through setPathList and updatePath, which converts them with
 * pdf.devPts, or from a drag, where newDrawStart, newDrawUpdate and newDrawEnd must run in that
 * order to size the bounds box that updateVerticesFromBounds fills with vertexCount points.
 * rotationUpdate rotates only the drawn path around the vertex average, and pathList keeps the
 * unrotated values. exportToXFDF writes the page-space coordinates only.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.util.AssignChecker;
import udk.android.util.DrawUtil;

/**
 * 다각형주석 
 *
 */
public class PolygonAnnotation extends MarkupAnnotation{

    // 꼭지점 리스트
    private int[] pathList;
    /**
     * Page-space x,y pairs last passed to updatePath; exportToXFDF reads them, and they stay null
     * after construction because the constructor calls updatePath(null).
     */
    private double coordinates[];

    /**
     * Set to half the page-point count in updatePath or directly by setVertexCount; draw needs
     * more than two, and updateVerticesFromBounds sizes its vertex array from it.
     */
    private int vertexCount;
    /**
     * Drag box in zoomed device units; it is created by newDrawStart, so newDrawUpdate and
     * newDrawEnd depend on that call coming first.
     */
    private RectF bounds;

    private PointF rotationStart; // 회전을 시작하는 시작 좌표

    private PointF rotationAnchor; // 회전이 기준이 되는 좌표 ? 차이값을 계산하기 위함.
    /**
     * Degrees from angleBetween; newDrawEnd and resetAdj set it back to 0.
     */
    private double adjustRotationDegree; // 조정된 회전될 이후의 각의 크기

    /**
    * 사용할 Zoom 수준이다.
    */
    private float zoom = LibConfiguration.USE_TOP_LAYER_ANNOTATION ? 10 : 100;
    /**
     * Closed outline in zoomed device units; updatePath replaces the object, while
     * updateVerticesFromBounds and rotateVertices reset and refill it in place.
     */
    private Path path;
    /**
     * Its stroke width is the border width times zoom, because draw scales the canvas down by the
     * same zoom.
     */
    private Paint strokePaint;
    private Paint fillPaint;

    /**
     * 다각형주석 유형명. 
     */
    public static final String TYPE = "Polygon";

    /**
     * updatePath(null) leaves an empty path and zero vertices, so draw does nothing until vertices
     * are supplied; it runs before the paints exist, which works because updatePath never touches
     * them.
     */
    public PolygonAnnotation(PDF pdf, int pgno, double[] pgPts) {
        super(pdf, pgno, pgPts);
        updatePath(null);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * atan2 takes the x difference first and the y difference second, and the result is negated
     * and turned into degrees. Example: start (10,0), anchor (0,0) gives atan2(10,0) = π/2, so
     * -90. Equal points give 0, which is why the first update after an anchor is set does not
     * rotate.
     */
    private static double angleBetween(PointF start, PointF anchor) {
        return - (Math.atan2(start.x - anchor.x, start.y - anchor.y) * 180 / Math.PI);
    }

    /**
     * Plain mean of the vertices, not the area centroid. Example: (0,0),(10,0),(10,10),(0,10)
     * gives (5,5). An empty array divides 0 by 0 and yields NaN.
     */
    private static PointF centroid(int[] coordinates) {

        int pointCount = coordinates.length / 2;

        float sumX = 0f;
        float sumY = 0f;

        for (int i = 0; i < pointCount; i++) {
            sumX += coordinates[i * 2];
            sumY += coordinates[i * 2 + 1];
        }

        return new PointF(sumX / pointCount, sumY / pointCount);
    }

    /**
     * Returns a new array rotated about the vertex mean, or the input array itself when it is null
     * or the degree is 0. Example: the square (0,0)-(10,10) turned 90 degrees moves (10,0) to
     * offset (5,-5), then to (5,5), and so to (10,10).
     */
    public static int[] rotationVertextList(
            final int[] previousCoordinates,
            final double degree
    ) {

        if (previousCoordinates != null && degree != 0) {

            int vertexCount = previousCoordinates.length / 2;
            int[] rotatedVertaxList = new int[previousCoordinates.length];

            PointF centroid = centroid(previousCoordinates);

            // index advances by two inside the body, so index-2 and index-1 below write the same
            // slots that were just read.
            for (int i = 0, index = 0; i < vertexCount; i++) {

                float x = previousCoordinates[index++];
                float y = previousCoordinates[index++];

                float setX = x - centroid.x;
                float setY = y - centroid.y;

                PointF rp = rotatePoint(setX, setY, degree);
                float moveX = rp.x + centroid.x;
                float moveY = rp.y + centroid.y;

                // The int cast truncates toward zero, so rotated vertices can lose up to one
                // zoomed unit each.
                rotatedVertaxList[index - 2] = (int) moveX;
                rotatedVertaxList[index - 1] = (int) moveY;
            }

            return rotatedVertaxList;
        } else {
            return previousCoordinates;
        }

    }

    /**
     * Standard rotation about the origin, in degrees; with y pointing down on screen, a positive
     * angle turns clockwise. Example: (1,0) at 90 gives about (0,1).
     */
    private static PointF rotatePoint(float px, float py, double angle) {
        double radians = Math.toRadians(angle);
        float x = (float) (px * Math.cos(radians) - py * Math.sin(radians));
        float y = (float) (px * Math.sin(radians) + py * Math.cos(radians));
        return new PointF(x, y);
    }

    /**
     * Converts page points to integer device points at this zoom, copies them into pathList and
     * builds a closed path; a null array gives an empty path and leaves pathList as it was.
     */
    private void updatePath(double[] pgPts) {

        this.coordinates = pgPts;

        vertexCount = AssignChecker.isAssigned(pgPts) ?
                pgPts.length / 2
                : 0;

        Path path;
        if(AssignChecker.isAssigned(pgPts)) {

            path = new Path();

            if (!AssignChecker.isEmpty(pgPts)) {

                int[] devPts = getPdf().devPts(getPage(), zoom, pgPts);
                int pointCount = devPts.length / 2;
                float x, y;

                // The existing pathList array is reused when its length matches the page-point
                // count; otherwise a new array the size of devPts is allocated.
                if (pathList == null || pgPts.length != pathList.length) {
                    pathList = new int[devPts.length];
                }

                for (int i = 0, index = 0; i < pointCount; i++) {
                    x = devPts[i * 2];
                    y = devPts[(i * 2) + 1];
                    pathList[index++] = (int) x;
                    pathList[index++] = (int) y;
                    // The first vertex starts the contour; close() afterwards adds the edge from
                    // the last vertex back to it.
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }

                path.close();
            }
        } else {
            path = new Path();
        }

        this.path = path;
    }

    /**
     * Path units are zoomed, so scale/zoom maps them to screen pixels; for example zoom 100 and
     * scale 2 give a factor of 0.02.
     */
    @Override
    public void draw(final Canvas canvas, final float scale) {

        if (vertexCount > 2 && !path.isEmpty()) {

            canvas.save();

            // 위에서 zoom List를 사용하기에 같이 scale을 맞춰주어야 함.
            canvas.scale(scale / zoom, scale / zoom);

            // The size adjustment pivots on the area's top-left corner so that corner stays fixed,
            // matching how area() stretches only right and bottom.
            if (getScaleXAdj() != 1 || getScaleYAdj() != 1) {
                RectF area = area(zoom);
                canvas.scale(getScaleXAdj(), getScaleYAdj(), area.left, area.top);
            }

            // After the canvas is scaled by scale/zoom, a shift of adj*zoom lands on screen as
            // adj*scale, the same offset that area() applies.
            if (getPositionXAdj() != 0 || getPositionYAdj() != 0) {
                canvas.translate(getPositionXAdj() * zoom, getPositionYAdj() * zoom);
            }

            // The fill is drawn first so the stroke stays on top of it.
            if (isHasInnerArgb()) {
                canvas.drawPath(path, fillPaint);
            }

            canvas.drawPath(path, strokePaint);
            canvas.restore();
        }

    }

    /**
     * Places vertexCount points at equal angle steps on the ellipse inscribed in bounds, starting
     * from top-centre, which is first turned by adjustRotationDegree. Example: bounds 0..100 by
     * 0..60 with four vertices gives (50,0), (0,30), (50,60), (100,30). Needs vertexCount of at
     * least one, since the first vertex is always written.
     */
    private void updateVerticesFromBounds() {

        if(bounds != null) {

            int[] pointList = new int[vertexCount * 2];

            float x0 = bounds.centerX();
            float y0 = bounds.top;

            if(adjustRotationDegree != 0) {

                float offsetX = x0 - bounds.centerX();
                float offsetY = y0 - bounds.centerY();

                PointF rotatePoint = rotatePoint(offsetX, offsetY, adjustRotationDegree);

                x0 = bounds.centerX() + rotatePoint.x;
                y0 = bounds.centerY() + rotatePoint.y;
            }

            pointList[0] = (int) x0;
            pointList[1] = (int) y0;

            path.reset();
            path.moveTo(x0, y0);

            for (int i = 1, index = 2 ; i < vertexCount; ++i) {

                // The step is computed in floating point, e.g. 5 vertices give 72
                // and 7 give about 51.43.
                double beta = (360.0 / vertexCount) * i;

                // Every vertex is derived from the first one, not chained from the previous
                // vertex, so rounding does not build up along the ring.
                float offsetX = x0 - bounds.centerX();
                float offsetY = y0 - bounds.centerY();

                // absoluteOffsetX / relativeX = half.width / rx

                float radius = DrawUtil.distance(0f, 0f, offsetX, -(offsetY));

                // y is negated so the rotation happens in y-up terms and is negated back below; a
                // growing beta therefore walks counterclockwise on screen.
                PointF p0 = rotatePoint(offsetX, -(offsetY), beta);

                // Dividing by radius and multiplying by the half width and half height stretches
                // the first vertex's circle onto the inscribed ellipse.
                float x1 = bounds.centerX() + (p0.x * (bounds.width() / 2f) / radius);
                float y1 = bounds.centerY() - (p0.y * ((bounds.height() / 2f)) / radius);

                pointList[index++] = (int) x1;
                pointList[index++] = (int) y1;

                path.lineTo(x1, y1);
            }

            path.close();

            // Replaces pathList with a new array; coordinates and vertexCount are left as they
            // were.
            this.pathList = pointList;
        }

    }

    public int[] getPathList() {
        return pathList;
    }

    @Override
    public String getDisplayedTypeName() {
        return getTypeName();
    }

    @Override
    public String getTypeName() {
        return TYPE;
    }

    /**
     * Maps pathList to screen points by scale/zoom and repeats the first point to close the ring;
     * with fewer than two vertices the list is empty. Example: (500,300) at zoom 100 and scale 2
     * gives (10,6).
     */
    @Override
    public List<PointF> getPathPoints(float scale) {
        List<PointF> points = new ArrayList<>();

        if (pathList != null && pathList.length >= 4) {
            for (int i = 0; i < pathList.length / 2; i++) {
                float x = pathList[i * 2] * scale / zoom;
                float y = pathList[i * 2 + 1] * scale / zoom;
                points.add(new PointF(x, y));
            }
            points.add(new PointF(pathList[0] * scale / zoom, pathList[1] * scale / zoom));
        }
        return points;
    }

    /**
     * When page points exist the superclass box is used; otherwise the exact path bounds are used,
     * or bounds when the path is empty, scaled by scale/zoom. Size and position adjustments are
     * applied afterwards.
     */
    @Override
    public RectF area(float scale) {

        RectF area;
        if(getPgPts() != null) {
            area = super.area(scale);
        } else {
            if(path != null && !path.isEmpty()) {
                area = new RectF();
                path.computeBounds(area, true);
            } else {
                area = new RectF(bounds);
            }
            DrawUtil.scale(area, scale / zoom);
        }

        if(area != null) {
            area.right = area.left + area.width() * getScaleXAdj();
            area.bottom = area.top + area.height() * getScaleYAdj();
            area.offset(getPositionXAdj() * scale / 1f, getPositionYAdj() * scale / 1f);
        }

        return area;
    }

    /**
     * The rotation handle is a square with sides twice the cursor radius around
     * getRoationCursorPoint; a miss, or a null point, falls back to the superclass test.
     */
    @Override
    public Annotation.TransformingType hitTestTransformCursor(PointF location, float scale) {

        TransformingType hitTestTransform = null;

        if (LibConfiguration.USE_ANNOTATION_ROTATION_EDIT_POLYGON && getPdf().getAnnotationService().isScreenDisplayed(this)){

            // 화면에 표시 중이면 위치 조정 가능
            float cursorRadius = getTransformCursorRadius();

            PointF cursorPosition = getRoationCursorPoint(scale);

            if(cursorPosition != null) {

                RectF bounds = new RectF(
                        cursorPosition.x - cursorRadius,
                        cursorPosition.y - cursorRadius,
                        cursorPosition.x + cursorRadius,
                        cursorPosition.y + cursorRadius
                );

                if(bounds.contains(location.x, location.y)){
                    hitTestTransform = Annotation.TransformingType.ROTATION;
                }
            }
        }

        if(hitTestTransform == null) {
            hitTestTransform = super.hitTestTransformCursor(location, scale);
        }

        return hitTestTransform;
    }

    /**
     * 현재 각도 이후의 회전 커서를 출력할 좌표를 조회한다.
     *
     * @return 회전 커서를 출력할 좌표
     */
    public PointF getRoationCursorPoint(float scale) {

        float positionXAdj = getPositionXAdj();
        float positionYAdj = getPositionYAdj();

        float scaleXAdj = getScaleXAdj();
        float scaleYAdj = getScaleYAdj();
        PointF cursorPosition;
        if (scaleXAdj == 1 && scaleYAdj == 1) {
            PointF centroid = centroid(pathList);

            centroid.x *= scale / zoom;
            centroid.y *= scale / zoom;

            if (positionXAdj != 0) {
                centroid.x += positionXAdj * scale;
            }
            if (positionYAdj != 0) {
                centroid.y += positionYAdj * scale;
            }

            cursorPosition = centroid;

        } else {
            cursorPosition = null;
        }
        return cursorPosition;
    }

    /**
     * Swaps edges after a leftward or upward drag, and turns a tap (both sides under 1) into a
     * 50-unit square in zoomed units, which is 5 page units at zoom 10.
     */
    public void newDrawEnd(float x, float y, float scale) {

        if(bounds.right < bounds.left) {
            float t = bounds.right;
            bounds.right = bounds.left;
            bounds.left = t;
        }
        if(bounds.bottom < bounds.top) {
            float t = bounds.bottom;
            bounds.bottom = bounds.top;
            bounds.top = t;
        }

        if(bounds.width() < 1 && bounds.height() < 1) {
            bounds.right = bounds.left + 50;
            bounds.bottom = bounds.top + 50;
        }

        updateVerticesFromBounds();

        // Re-Render 시 각 계산된 값이 초기화되도록 값 초기화
        adjustRotationDegree = 0;
    }

    /**
     * Screen to zoomed units: x 200 at scale 2 and zoom 10 becomes 1000.
     */
    public void newDrawStart(float x, float y, float scale) {
        x = x / scale * zoom;
        y = y / scale * zoom;

        bounds = new RectF(x, y, x, y);

        // 회전용 센터 초기 좌표 계산
        if(LibConfiguration.USE_ANNOTATION_ROTATION_POLYGON) {
            rotationStart = new PointF(x, y);
        }
    }

    /**
     * In rotation mode the first update fixes the anchor, and the box is a square centred on the
     * start point with half-side distance/√2, so its corners lie on the circle through the cursor;
     * a distance of 100 gives about 70.71. Otherwise the cursor becomes the bottom-right corner,
     * and the edges may be inverted until newDrawEnd.
     */
    public void newDrawUpdate(float x, float y, float scale) {

        x = x / scale * zoom;
        y = y / scale * zoom;

        if(LibConfiguration.USE_ANNOTATION_ROTATION_POLYGON) {

            // 두 지점의 각도 구하기
            if (rotationAnchor == null) {
                rotationAnchor = new PointF(x, y);
            }

            /** 두 지점의 각을 구한다. */
            adjustRotationDegree = angleBetween(rotationAnchor, new PointF(x, y));

            // 새로 그려지는 도형을 기준으로 사각형 생성

            float distance = DrawUtil.distance(rotationStart, new PointF(x, y));

            // 거리를 2의 제곱근으로 나누어서 계산한다(외접원).
            float calDistance = (float) (distance / Math.sqrt(2));

            RectF calArea = new RectF(
                    rotationStart.x - calDistance, rotationStart.y - calDistance,
                    rotationStart.x + calDistance, rotationStart.y + calDistance
            );

            // 사각형으로 적용하지 않고 위 계산한 Vertex의 영역만 지정하여 사용한다.
            this.bounds = calArea;

        } else {

            this.bounds.right = x;
            this.bounds.bottom = y;
        }

        updateVerticesFromBounds();
    }

    /**
     * 회전이 적용되었을때 각도 변화를 적용한다.
     *
     * @param cursorX 변경된 커서의 X 좌표
     * @param cursorY 변경된 커서의 Y 좌표
     */
    public void rotationUpdate(float cursorX, float cursorY, float scale) {

        // 조정된 커서 좌표
        cursorX = cursorX / scale  * zoom;
        cursorY = cursorY / scale  * zoom;

        if (rotationStart == null) {
            rotationStart = getRoationCursorPoint(zoom);
        }

        // 회전 기준점이 없으면 설정
        if(rotationAnchor == null) {
            rotationAnchor = new PointF(cursorX, cursorY);
        }

        /** 두 지점의 각을 구한다. */
        adjustRotationDegree = angleBetween(rotationAnchor, new PointF(cursorX, cursorY));

        if (adjustRotationDegree != 0) {
            rotateVertices();
        }
    }

    /**
     * Always rotates the stored unrotated pathList by the full current angle, so repeated calls do
     * not compound; only path changes, and getPathPoints and the cursor point still use the
     * unrotated vertices.
     */
    private void rotateVertices() {

        int[] rotationVertextList = rotationVertextList(pathList, adjustRotationDegree);
        
        for (int i = 0; i < vertexCount; i++) {
            
            float pointX0 = (rotationVertextList[i * 2]);
            float pointY0 = (rotationVertextList[i * 2 + 1]);
            
            if (i == 0) {
                path.reset();
                path.moveTo(pointX0, pointY0);
            } else {
                path.lineTo(pointX0, pointY0);
            }
        }
        
        path.close();
        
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
    public boolean isUseTopLayer() {
        return true;
    }

    @Override
    public boolean isDelegatedDraw() {
        return false;
    }

    public void setVertexCount(int vertexCount) {
        this.vertexCount = vertexCount;
    }

    /**
     * Example: width 2 at zoom 10 strokes 20 path units, which appear as 2*scale pixels after draw
     * scales the canvas.
     */
    @Override
    public void setBorderWidth(float borderWidth) {
        super.setBorderWidth(borderWidth);
        strokePaint.setStrokeWidth(getBorderWidth() * zoom);
    }

    /**
     * The null checks cover calls made before this class's constructor has created the paints,
     * because super() runs first.
     */
    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);

        if(strokePaint != null) {
            strokePaint.setColor(getArgb());
        }

        if(fillPaint != null) {
            fillPaint.setColor(getInnerArgb());
        }
    }

    @Override
    public void setInnerArgb(int innerArgb) {
        super.setInnerArgb(innerArgb);
        if(fillPaint != null) {
            fillPaint.setColor(innerArgb);
        }
    }

    @Override
    public void setArgb(int argb) {
        super.setArgb(argb);
        strokePaint.setColor(getArgb());
    }

    @Override
    public void setArgb(double colors, double[] dashArray) {
        super.setArgb(colors, dashArray);
        strokePaint.setColor(getArgb());
    }

    @Override
    public boolean isPositionAdjustable() {
        return true;
    }

    @Override
    public boolean isScaleAdjustable() {
        return true;
    }

    public float getZoomState() {
        return zoom;
    }

    /**
     * Only the first array in the list is used; an empty list clears the shape to an empty path
     * with zero vertices.
     */
    public void setPathList(List<double[]> data) {
        double[] pgPts = null;
        if(data.size() != 0) {
            pgPts = data.get(0);
        }
        updatePath(pgPts);
    }

    /**
     * Clearing the start and anchor makes the next rotation gesture fix a fresh reference point.
     */
    @Override
    public void resetAdj() {
        super.resetAdj();
        adjustRotationDegree = 0;

        rotationStart = null;
        rotationAnchor = null;
    }

    /**
     * Writes the coordinates as "x,y" pairs joined by semicolons, with the trailing one stripped;
     * [1.0,2.0,3.5,4.0] becomes "1.0,2.0;3.5,4.0". Nothing is written when coordinates is
     * unassigned.
     */
    @Override
    public void exportToXFDF(
        final AnnotationService annotationService,
        final Element element
    ) {

        super.exportToXFDF(annotationService, element);

        Document doc = element.getOwnerDocument();

        if (AssignChecker.isAssigned(coordinates)) {

            Element vertices = doc.createElement("vertices");

            StringBuffer instance = new StringBuffer();

            for (int i = 0, pointCount = coordinates.length / 2; i < pointCount; i++) {
                instance.append(coordinates[i * 2] + "," + coordinates[i * 2 + 1] + ";");
            }

            vertices.setTextContent(instance.toString().replaceAll(";$", ""));
            element.appendChild(vertices);
        }

    }

    public double getAdjustRotationDegree() {
        return adjustRotationDegree;
    }
}
