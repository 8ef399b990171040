package udk.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import java.util.List;

/**
 * 각종 그리기와 관련된 method 를 제공한다.
 *
 */
public class DrawUtil {
    public static double RADIAN_FOR_360DEGREE = 2 * Math.PI;

    // imageRect 가 constraintRect 안에 fit 되기 위한 scale 값을 반환한다.
    public static float calcurateFitImageFull(RectF imageRect, RectF constraintRect) {
        float result;

        // Picks the smaller ratio so both sides fit. A 200x100 image in 100x100 gives width 0.5
        // and height 1.0, so the result is 0.5. A zero image side gives Infinity rather than an
        // exception.
        final float widthRate = constraintRect.width() / imageRect.width();
        final float heightRate = constraintRect.height() / imageRect.height();
        if (widthRate > heightRate) {
            result = constraintRect.height() / imageRect.height();
        } else {
            result = constraintRect.width() / imageRect.width();
        }
        return result;
    }

    // 새로운 polygon 의 외곽 bounds 를 구한다.
    public static RectF calcuratePolygonBounds(List<PointF> vertexes) {
        RectF result = null;

        // Returns null, not an empty rect, when AssignChecker.isEmpty reports the list empty.
        if (AssignChecker.isEmpty(vertexes)) {
            return result;
        }

        // Seeded with opposite extremes so the first vertex sets all four edges. A single vertex
        // yields a zero-size rect at that point.
        result = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        int max = vertexes.size();
        PointF temp = null;
        for (int i = 0; i < max; i++) {
            temp = (PointF) vertexes.get(i);
            if (temp.x < result.left) {
                result.left = temp.x;
            }
            if (temp.x > result.right) {
                result.right = temp.x;
            }
            if (temp.y < result.top) {
                result.top = temp.y;
            }
            if (temp.y > result.bottom) {
                result.bottom = temp.y;
            }
        }
        return result;
    }

    /**
     * rect 전체 안에 이내로 fit 되기 위한 scale 값을 반환 한다.
     * @param source 자신의 사이즈.
     * @param constraintRect constraint size.
     * @return fit 할수 있는 scale.
     */
    public static float calcurateFitImageFull(Point source, Point constraintRect) {
        return calcurateFitImageFull(source.x, source.y, constraintRect.x, constraintRect.y);
    }

    /**
     * rect 전체 안에 이내로 fit 되기 위한 scale 값을 반환 한다.
     * @param source 자신의 사이즈.
     * @param constraintRect constraint size.
     * @return fit 할수 있는 scale.
     */
    public static float calcurateFitImageFull(PointF source, PointF constraintRect) {
        return calcurateFitImageFull(source.x, source.y, constraintRect.x, constraintRect.y);
    }

    /**
     * rect 전체 안에 이내로 fit 되기 위한 scale 값을 반환 한다.
     * @param baseW 자신의 너비.
     * @param baseH 자신의 높이.
     * @param constraintW constraint 조건의 너비.
     * @param constraintH constraint 조건의 높이.
     * @return fit 할수 있는 scale.
     */
    public static float calcurateFitImageFull(float baseW, float baseH, float constraintW, float constraintH) {
        float result;
        // Same rule as the RectF overload, applied to raw sizes.
        final float widthRatio = constraintW / baseW;
        final float heightRatio = constraintH / baseH;
        if (widthRatio > heightRatio) {
            result = heightRatio;
        } else {
            result = widthRatio;
        }
        return result;
    }

    /**
     * lineP1 과 lineP2 의 직선과, orignPoint 를 지나며 기울기 각이 angle 인 직선이 마주치는 교차점. angle 은 radian 값.
     * @param lineP1 선분1.
     * @param lineP2 선분2.
     * @param orignPoint 기준 점.
     * @param degree 각도 radian.
     * @return 교차 PointF. 없으면 null.
     */
    public static PointF crossPoint(PointF lineP1, PointF lineP2, PointF orignPoint, double degree) {
        PointF result = null;

        float from = 0;
        float to = 0;

        if (lineP1.x > orignPoint.x && lineP2.x > orignPoint.x) {
            if (lineP1.x > lineP2.x) {
                from = lineP2.x;
                to = lineP1.x;
            } else {
                from = lineP1.x;
                to = lineP2.x;
            }
        } else if (lineP1.x < lineP2.x) {
            from = lineP2.x;
            to = lineP1.x;
        } else {
            from = lineP1.x;
            to = lineP2.x;
        }

        // A second point on the ray is built by moving from orignPoint to x = to and rising
        // tangentScale(degree, dx). The line-line overload then intersects that ray with
        // lineP1-lineP2.
        PointF temp = new PointF(to, tangentScale(degree, to - orignPoint.x) + orignPoint.y);
        PointF crossPoint = DrawUtil.crossPoint(lineP1, lineP2, orignPoint, temp);
        // The other candidate x is tried only when the first intersection comes back null.
        if (crossPoint == null) {
            temp = new PointF(from, tangentScale(degree, from - orignPoint.x) + orignPoint.y);
            crossPoint = DrawUtil.crossPoint(lineP1, lineP2, orignPoint, temp);
            result = crossPoint;
        } else {
            result = crossPoint;
        }
        return result;
    }

    /**
     * 두 개의 직선(line1p1-line1p2, line2p1-line2p2) 의 교차 좌표를 구한다. 두선의 평행시 결과 null.
     * @param line1p1 직선1 의 첫번째 점.
     * @param line1p2 직선1 의 두번째 점.
     * @param line2p1 직선2 의 첫번째 점.
     * @param line2p2 직선2 의 두번째 점.
     * @return 두 직선이 만나는 PointF.
     */
    public static PointF crossPoint(PointF line1p1, PointF line1p2, PointF line2p1, PointF line2p2) {
        PointF result = new PointF();
        // 피제수 구하기
        final float y2y1 = line1p2.y - line1p1.y;
        final float x1x2 = line1p1.x - line1p2.x;
        final float x2x1y1 = line1p2.x * line1p1.y - line1p1.x * line1p2.y;
        final float y4y3 = line2p2.y - line2p1.y;
        final float x3x4 = line2p1.x - line2p2.x;
        final float x4x3y3 = line2p2.x * line2p1.y - line2p1.x * line2p2.y;
        // Zero when the lines are parallel or coincident, or when either pair of points coincides.
        // The exact float compare means nearly parallel lines give very large coordinates instead
        // of null.
        float divisor = y2y1 * x3x4 - y4y3 * x1x2;
        // 분모가 0 이면 두선이 평행이므로 만나지 않는다.
        if (divisor == 0) {
            result = null;
        } else {
            // Solves both line equations by determinants. Example: (0,0)-(2,2) and (0,2)-(2,0)
            // give divisor -8 and meet at (1,1).
            result.x = (x1x2 * x4x3y3 - x3x4 * x2x1y1) / divisor;
            result.y = (y4y3 * x2x1y1 - y2y1 * x4x3y3) / divisor;
        }
        return result;
    }

    /**
     * interpolate for make a PointF.
     * @param from from PoniF.
     * @param to to PointF.
     * @param percent percent.
     * @return PointF.
     */
    public static PointF interpolate(PointF from, PointF to, float percent) {
        float offsetX = (to.x - from.x);
        float offsetY = (to.y - from.y);
        final PointF contentPoint = new PointF();
        // percent is not clamped. 0 gives from, 1 gives to, and values outside 0..1 extrapolate
        // along the line.
        contentPoint.x = from.x + (offsetX * percent);
        contentPoint.y = from.y + (offsetY * percent);
        return contentPoint;
    }

    /**
     * PointF 간의 distance 를 구한다.
     * @param from 첫번째 PointF.
     * @param to 두번째 PointF.
     * @return distance float 값.
     */
    public static float distance(PointF from, PointF to) {
        return distance(from.x, from.y, to.x, to.y);
    }

    /**
     * 점을 직선 위에 수직으로 내린 점.
     * @param linePoint1 직선의 첫번째 점.
     * @param linePoint2 직선의 두번째 점.
     * @param target 대상 점.
     * @return PointF.
     */
    public static PointF pointToLine(PointF linePoint1, PointF linePoint2, PointF target) {
        float x1 = linePoint1.x;
        float y1 = linePoint1.y;
        float x2 = linePoint2.x;
        float y2 = linePoint2.y;
        float dx = x2 - x1;
        float dy = y2 - y1;
        PointF result = new PointF();

        // A degenerate line (both points equal) has no direction, so linePoint1 itself is returned
        // instead of dividing by zero.
        if (dx == 0 && dy == 0) {
            result.x = x1;
            result.y = y1;
        } else {
            // u is the projection parameter along linePoint1 to linePoint2 and is not clamped, so
            // the foot may lie beyond either end. Example: line (0,0)-(10,0) and target (4,7) give
            // u 0.4 and (4,0).
            final float u = ((target.x - x1) * dx + (target.y - y1) * dy) / (dx * dx + dy * dy);
            result.x = x1 + u * dx;
            result.y = y1 + u * dy;
        }

        return result;
    }

    /**
     * 두 점 간의 거리를 구한다.
     * @param x1 점 1 x.
     * @param y1 점 1 y.
     * @param x2 점 2 x.
     * @param y2 점 2 y.
     * @return distance.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float offsetX = x2 - x1;
        float offsetY = y2 - y1;
        return (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY);
    }

    /**
     * pattern 이 적용된 paintDrawable 를 얻는다.
     * @param cellWidth 가로 모양.
     * @param cellHeight 세로 모양.
     * @return PaintDrawable.
     */
    public static PaintDrawable createGridPatternDrawable(final int cellWidth, final int cellHeight, final int orientation) {
        PaintDrawable result = new PaintDrawable();
        result.setShape(new RectShape());
        result.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // The shader is rebuilt on every resize, using the drawable's new width.
                return BitmapUtil.createGridPatternShader(cellWidth, cellHeight, width);
            }
        });
        return result;
    }

    /**
     * negative 일 경우, -1.
     * positive 일 경우 1.
     * @return (int) negative or positive.
     */
    public static int normalize(int value) {
        int result = 0;

        if (value != 0) {
            // value / |value| yields -1 or 1; 0 stays 0.
            result = value / Math.abs(value);
        }
        return result;
    }

    /**
     * 원본 이미지 아래에 반사 이미지를 붙인 bitmap 을 반환한다.
     * @param bitmap - source image.
     * @return - bitmap with reflection
     */
    public static Bitmap asReflected(Bitmap bitmap) {
        // gap size between image and reflection
        final int chunkSize = 5;
        // Height must be at least 2, because a height / 2 of 0 makes createBitmap throw. An odd
        // height drops its last row: 101 reflects 50 rows starting at row 50.
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // create Matrix for flip
        Matrix matrix = new Matrix();
        // scale in Y axe
        matrix.preScale(1, -1);

        // create flipped lower half
        Bitmap reflected = Bitmap.createBitmap(bitmap, 0, height / 2, width, height / 2, matrix, false);

        // create result bitmap with room for the reflection
        Bitmap withReflectionBitmap = Bitmap.createBitmap(width, (height + height / 2), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(withReflectionBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);

        // draw 5 pixel gap under original image
        Paint paintPatch = new Paint();
        int border = height + chunkSize;
        // The gap is filled with the default Paint, which is opaque black.
        canvas.drawRect(0, height, width, border, paintPatch);
        canvas.drawBitmap(reflected, 0, border, null);

        // gradient paint
        Paint gradientPaint = new Paint();
        float fromY = bitmap.getHeight();
        float toY = withReflectionBitmap.getHeight() + chunkSize;
        LinearGradient shader = new LinearGradient(0, fromY, 0, toY, 0x40000000, 0, Shader.TileMode.CLAMP);
        gradientPaint.setShader(shader);
        // DST_IN keeps the drawn pixels scaled by the gradient's alpha. This fades the reflection
        // from 0x40 alpha below the original to fully transparent.
        gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        canvas.drawRect(0, height, width, withReflectionBitmap.getHeight() + chunkSize, gradientPaint);

        return withReflectionBitmap;
    }

    /**
     * 현재 RectF 내에 주어진 PointF 가 포함되는지를 확인 한다.
     * @param srcRect 현재 rect.
     * @param targetPoint 대상 PointF.
     * @return 포함 여부.
     */
    public static boolean hitTestDotToRectangle(RectF srcRect, PointF targetPoint) {
        boolean result = true;

        // Edges count as inside, so a point on the border hits.
        if (targetPoint.x < srcRect.left || targetPoint.x > srcRect.right || targetPoint.y < srcRect.top || targetPoint.y > srcRect.bottom) {
            result = false;
        }

        return result;
    }

    /**
     * angle 의 기울기로 distance 만큼 진행했을 때의 증가량을 반환 한다.
     * @param angle 기울기 각도 radian.
     * @param distance 거리.
     * @return 증가량.
     */
    public static float tangentScale(double angle, float distance) {
        // Equals distance * tan(angle): angle π/4 with distance 10 gives 10. Near ±π/2 the cosine
        // nears zero and the result grows without bound.
        return (distance / (float) Math.cos(angle)) * (float) Math.sin(angle);
    }

    /**
     * value 에 0.01 을 곱한 값을 반환한다.
     * @param value 대상 값.
     * @return 결과.
     */
    public static float cpt2100(int value) {
        // E.g. 150 becomes 1.5.
        return 0.01f * value;
    }

    /**
     * scale 만큼 expand 된 rect 를 반환.
     * @param source 대상 rect.
     * @param scale expand 할 scale.
     * @return 새로운 rect.
     */
    public static RectF expandScale(RectF source, float scale) {
        // Growth is split evenly on both sides so the center stays fixed. Width 100 at scale 2
        // gives exWidth 50 and width 200. A scale below 1 shrinks the rect.
        float exWidth = ((source.width() * scale) - source.width()) / 2;
        float exHeight = ((source.height() * scale) - source.height()) / 2;
        return new RectF(source.left - exWidth, source.top - exHeight, source.right + exWidth, source.bottom + exHeight);
    }

    /**
     * focusToOrigin 지점이 animateFinalOrigin 에 오도록 srcRect 를 zoomToSize 배율로 변환한 rect 를 반환한다.
     * @param srcRect 원본 rect.
     * @param focusToOrigin srcRect 안의 focus 지점.
     * @param animateFinalOrigin focus 지점이 옮겨질 위치.
     * @param zoomToSize 적용할 배율.
     * @return 변환된 rect.
     */
    public static RectF zoomedRect(RectF srcRect, PointF focusToOrigin, PointF animateFinalOrigin, float zoomToSize) {
        RectF result = null;

        float originWidth = srcRect.right - srcRect.left;
        float originHeight = srcRect.bottom - srcRect.top;

        // focus 된 PointF 를 [0.0 ~ 1.00] 으로 normalization.
        float normalizedFocusX = (focusToOrigin.x - srcRect.left) / originWidth;
        float normalizedFocusY = (focusToOrigin.y - srcRect.top) / originHeight;

        float updatedWidth = originWidth * zoomToSize;
        float updatedHeight = originHeight * zoomToSize;

        // Example: src (0,0,100,100), focus (25,50), zoom 2 and target (100,100) give
        // (50,0,250,200). A zero-size source gives NaN.
        float updatedLeft = animateFinalOrigin.x - (normalizedFocusX * updatedWidth);
        float updatedTop = animateFinalOrigin.y - (normalizedFocusY * updatedHeight);

        result = new RectF(updatedLeft, updatedTop, updatedLeft + updatedWidth, updatedTop + updatedHeight);

        return result;
    }

    /**
     * RectF 를 zoom 한다.
     * @param sourceRect 대상 rect.
     * @param ratio 사이즈
     */
    public static void scale(RectF sourceRect, float ratio) {
        // Scales about the origin, not the center, and modifies the given rect in place.
        sourceRect.left = sourceRect.left * ratio;
        sourceRect.top = sourceRect.top * ratio;
        sourceRect.right = sourceRect.right * ratio;
        sourceRect.bottom = sourceRect.bottom * ratio;
    }

    public static int getRed(int color) {
        // Packed ARGB puts alpha in bits 24-31, red in 16-23, green in 8-15 and blue in 0-7.
        // Masking after the shift drops sign bits, so 0xFF336699 gives red 0x33 and alpha 0xFF.
        return (color >> 16) & 0xFF;
    }

    public static int getGreen(int color) {
        return (color >> 8) & 0xFF;
    }

    public static int getBlue(int color) {
        return (color) & 0xFF;
    }

    public static int getAlpha(int color) {
        return (color >> 24) & 0xFF;
    }

    public static int getColor32(int alpha, int r, int g, int b) {
        // Components must be 0..255; larger values spill into the neighboring channel.
        return (alpha << 24) | (r << 16) | (g << 8) | b;
    }

    public static int getColor24(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    public static int applyAlpha(int color, int alpha) {
        // Replaces any existing alpha rather than blending with it.
        return (color & 0xFFFFFF) | (alpha << 24);
    }

    public static Rect expand(Rect originalRect, int scale) {
        // Each side moves by scale, so width and height grow by 2 * scale.
        return new Rect(originalRect.left - scale, originalRect.top - scale, originalRect.right + scale, originalRect.bottom + scale);
    }

    public static RectF expand(RectF originalRect, float scale) {
        return new RectF(originalRect.left - scale, originalRect.top - scale, originalRect.right + scale, originalRect.bottom + scale);
    }

    public static PointF align(RectF object, float containWidth, float containHeight) {
        PointF result = new PointF();
        // Returns the new top-left. A rect that fits is centered: width 50 in 100 gives x 25. A
        // larger rect is clamped so no gap shows. A left edge past 0 snaps to 0, a right edge
        // inside snaps to containWidth, and otherwise the rect stays where it is.
        if (object.width() <= containWidth) {
            result.x = (containWidth / 2) - (object.width() / 2);
        } else {
            if (object.left > 0) {
                result.x = 0;
            } else if (object.left + object.width() < containWidth) {
                result.x = containWidth - object.width();
            } else {
                result.x = object.left;
            }
        }

        if (object.height() <= containHeight) {
            result.y = (containHeight / 2) - (object.height() / 2);
        } else {
            if (object.top > 0) {
                result.y = 0;
            } else if (object.top + object.height() < containHeight) {
                result.y = containHeight - object.height();
            } else {
                result.y = object.top;
            }
        }

        return result;
    }

    public static PointF align(RectF object, RectF parentRect) {
        PointF result = new PointF();
        // Same rules as above, measured against parentRect's edges instead of 0 and the container
        // size.
        if (object.width() <= parentRect.width()) {
            result.x = parentRect.centerX() - object.width() / 2;
        } else {
            if (object.left > parentRect.left) {
                result.x = parentRect.left;
            } else if (object.right < parentRect.right) {
                result.x = parentRect.right - object.width();
            } else {
                result.x = object.left;
            }
        }

        if (object.height() <= parentRect.height()) {
            result.y = parentRect.centerY() - object.height() / 2;
        } else {
            if (object.top > parentRect.top) {
                result.y = parentRect.top;
            } else if (object.bottom < parentRect.bottom) {
                result.y = parentRect.bottom - object.height();
            } else {
                result.y = object.top;
            }
        }

        return result;
    }

    public static int getTextWidths(Paint paint, String text, float[] widths) {
        return getTextWidths(paint, text, 0, text.length(), widths);
    }

    public static int getTextWidths(Paint paint, String text, int start, int end, float[] widths) {
        final int len = end - start;
        float[] w = new float[1];
        // Each character is measured alone, so spacing between pairs is ignored and the sum can
        // differ from measuring the whole string. widths, when not null, needs room for end -
        // start entries.
        for (int i = start; i < end; i++) {
            paint.getTextWidths(text, i, i + 1, w);
            if (widths != null) {
                widths[i - start] = w[0];
            }
        }
        return len;
    }

    /**
     * 한 path 에 대해, 길이를 균등하게 나눈 pointCount 개의 좌표와 tangent 를 추출 한다.
     * @param path 대상 path.
     * @param pointCount 자리수.
     * @param retrunPoint 좌표 Point. null 이면 추출하지 않는다.
     * @param tangentsPoint 좌표 tangnet Point. null 이면 추출하지 않는다.
     */
    public static void getPoints(Path path, int pointCount, List<PointF> retrunPoint, List<PointF> tangentsPoint) {
        PathMeasure pathMeasure = new PathMeasure(path, false);
        final float pathLength = pathMeasure.getLength();

        // Spacing includes both ends, so pointCount must be at least 2. Length 100 with 5 points
        // samples at 0, 25, 50, 75 and 100.
        float dimen = pathLength / (pointCount - 1);
        float coordinate[] = null;
        // A null array makes getPosTan skip that output, so a null list is never touched.
        if (retrunPoint != null) {
            coordinate = new float[2];
        }
        float tans[] = null;
        if (tangentsPoint != null) {
            tans = new float[2];
        }

        for (int i = 0; i < pointCount; i++) {
            pathMeasure.getPosTan(dimen * i, coordinate, tans);

            if (coordinate != null) {
                retrunPoint.add(new PointF(coordinate[0], coordinate[1]));
            }
            if (tans != null) {
                tangentsPoint.add(new PointF(tans[0], tans[1]));
            }
        }
    }

    public static double toRadian(double angle) {
        return angle * Math.PI / 180;
    }

    public static double toDegree(double radian) {
        return radian * 180 / Math.PI;
    }

    /**
     * 두 rect 의 대각선 길이 비율을 반환 한다.
     * @param fitRect 기준 rect.
     * @param increased 증가된 rect.
     * @return 증가 정도 비율.
     */
    public static float zoomIncreased(RectF fitRect, RectF increased) {
        float result = 0;

        float distanceOrigin = DrawUtil.distance(fitRect.left, fitRect.top, fitRect.right, fitRect.bottom);
        float distanceIncreased = DrawUtil.distance(increased.left, increased.top, increased.right, increased.bottom);

        // This is the ratio of the diagonals, so 100x100 grown to 200x200 gives 2. A zero-size
        // fitRect gives Infinity or NaN.
        result = distanceIncreased / distanceOrigin;

        return result;
    }

    public static RectF calcurateRectForOutboundsTransform(RectF sourceRect, PointF fromBounds, PointF toBounds) {
        // Maps coordinates from a fromBounds-sized space to toBounds. From 100x200 to 50x400, left
        // 10 becomes 5 and top 20 becomes 40.
        float left = sourceRect.left * toBounds.x / fromBounds.x;
        float top = sourceRect.top * toBounds.y / fromBounds.y;
        float right = sourceRect.right * toBounds.x / fromBounds.x;
        float bottom = sourceRect.bottom * toBounds.y / fromBounds.y;

        return new RectF(left, top, right, bottom);
    }

    public static PointF center(float left, float top, float right, float bottom) {
        float x = left + ((right - left) / 2.0f);
        float y = top + ((bottom - top) / 2.0f);
        return new PointF(x, y);
    }
}
