/*
 * Rectangle annotation drawn from its unit-scale area, with the canvas scaled so that border width
 * and area grow together. In edupdf documents it is hidden while it acts as a quiz toggle word
 * block. It also carries quiz drop-box and drag-and-drop settings, and addDragComplete counts the
 * stickers it accepts against a capacity, recording their reference numbers.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;
import udk.android.util.DrawUtil;

/**
 * 도형주석(사각형).
 *
 */
public class SquareAnnotation extends ClosedFigureAnnotation {

    /**
     * 도형주석(사각형) 유형명.
     */
    public static final String TYPE = "Square";

    /**
     * 퀴즈유형. [드랍박스]
     */
    private boolean quizDropbox;

    /**
     * 퀴즈 드랍박스 최대 포용 가능한 이동 대상개수.
     */
    private int quizDropboxCapacity;

    /**
     * 퀴즈용 회전각도.
     */
    private int quizDropboxRotate;

    /**
     * 마스크 비율 유지 옵션
     */
    private String quizDropboxFitType;

    /**
     * 퀴즈용 애니메이션.
     */
    private int quizDragndropAnimationRef;

    /**
     * 퀴즈용 드래그앤드랍 최대 개수. 0 이면 제한 없음.
     */
    private int quizDragndropCapacity;

    /**
     * Reference numbers of stickers accepted so far; it is created on the first limited-capacity
     * call and never cleared here.
     */
    private List<Integer> dragRefs;

    /**
     * 마스크 정렬
     */
    private String quizDropboxAlign;

    public SquareAnnotation(
            final PDF pdf,
            final int page,
            final double[] pgPts
    ) {
        super(pdf, page, pgPts);
    }

    @Override
    public void draw(final Canvas canvas, final float scale) {

        if(getPdf().isEdupdf() && isQuizToggleLayerWordBlock()) {
            return;
        }

        // The unit-scale area plus canvas.scale(scale) keeps the border width in page units; a
        // null area draws nothing.
        RectF area = area(1);
        if (area == null) {
            return;
        }

        canvas.save();
        canvas.scale(scale, scale);

        if (isHasInnerArgb()) {
            // The fill is shrunk by the full border width and the stroke by half of it; because a
            // stroke spreads half its width on each side of its line, it then stays inside the
            // area.
            canvas.drawRect(DrawUtil.expand(area, 0 - getBorderWidth()), getFillPaint());
        }
        canvas.drawRect(DrawUtil.expand(area, 0 - getBorderWidth() / 2f), getStrokePaint());

        canvas.restore();
    }

    @Override
    public String getDisplayedTypeName() {
        return Message.RECTANGLE;
    }

    @Override
    public String getTypeName() {
        return TYPE;
    }

    /**
     * Corners run top-left, top-right, bottom-right, bottom-left, and top-left is repeated to
     * close the outline.
     */
    @Override
    public List<PointF> getPathPoints(final float scale) {
        RectF area = area(scale);

        List<PointF> points = new ArrayList<>();
        points.add(new PointF(area.left, area.top));
        points.add(new PointF(area.right, area.top));
        points.add(new PointF(area.right, area.bottom));
        points.add(new PointF(area.left, area.bottom));
        points.add(new PointF(area.left, area.top));

        return points;
    }

    @Override
    public boolean isUseTopLayer() {
        // Shapes on a quiz toggle layer are not drawn on the top layer.
        return !isQuizToggleLayer();
    }

    public boolean isQuizDropbox() {
        return quizDropbox;
    }

    public void setQuizDropbox(boolean quizDropbox) {
        this.quizDropbox = quizDropbox;
    }

    public int getQuizDropboxCapacity() {
        return quizDropboxCapacity;
    }

    public void setQuizDropboxCapacity(int quizDropboxCapacity) {
        this.quizDropboxCapacity = quizDropboxCapacity;
    }

    public int getQuizDropboxRotate() {
        return quizDropboxRotate;
    }

    public void setQuizDropboxRotate(int quizDropboxRotate) {
        this.quizDropboxRotate = quizDropboxRotate;
    }

    public String getQuizDropboxFitType() {
        return quizDropboxFitType;
    }

    public void setQuizDropboxFitType(String quizDropboxFitType) {
        this.quizDropboxFitType = quizDropboxFitType;
    }

    public String getQuizDropboxAlign() {
        return quizDropboxAlign;
    }

    public void setQuizDropboxAlign(String quizDropboxAlign) {
        this.quizDropboxAlign = quizDropboxAlign;
    }

    public int getQuizDragndropAnimationRef() {
        return quizDragndropAnimationRef;
    }

    public void setQuizDragndropAnimationRef(int quizDragndropAnimationRef) {
        this.quizDragndropAnimationRef = quizDragndropAnimationRef;
    }

    public int getQuizDragndropCapacity() {
        return quizDragndropCapacity;
    }

    public void setQuizDragndropCapacity(int quizDragndropCapacity) {
        this.quizDragndropCapacity = quizDragndropCapacity;
    }

    /**
     * Capacity 0 accepts everything without recording it; otherwise stickers are accepted while
     * fewer than the capacity are recorded. With capacity 2, the first two calls return true and
     * the third returns false.
     */
    public boolean addDragComplete(StickerAnnotation sticker) {
        // 드랍박스의 드래그 완료 여부 판단 드랍박스만 가지는 capacity/1 일경우 사용자 설정 capacity/0 일경우 unlimited

        if (quizDragndropCapacity == 0) {
            return true;
        }
        if (dragRefs == null) {
            dragRefs = new ArrayList<>();
        }

        if (dragRefs.size() < quizDragndropCapacity) {
            int refno = sticker.getRefNo();
            dragRefs.add(refno);
            return true;
        } else {
            return false;
        }
    }

}
