/*
 * Dashed rectangle that the user drags out to select an area, with everything outside it dimmed.
 * The rectangle is kept in page units, divided by scale on input, and newDrawStart must precede
 * newDrawUpdate and newDrawEnd because it creates the rectangle. area() prefers the superclass
 * page points when they exist and then applies the size and position adjustments.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.util.DrawUtil;

public class SquareAreaSelectionAnnotation extends AreaSelectionAnnotation {

    private Paint strokePaint;
    /**
     * Page-unit rectangle built by the drag; its edges may be inverted until newDrawEnd.
     */
    private RectF selectionRect;

    public SquareAreaSelectionAnnotation(PDF pdf, int pgno, double[] pgPts) {
        super(pdf, pgno, pgPts);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(LibConfiguration.COLOR32_AREASELECTION_DRAWING_STROKE);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Dashes 10 pixels on and 5 off at a 2-pixel width, which are not scaled with the page.
        strokePaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        strokePaint.setStrokeWidth(2);

    }

    /**
     * Returns null when there are neither page points nor a drawn rectangle.
     */
    @Override
    public RectF area(float scale) {

        RectF area;
        if(getPgPts() != null) {
            area = super.area(scale);
        } else if(selectionRect != null) {
            area = new RectF(selectionRect);
            DrawUtil.scale(area, scale);
        } else {
            area = null;
        }

        if(area != null) {
            area.right = area.left + area.width() * getScaleXAdj();
            area.bottom = area.top + area.height() * getScaleYAdj();
            area.offset(getPositionXAdj() * scale / 1f, getPositionYAdj() * scale / 1f);
        }

        return area;
    }

    @Override
    public void draw(Canvas canvas, float scale) {
        RectF area = area(scale);
        canvas.save();
        // XOR with the current clip removes the selection from it, so drawColor dims only the
        // outside; restoring before drawRect keeps the border from being clipped away.
        canvas.clipRect(area, Region.Op.XOR);
        canvas.drawColor(LibConfiguration.COLOR32_AREASELECTION_DRAWING_OUT_FILL);
        canvas.restore();
        canvas.drawRect(area, strokePaint);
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
    public boolean isBorderStyleUsable() {
        return true;
    }

    @Override
    public boolean isDelegatedDraw() {
        return false;
    }

    /**
     * Example: x 300 at scale 1.5 is stored as 200.
     */
    public void newDrawStart(float x, float y, float scale) {
        x = x / scale;
        y = y / scale;
        selectionRect = new RectF(x, y, x, y);
    }

    public void newDrawUpdate(float x, float y, float scale) {
        selectionRect.right = x / scale;
        selectionRect.bottom = y / scale;
    }

    /**
     * Swaps edges after a leftward or upward drag, and turns a tap (both sides under 1) into a
     * 50-by-50 page-unit square.
     */
    public void newDrawEnd(float x, float y, float scale) {

        if(selectionRect.right < selectionRect.left) {
            float t = selectionRect.right;
            selectionRect.right = selectionRect.left;
            selectionRect.left = t;
        }
        if(selectionRect.bottom < selectionRect.top) {
            float t = selectionRect.bottom;
            selectionRect.bottom = selectionRect.top;
            selectionRect.top = t;
        }

        if(selectionRect.width() < 1 && selectionRect.height() < 1) {
            selectionRect.right = selectionRect.left + 50;
            selectionRect.bottom = selectionRect.top + 50;
        }

    }

    @Override
    public boolean isPositionAdjustable() {
        return true;
    }

    @Override
    public boolean isScaleAdjustable() {
        return true;
    }


}
