/*
 * Animates a page curl for single-page viewing by drawing, on each drawEffect call, a folded
 * corner of the current page and the page revealed beneath it. While the user drags, event is null
 * and the fold follows the interaction state's touch point. Once confirmStartActivated,
 * startFoldingNext or startFoldingPrev creates a PageCurlingEvent, each frame moves event.touch a
 * step toward a destination off the page, and finishFolding runs when the point arrives.
 * drawFolding turns a touch point into a fold line, sorts it into one of five geometric cases and
 * builds clip paths for the back page, a mirrored copy of the front page on the flap and gradient
 * bands along the fold. Gestures are prohibited from the moment an event is created until
 * finishFolding permits them again, and the listener hears about start, end and page loading.
 */
package udk.android.reader.view.pdf.pagecurl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.view.pdf.InteractionState;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.RenderDataSet;
import udk.android.reader.view.pdf.RenderedPDF;
import udk.android.reader.view.pdf.RenderedSurface;
import udk.android.reader.view.pdf.Renderer;
import udk.android.util.DrawUtil;

/**
 * 单页模式的翻页效果
 */
public class SinglePageCurlingProcessor implements PageCurlingProcessor {
    /**
     * Fixed at construction; confirmStartActivated uses it to check that a page exists in that
     * direction, and drag-mode drawing maps it to fold type 1 or 2.
     */
    private boolean forward;    // 翻页方向（true：下一页，false：上一页）
    /**
     * Changed only through activate(boolean); a change from false to true is what sends the
     * started notification.
     */
    private boolean activated;
    /**
     * Added to every drag-mode touch point in drawEffect, and added once to the confirmed touch
     * before confirmStartActivated clears it; finishFolding clears it too.
     */
    private PointF touchOffset;

    private PDFView pdfView;
    private PDF pdf;
    private RenderedPDF renderedPdf;
    private RenderedSurface surface;
    private InteractionState interactionState;

    /**
     * Null while the fold tracks a live drag and set while an animation runs; startFoldingNext and
     * startFoldingPrev assign it from their own threads, while drawEffect reads and advances it.
     * Type 1 is a next-page fold, type 2 a previous-page fold; step 1 lifts the corner, step 2
     * eases toward the destination.
     */
    private PageCurlingEvent event;
    /**
     * Single optional listener; each fire method checks it for null, so notifications are dropped
     * when none is set.
     */
    private PageCurlingListener listener;

    /**
     * backgroundPaint's alpha is rewritten in drawFolding whenever fading is on, so the last value
     * carries over to later frames.
     */
    private Paint backgroundPaint;
    private Paint borderPaint;
    private Paint gradientPaint;
    private Paint reflectionPaint;

    /**
     * Paints come from the shared PageCurlingPaintService; the document, rendered page, surface
     * and interaction state are read from the view once here and reused for every frame.
     */
    public SinglePageCurlingProcessor(PDFView pdfView, boolean forward) {
        PageCurlingPaintService paintService = PageCurlingPaintService.getInstance();
        this.backgroundPaint = paintService.getPaintForBackground();
        this.borderPaint = paintService.getPaintForBackgroundBorder();
        this.gradientPaint = paintService.getPaintForGradiant();
        // A null paint makes drawBitmap use default settings for the mirrored front page on the
        // flap.
        this.reflectionPaint = null;

        this.pdfView = pdfView;
        this.pdf = pdfView.getPDF();
        this.renderedPdf = pdfView.getRenderedPDF();
        this.surface = pdfView.getRenderedSurface();
        this.interactionState = pdfView.getInteractionState();
        this.forward = forward;
    }

    /**
     * Stores an offset for later touch points and activates the effect; if already active, no
     * second started notification is sent.
     */
    @Override
    public void activate(PointF touchOffset) {
        this.touchOffset = touchOffset;

        this.activate(true);
    }

    /**
     * Returns without changes when there is no page in the chosen direction, leaving the processor
     * in drag mode.
     */
    @Override
    public void confirmStartActivated(PointF touch) {
        if (this.forward && !this.pdf.hasNextPage()) return;
        if (!this.forward && !this.pdf.hasPrevPage()) return;

        this.event = new PageCurlingEvent();
        this.event.type = this.forward ? 1 : 2;
        // The event starts at step 2, skipping the lift phase, so the animation eases straight
        // from the release point toward its destination.
        this.event.step = 2;
        this.event.touch = touch;

        // The offset is added to the passed-in point, which event.touch already refers to, and
        // then cleared so it is applied only once.
        if (this.touchOffset != null) {
            touch.x += this.touchOffset.x;
            touch.y += this.touchOffset.y;
            this.touchOffset = null;
        }

        this.activate(true);

        // 页翻过程中，禁用手势操作
        this.pdfView.getInteractionService().prohibit(this);
    }

    /**
     * Double-page viewing ends any fold at once; finishFolding still sends the ended notification,
     * with event possibly null, and permits gestures again.
     */
    @Override
    public void drawEffect(Canvas canvas, Renderer viewRenderer) {
        if (this.pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING()) {
            this.finishFolding();
            return;
        }

        if (this.event != null) {

            // t is the height 80% of the way down the page. xFrag and yFrag are the per-frame
            // step-1 moves: yFrag is negative, so each step raises the point, and xFrag's sign is
            // set below from reading direction and fold type.
            float t = this.renderedPdf.top() + (this.renderedPdf.height() * 0.8f);
            float xFrag = this.renderedPdf.width()*LibConfiguration.PAGE_FOLDING_SP_STEP1_EASING*LibConfiguration.PAGE_FOLDING_STEP1_EASING_BOOST;
            float yFrag = (this.renderedPdf.bottom()-t)*LibConfiguration.PAGE_FOLDING_SP_STEP1_EASING*LibConfiguration.PAGE_FOLDING_STEP1_EASING_BOOST*-1;

            float destX;
            float destY;
            float refX;
            if (!this.pdf.isBookReadDirectionR2L()) {  // left 2 right
                refX = this.renderedPdf.left();
                // Left-to-right, type 2 (previous page) moves right and settles one pixel inside
                // the bottom-right corner, laying the incoming page over the current one.
                if (this.event.type != 1) {
                    xFrag *= 1;

                    destX = this.renderedPdf.right()-1;
                    destY = this.renderedPdf.bottom()-1;
                } else {
                    // Left-to-right, type 1 (next page) moves left to a point one page width
                    // beyond the left edge and one pixel below the bottom, so the flap leaves the
                    // page entirely.
                    xFrag *= -1;

                    destX = this.renderedPdf.left()-this.renderedPdf.width()-1;
                    destY = this.renderedPdf.bottom() + 1;
                }
            } else {  // right 2 left
                // Right-to-left mirrors this: the reference edge is the right edge, previous-page
                // folds settle at the bottom-left corner and next-page folds head one page width
                // past the right edge.
                refX = this.renderedPdf.right();
                if (this.event.type != 1) {
                    xFrag *= -1;

                    destX = this.renderedPdf.left() + 1;
                    destY = this.renderedPdf.bottom()-1;
                } else {
                    xFrag *= 1;

                    destX = this.renderedPdf.right()+this.renderedPdf.width()+1;
                    destY = this.renderedPdf.bottom() + 1;
                }
            }

            // xDiff and yDiff are measured before this frame's move, so distRatio and the finish
            // check below both use the position from the previous frame.
            float xDiff = destX-this.event.touch.x;
            float yDiff = destY-this.event.touch.y;

            // Step 1 continues while the point is still below t or within one pixel of refX; once
            // neither holds, the event switches to step 2 and stays there.
            if (this.event.step == 1 && (Math.abs(this.event.touch.x - refX) < 1 || this.event.touch.y > t)) {  // step1
                this.event.touch.x += xFrag;
                this.event.touch.y += yFrag;
            } else {  // step2
                this.event.step = 2;

                // Each step-2 move is proportional to the remaining gap, so the steps shrink as
                // the point nears the destination.
                this.event.touch.x += xDiff * LibConfiguration.PAGE_FOLDING_SP_STEP2_EASING;
                this.event.touch.y += yDiff * LibConfiguration.PAGE_FOLDING_SP_STEP2_EASING;
            }

            // 折角程度计算
            float distRatio = Math.abs(xDiff)/(this.renderedPdf.width()*2);
            // distRatio is the remaining horizontal gap over two page widths: with left 0 and
            // width 600, a left-to-right next-page fold heads to x −601, so a point at x 597 gives
            // |xDiff| 1198 and a ratio of about 0.998, falling toward 0 on arrival.
            this.drawFolding(canvas, viewRenderer, this.event.touch, this.event.type, distRatio);

            // 收尾
            if (Math.abs(xDiff) < 3 && Math.abs(yDiff) < 3) {
                // Finishing needs the point within 3 pixels of the destination on both axes; until
                // then each call draws another frame.
                this.finishFolding();
            }
        } else {
            // Drag mode: the fold follows the interaction state's x1/y1 point plus any offset,
            // which is not consumed here and so applies to every frame.
            PointF touch = new PointF(this.interactionState.x1, this.interactionState.y1);
            if (this.touchOffset != null) {
                touch.x += this.touchOffset.x;
                touch.y += this.touchOffset.y;
            }

            // In left-to-right reading the point is kept strictly left of the right edge, so it
            // never coincides with corner br, whose distance drawFolding divides by.
            if (!this.pdf.isBookReadDirectionR2L() && touch.x >= this.renderedPdf.right()) touch.x = this.renderedPdf.right() - 1;

            float distX;
            if (!this.pdf.isBookReadDirectionR2L()) {
                // distX is measured from a line one page width beyond the page: with left 0 and
                // width 600, a touch at x 300 gives distX 900 and distRatio 0.75.
                distX = touch.x-(this.renderedPdf.left()-this.renderedPdf.width());
            } else {
                distX = (this.renderedPdf.right()+this.renderedPdf.width())-touch.x;
            }

            float distRatio = distX/(this.renderedPdf.width()*2);
            this.drawFolding(canvas, viewRenderer, touch, this.forward ? 1 : 2, distRatio);
        }
    }

    /**
     * 开始动态翻往下一页
     */
    @Override
    public void startFoldingNext() {
        // The work runs on a new thread, so the caller returns at once while the target page is
        // prepared; nothing happens unless the current page number is below getPageCount().
        new Thread() {
            public final void run() {
                if (pdf.getPage() < pdf.getPageCount()) {
                    // The animation starts 3 pixels inside the bottom corner on the side the page
                    // turns from: the right edge in left-to-right reading, the left edge
                    // otherwise.
                    PointF touch = new PointF(!pdf.isBookReadDirectionR2L() ? (renderedPdf.right()-3) : (renderedPdf.left()+3), renderedPdf.getY()+renderedPdf.height()-3);

                    // The event is assigned with step 1 and gestures are prohibited before the
                    // page load; activation waits until the load returns.
                    SinglePageCurlingProcessor.this.event = new PageCurlingEvent();
                    SinglePageCurlingProcessor.this.event.type = 1;
                    SinglePageCurlingProcessor.this.event.step = 1;
                    SinglePageCurlingProcessor.this.event.touch = touch;

                    // 页翻过程中，禁用手势操作
                    SinglePageCurlingProcessor.this.pdfView.getInteractionService().prohibit(SinglePageCurlingProcessor.this);

                    fireNeedLoadingStart();
                    int currentPage = pdf.getPage();
                    int targetPage = currentPage+1;
                    // In double-page viewing the target skips two pages when that page is valid,
                    // matching the back page drawFolding picks.
                    if (SinglePageCurlingProcessor.this.pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && SinglePageCurlingProcessor.this.pdf.isValidPage(SinglePageCurlingProcessor.this
                            .pdf.getPage()+2)) {
                        targetPage = currentPage + 2;
                    }
                    // The target page is prepared between the two loading notifications; the flag
                    // below then records that its render data is ready.
                    renderedPdf.getBasicSyncAndDisposeTilesIf(targetPage);
                    fireNeedLoadingEnd();
                    SinglePageCurlingProcessor.this.event.newPageRenderDataPrepared = true;

                    SinglePageCurlingProcessor.this.activate(true);
                }
            }
        }.start();
    }

    /**
     * 开始动态翻往上一页
     */
    @Override
    public void startFoldingPrev() {
        // Counterpart of startFoldingNext for the previous page, guarded by hasPrevPage; the start
        // point lies one page width outside the page, 3 pixels in, so the incoming page begins
        // fully off the page.
        new Thread() {
            public final void run() {
                if (pdf.hasPrevPage()) {
                    PointF touch = new PointF(!pdf.isBookReadDirectionR2L() ? (renderedPdf.getX()-renderedPdf.width()+3) : (renderedPdf.right()+renderedPdf.width()-3), renderedPdf.getY()+renderedPdf.height()-3);

                    SinglePageCurlingProcessor.this.event = new PageCurlingEvent();
                    SinglePageCurlingProcessor.this.event.type = 2;
                    SinglePageCurlingProcessor.this.event.step = 1;
                    SinglePageCurlingProcessor.this.event.touch = touch;

                    // 页翻过程中，禁用手势操作
                    SinglePageCurlingProcessor.this.pdfView.getInteractionService().prohibit(SinglePageCurlingProcessor.this);

                    fireNeedLoadingStart();
                    int currentPage = pdf.getPage();
                    int targetPage = currentPage -1;
                    if (SinglePageCurlingProcessor.this.pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && SinglePageCurlingProcessor.this.pdf.isValidPage
                            (SinglePageCurlingProcessor.this.pdf.getPage()-2)) {
                        targetPage = currentPage - 2;
                    }
                    renderedPdf.getBasicSyncAndDisposeTilesIf(targetPage);
                    fireNeedLoadingEnd();

                    SinglePageCurlingProcessor.this.activate(true);
                }
            }
        }.start();
    }

    // ----

    /**
     * 按触点绘制折角效果（type：1 下一页，2 上一页）
     */
    private void drawFolding(Canvas canvas, Renderer viewRenderer, PointF touch, int type, float distRatio) {
        // Left-to-right reading folds corner br toward the touch. Here ff1 is the flap, ff2 the
        // area where the back page shows, and front the corner region cut off by the fold line; t1
        // and t2 are the fold line's ends, used to orient the reflection and gradient.
        if (!this.pdf.isBookReadDirectionR2L()) {
            RectF r = this.renderedPdf.getBounds();

            // 计算折叠面的坐标
            PointF tl = new PointF(r.left, r.top);
            PointF tr = new PointF(r.right, r.top);
            PointF bl = new PointF(r.left, r.bottom);
            PointF br = new PointF(r.right, r.bottom);

            PointF whFix = touch; // 如果屏幕触点超过页面，那么也应该以对应大小的一个触点在屏幕中绘制折角面

            // mp is the midpoint of touch and br. With touch (300, 800) and br (600, 1000), mp is
            // (450, 900), its distance to br about 180.3, asin(100 / 180.3) ≈ 0.588 and whetaGZ ≈
            // 0.983 radians.
            PointF mp = DrawUtil.interpolate(touch, br, 0.5f);
            double whetaGZ = (Math.PI/2)-Math.asin((br.y-mp.y)/DrawUtil.distance(br, mp));
            // This branch passes RADIAN_FOR_360DEGREE minus whetaGZ to crossPoint, while the
            // right-to-left branch passes whetaGZ itself.
            double wwhetaGZ = DrawUtil.RADIAN_FOR_360DEGREE-whetaGZ;

            // crossPoint pairs each page edge (left, right, top, bottom) with mp and the angle;
            // the case tests below check whether each result lies within its edge's span.
            PointF bll = DrawUtil.crossPoint(tl, bl, mp, wwhetaGZ);
            PointF brr = DrawUtil.crossPoint(tr, br, mp, wwhetaGZ);
            PointF trr = DrawUtil.crossPoint(tl, tr, mp, wwhetaGZ);
            PointF blbl = DrawUtil.crossPoint(bl, br, mp, wwhetaGZ);

            // t1：渐变的起点（折线一端），t2：折线另一端
            PointF t1, t2;
            // Paths left null, for example when type is neither 1 nor 2, make the drawing block
            // below skip the frame.
            Path front = null, ff1 = null, ff2 = null;
            // The fold line meets the left edge within the page and the touch is above the bottom,
            // so the fold runs from corner bl to brr on the right edge.
            if ((bll.y >= tl.y && bll.y <= bl.y) && touch.y < bl.y) { // 底部翻折状态
                t1 = bl;
                t2 = brr;

                whFix = DrawUtil.pointToLine(bl, brr, br);
                // whFix is br reflected through pointToLine's result f, as 2·f − br, and marks the
                // folded corner; with f (500, 950) it is (400, 900).
                whFix = new PointF(whFix.x-(br.x-whFix.x), whFix.y-(br.y-whFix.y));
                // The flap is the triangle whFix–brr–bl; front is the corner triangle br–brr–bl
                // bared by the fold.
                ff1 = new Path();
                ff1.moveTo(whFix.x, whFix.y);
                ff1.lineTo(brr.x, brr.y);
                ff1.lineTo(bl.x, bl.y);
                ff1.lineTo(whFix.x, whFix.y);
                front = new Path();
                front.moveTo(br.x, br.y);
                front.lineTo(brr.x, brr.y);
                front.lineTo(bl.x, bl.y);
                front.lineTo(br.x, br.y);

                // A next-page fold shows the next page in the bared corner; a previous-page fold
                // shows the previous page over the rest of the page, tl–tr–brr–bl.
                if (type == 1) {
                    ff2 = front;
                } else if (type == 2) {
                    ff2 = new Path();
                    ff2.moveTo(tl.x, tl.y);
                    ff2.lineTo(tr.x, tr.y);
                    ff2.lineTo(brr.x, brr.y);
                    ff2.lineTo(bl.x, bl.y);
                    ff2.lineTo(tl.x, tl.y);
                }
            } else if (bll.y >= tl.y && bll.y <= bl.y) { // 触点位于页面底部以下
                // Touch at or below the bottom: mirror is tr reflected through pointToLine's
                // result, and cross is where tl–brr meets the bottom edge line, so the flap is
                // rebuilt around the top-left corner.
                PointF mirror = DrawUtil.pointToLine(tl, brr, tr);
                mirror = new PointF(mirror.x-(tr.x-mirror.x), mirror.y+(mirror.y-tr.y));
                PointF cross = DrawUtil.crossPoint(tl, brr, bl, br);
                // whFix is pointToLine's result for mirror against brr and cross; the fold runs
                // from cross to tl.
                whFix = DrawUtil.pointToLine(mirror, brr, cross);

                t1 = cross;
                t2 = tl;

                ff1 = new Path();
                ff1.moveTo(whFix.x, whFix.y);
                ff1.lineTo(cross.x, cross.y);
                ff1.lineTo(tl.x, tl.y);
                ff1.lineTo(mirror.x, mirror.y);
                ff1.lineTo(whFix.x, whFix.y);
                front = new Path();
                front.moveTo(br.x, br.y);
                front.lineTo(tr.x, tr.y);
                front.lineTo(tl.x, tl.y);
                front.lineTo(cross.x, cross.y);
                front.lineTo(br.x, br.y);

                if (type == 1) {
                    ff2 = front;
                } else if (type == 2) {
                    ff2 = new Path();
                    ff2.moveTo(tl.x, tl.y);
                    ff2.lineTo(bl.x, bl.y);
                    ff2.lineTo(cross.x, cross.y);
                    ff2.lineTo(tl.x, tl.y);
                }
            } else if ((brr.y >= tr.y && brr.y <= br.y) && (blbl.x >= bl.x && blbl.x <= br.x)) { // 侧边翻折状态
                t1 = blbl;
                t2 = brr;

                ff1 = new Path();
                ff1.moveTo(touch.x, touch.y);
                ff1.lineTo(brr.x, brr.y);
                ff1.lineTo(blbl.x, blbl.y);
                ff1.lineTo(touch.x, touch.y);
                front = new Path();
                front.moveTo(br.x, br.y);
                front.lineTo(brr.x, brr.y);
                front.lineTo(blbl.x, blbl.y);
                front.lineTo(br.x, br.y);

                if (type == 1) {
                    ff2 = front;
                } else if (type == 2) {
                    ff2 = new Path();
                    ff2.moveTo(tl.x, tl.y);
                    ff2.lineTo(tr.x, tr.y);
                    ff2.lineTo(brr.x, brr.y);
                    ff2.lineTo(blbl.x, blbl.y);
                    ff2.lineTo(bl.x, bl.y);
                    ff2.lineTo(tl.x, tl.y);
                }
            } else if (brr.y < tr.y && (blbl.x >= bl.x && blbl.x <= br.x)) { // 顶部通过
                t1 = blbl;
                t2 = trr;

                mp = DrawUtil.pointToLine(touch, brr, trr);
                ff1 = new Path();
                ff1.moveTo(touch.x, touch.y);
                ff1.lineTo(blbl.x, blbl.y);
                ff1.lineTo(trr.x, trr.y);
                ff1.lineTo(mp.x, mp.y);
                ff1.lineTo(touch.x, touch.y);
                front = new Path();
                front.moveTo(br.x, br.y);
                front.lineTo(tr.x, tr.y);
                front.lineTo(trr.x, trr.y);
                front.lineTo(blbl.x, blbl.y);
                front.lineTo(br.x, br.y);

                if (type == 1) {
                    ff2 = front;
                } else if (type == 2) {
                    ff2 = new Path();
                    ff2.moveTo(tl.x, tl.y);
                    ff2.lineTo(trr.x, trr.y);
                    ff2.lineTo(blbl.x, blbl.y);
                    ff2.lineTo(bl.x, bl.y);
                    ff2.lineTo(tl.x, tl.y);
                }
            } else if (brr.y > br.y && (blbl.x >= bl.x && blbl.x <= br.x)) { // 底部通过
                t1 = blbl;
                t2 = trr;

                mp = DrawUtil.pointToLine(touch, brr, trr);
                ff1 = new Path();
                ff1.moveTo(touch.x, touch.y);
                ff1.lineTo(blbl.x, blbl.y);
                ff1.lineTo(trr.x, trr.y);
                ff1.lineTo(mp.x, mp.y);
                ff1.lineTo(touch.x, touch.y);
                front = new Path();
                front.moveTo(br.x, br.y);
                front.lineTo(tr.x, tr.y);
                front.lineTo(trr.x, trr.y);
                front.lineTo(blbl.x, blbl.y);
                front.lineTo(br.x, br.y);

                if (type == 1) {
                    ff2 = front;
                } else if (type == 2) {
                    ff2 = new Path();
                    ff2.moveTo(tl.x, tl.y);
                    ff2.lineTo(trr.x, trr.y);
                    ff2.lineTo(blbl.x, blbl.y);
                    ff2.lineTo(bl.x, bl.y);
                    ff2.lineTo(tl.x, tl.y);
                }
            } else {
                // Any other layout, such as blbl falling outside the bottom edge, draws nothing
                // this frame.
                return;
            }
			
			/* Clip height and width for folding sides */
            if (ff1 != null && ff2 != null && front != null) {

				/* Draw backside of folding paper */
                canvas.save();
                // Drawing happens only when all three paths exist; the back page is painted inside
                // ff2 in page-relative coordinates after the translate.
                canvas.clipPath(ff2);
                canvas.translate(this.renderedPdf.left(), this.renderedPdf.top());

				/* Draw backside of current page */
                int backPageNo = 0;
                // backPageNo is the page being revealed: one after or before the current page, or
                // two in double-page viewing when that page is valid.
                if (type == 1) {
                    if (this.pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && this.pdf.isValidPage(this.pdf.getPage()+2)) {
                        backPageNo = this.pdf.getPage()+2;
                    } else {
                        backPageNo = pdf.getPage() + 1;
                    }
                } else if (type == 2) {
                    if (this.pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && this.pdf.isValidPage(this.pdf.getPage()-2)) {
                        backPageNo = this.pdf.getPage()-2;
                    } else {
                        backPageNo = pdf.getPage() - 1;
                    }
                }
                // getBasicAsync may have no data yet; then the area is filled opaque white, and
                // the overlay stack is still drawn on top.
                RenderDataSet renderDataSet = this.renderedPdf.getBasicAsync(backPageNo, false);
                Bitmap backPageBasicImage = null;
                if (renderDataSet != null) {
                    backPageBasicImage = renderDataSet.getPartBitmap(0);
                }
                if (backPageBasicImage != null) {
                    // The bitmap, whatever its pixel size, is stretched to the page's on-screen
                    // width and height.
                    Rect src = new Rect(0, 0, backPageBasicImage.getWidth(), backPageBasicImage.getHeight());
                    RectF bf = new RectF(0, 0, this.renderedPdf.width(), this.renderedPdf.height());
                    canvas.drawBitmap(backPageBasicImage, src, bf, null);
                } else {
                    // 页面背景
                    canvas.drawARGB(255, 255, 255, 255);
                }
                viewRenderer.renderSinglePageOverlayStack(canvas, backPageNo, this.renderedPdf.getZoom(), 0, 0);

                canvas.restore();

				/* Draw a shadow at side of current page (1st page*/
                if (type == 2 && this.pdf.getPage() > 2 && this.renderedPdf.width() < this.surface.width-1) {
                    // Previous-page folds past page 2, with the page narrower than the surface,
                    // get a shadow: after rotating −90° about (getX, getY), the rect from −height
                    // to 0 by 0 to 40 becomes a 40-pixel band down the inside of the left edge.
                    canvas.save();
                    canvas.rotate(-90, this.renderedPdf.getX(), this.renderedPdf.getY());
                    canvas.translate(this.renderedPdf.getX(), this.renderedPdf.getY());

                    float pShadowW = 0-this.renderedPdf.height();
                    float pShadowH = 40;
                    canvas.drawRect(new RectF(pShadowW, 0, 0, pShadowH), this.gradientPaint);

                    canvas.restore();
                }

				/* Draw page border */
                if (LibConfiguration.RENDER_PAGEBOX) {
                    r = this.renderedPdf.getBounds();
                    canvas.drawRect(r, this.borderPaint);
                }

				/* Draw folding part and its reflection */
                if (LibConfiguration.PAGE_FOLDING_REFLECTION) {
                    // frontPageNo is the page shown mirrored on the flap: the current page for a
                    // next-page fold, the incoming previous page otherwise.
                    int frontPageNo = 0;
                    if (type == 1) {
                        frontPageNo = pdf.getPage();
                    } else if (type == 2) {
                        if (this.pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING()) {
                            frontPageNo = this.pdf.isValidPage(this.pdf.getPage()-2) ? (this.pdf.getPage()-2) : (pdf.getPage()-1);
                        } else {
                            frontPageNo = pdf.getPage()-1;
                        }
                    }
                    renderDataSet = this.renderedPdf.getBasicAsync(frontPageNo, false);
                    Bitmap pageBasicImageBmp = null;
                    if (renderDataSet != null) {
                        pageBasicImageBmp = renderDataSet.getPartBitmap(0);
                    }

                    canvas.save();
                    canvas.clipPath(ff1);
                    // The canvas moves to whFix and turns toward t1; the horizontal flip and
                    // (width, −height) shift then put the page's bottom-right corner on whFix with
                    // its bottom edge along whFix→t1.
                    float reflT1X = t1.x - whFix.x;
                    float reflT1Y = t1.y - whFix.y;
                    float rotate = (float) DrawUtil.toDegree(Math.atan2(reflT1Y, reflT1X));

                    canvas.translate(whFix.x, whFix.y);
                    canvas.rotate(rotate);
                    canvas.translate((this.renderedPdf.width()), -(this.renderedPdf.height()));
                    canvas.scale(-1, 1);

                    if (pageBasicImageBmp != null) {
                        Rect src2 = new Rect(0, 0, pageBasicImageBmp.getWidth(), pageBasicImageBmp.getHeight());
                        RectF bf2 = new RectF(0, 0, this.renderedPdf.width(), this.renderedPdf.height());
                        canvas.drawBitmap(pageBasicImageBmp, src2, bf2, this.reflectionPaint);
                    }
                    viewRenderer.renderSinglePageOverlayStack(canvas, frontPageNo, this.renderedPdf.getZoom(), 0, 0);

                    canvas.restore();

                    if (LibConfiguration.PAGE_FOLDING_FADE) {
                        // The wash over the reflection uses alpha 255 minus the reflection alpha,
                        // so it turns opaque as a next-page fold nears its destination and as a
                        // previous-page fold leaves its start.
                        this.backgroundPaint.setAlpha(255-this.calcurateDistRatioAffectedAlpha(distRatio, type, LibConfiguration.PAGE_FOLDING_REFLECTION_ALPHA));
                    }
                    // The wash is drawn even with fading off, using whatever alpha backgroundPaint
                    // last had.
                    canvas.drawPath(ff1, this.backgroundPaint);
                } else {
                    // 没有反射层时，直接用白色填充折叠面
                    canvas.save();
                    canvas.clipPath(ff1);
                    canvas.drawColor(Color.WHITE);
                    canvas.restore();
                }

				/* Draw folding paper backround */
                canvas.save();
                // Rotating about t1 and then translating by t1 leaves the origin at t1 with the x
                // axis pointing at t2, so the 40-pixel gradient band lies along the fold on the
                // bared side, reaching 20 pixels past each end.
                canvas.clipPath(front);

                float tmpT2X = t2.x - t1.x;
                float tmpT2Y = t2.y - t1.y;
                float tmpT2T1Dis = DrawUtil.distance(t1, t2);
                float rota = (float) DrawUtil.toDegree(Math.atan2(tmpT2Y, tmpT2X));

                canvas.rotate(rota, t1.x, t1.y);
                canvas.translate(t1.x, t1.y);

                float fStrokeWidth = 20;
                canvas.drawRect((0 - fStrokeWidth), 0, (tmpT2T1Dis + fStrokeWidth), 40, this.gradientPaint);
                canvas.restore();

                canvas.save();
                canvas.clipPath(ff1);
                canvas.rotate(rota, t1.x, t1.y);
                canvas.translate(t1.x, t1.y);

                // scale(1, −1) flips the same band so it extends from the fold line into the flap.
                canvas.scale(1, -1);
                canvas.drawRect((-fStrokeWidth), 0, (tmpT2T1Dis + fStrokeWidth), 40, this.gradientPaint);

                canvas.restore();

                canvas.drawPath(ff1, this.borderPaint);
            }
        } else {
            // Right-to-left reading folds corner bl instead, and the clip path roles swap: ff2 is
            // the flap and ff1 the area where the back page shows.
            RectF r = this.renderedPdf.getBounds();

            // 计算折叠面的坐标
            PointF tl = new PointF(r.left, r.top);
            PointF tr = new PointF(r.right, r.top);
            PointF bl = new PointF(r.left, r.bottom);
            PointF br = new PointF(r.right, r.bottom);

            PointF whFix = touch; // 如果屏幕触点超过页面，那么也应该以对应大小的一个触点在屏幕中绘制折角面

            // mp is the midpoint of touch and bl; the angle is passed unchanged, and the results
            // for the left, right, top and bottom edges are tll, trr, ttrr and bblbl.
            PointF mp = DrawUtil.interpolate(touch, bl, 0.5f);
            double whetaGZ = (Math.PI/2)-Math.asin((bl.y-mp.y)/DrawUtil.distance(bl, mp));
            double wwhetaGZ = whetaGZ;

            PointF tll = DrawUtil.crossPoint(tl, bl, mp, wwhetaGZ);
            PointF trr = DrawUtil.crossPoint(tr, br, mp, wwhetaGZ);
            PointF ttrr = DrawUtil.crossPoint(tl, tr, mp, wwhetaGZ);
            PointF bblbl = DrawUtil.crossPoint(bl, br, mp, wwhetaGZ);

            // t1：渐变的起点（折线一端），t2：折线另一端
            PointF t1, t2;
            Path front = null, ff1 = null, ff2 = null;
            // The fold runs from tll on the left edge to corner br while trr lies within the right
            // edge and the touch is above the bottom.
            if ((trr.y >= tr.y && trr.y <= br.y) && touch.y < bl.y) { // 底部翻折状态
                t1 = tll;
                t2 = br;

                whFix = DrawUtil.pointToLine(br, tll, bl);
                // whFix is bl reflected through pointToLine's result f, as 2·f − bl.
                whFix = new PointF(whFix.x+(whFix.x-bl.x), whFix.y+(whFix.y-bl.y));
                ff2 = new Path();
                ff2.moveTo(whFix.x, whFix.y);
                ff2.lineTo(tll.x, tll.y);
                ff2.lineTo(br.x, br.y);
                ff2.lineTo(whFix.x, whFix.y);
                front = new Path();
                front.moveTo(bl.x, bl.y);
                front.lineTo(tll.x, tll.y);
                front.lineTo(br.x, br.y);
                front.lineTo(bl.x, bl.y);

                if (type == 1) {
                    ff1 = front;
                } else if (type == 2) {
                    ff1 = new Path();
                    ff1.moveTo(tl.x, tl.y);
                    ff1.lineTo(tr.x, tr.y);
                    ff1.lineTo(br.x, br.y);
                    ff1.lineTo(tll.x, tll.y);
                    ff1.lineTo(tl.x, tl.y);
                }
            } else if (trr.y >= tr.y && trr.y <= br.y) { // 触点位于页面底部以下
                PointF mirror = DrawUtil.pointToLine(tr, tll, tl);
                // x uses 2·f − tl and y uses 2·f − tr.y; as tl and tr share a y, mirror is tl
                // reflected through f.
                mirror = new PointF(mirror.x+(mirror.x-tl.x), mirror.y+(mirror.y-tr.y));
                // cross is where tr–tll meets the bottom edge line; the fold runs from tr to
                // cross.
                PointF cross = DrawUtil.crossPoint(tr, tll, bl, br);
                whFix = DrawUtil.pointToLine(mirror, tll, cross);

                t1 = tr;
                t2 = cross;

                ff2 = new Path();
                ff2.moveTo(whFix.x, whFix.y);
                ff2.lineTo(cross.x, cross.y);
                ff2.lineTo(tr.x, tr.y);
                ff2.lineTo(mirror.x, mirror.y);
                ff2.lineTo(whFix.x, whFix.y);
                front = new Path();
                front.moveTo(bl.x, bl.y);
                front.lineTo(tl.x, tl.y);
                front.lineTo(tr.x, tr.y);
                front.lineTo(cross.x, cross.y);
                front.lineTo(bl.x, bl.y);

                if (type == 1) {
                    ff1 = front;
                } else if (type == 2) {
                    ff1 = new Path();
                    ff1.moveTo(tr.x, tr.y);
                    ff1.lineTo(br.x, br.y);
                    ff1.lineTo(cross.x, cross.y);
                    ff1.lineTo(tr.x, tr.y);
                }
            } else if ((tll.y >= tl.y && tll.y <= bl.y) && (bblbl.x >= bl.x && bblbl.x <= br.x)) { // 侧边翻折状态
                t1 = tll;
                t2 = bblbl;

                ff2 = new Path();
                ff2.moveTo(touch.x, touch.y);
                ff2.lineTo(tll.x, tll.y);
                ff2.lineTo(bblbl.x, bblbl.y);
                ff2.lineTo(touch.x, touch.y);
                front = new Path();
                front.moveTo(bl.x, bl.y);
                front.lineTo(tll.x, tll.y);
                front.lineTo(bblbl.x, bblbl.y);
                front.lineTo(bl.x, bl.y);

                if (type == 1) {
                    ff1 = front;
                } else if (type == 2) {
                    ff1 = new Path();
                    ff1.moveTo(tl.x, tl.y);
                    ff1.lineTo(tr.x, tr.y);
                    ff1.lineTo(br.x, br.y);
                    ff1.lineTo(bblbl.x, bblbl.y);
                    ff1.lineTo(tll.x, tll.y);
                    ff1.lineTo(tl.x, tl.y);
                }
            } else if (tll.y < tl.y && (bblbl.x >= bl.x && bblbl.x <= br.x)) { // 顶部通过
                t1 = ttrr;
                t2 = bblbl;

                mp = DrawUtil.pointToLine(touch, tll, ttrr);
                ff2 = new Path();
                ff2.moveTo(touch.x, touch.y);
                ff2.lineTo(bblbl.x, bblbl.y);
                ff2.lineTo(ttrr.x, ttrr.y);
                ff2.lineTo(mp.x, mp.y);
                ff2.lineTo(touch.x, touch.y);
                front = new Path();
                front.moveTo(bl.x, bl.y);
                front.lineTo(tl.x, tl.y);
                front.lineTo(ttrr.x, ttrr.y);
                front.lineTo(bblbl.x, bblbl.y);
                front.lineTo(bl.x, bl.y);

                if (type == 1) {
                    ff1 = front;
                } else if (type == 2) {
                    ff1 = new Path();
                    ff1.moveTo(tr.x, tr.y);
                    ff1.lineTo(ttrr.x, ttrr.y);
                    ff1.lineTo(bblbl.x, bblbl.y);
                    ff1.lineTo(br.x, br.y);
                    ff1.lineTo(tr.x, tr.y);
                }
            } else if (tll.y > bl.y && (bblbl.x >= bl.x && bblbl.x <= br.x)) { // 底部通过
                t1 = ttrr;
                t2 = bblbl;

                mp = DrawUtil.pointToLine(touch, tll, ttrr);
                ff2 = new Path();
                ff2.moveTo(touch.x, touch.y);
                ff2.lineTo(bblbl.x, bblbl.y);
                ff2.lineTo(ttrr.x, ttrr.y);
                ff2.lineTo(mp.x, mp.y);
                ff2.lineTo(touch.x, touch.y);
                front = new Path();
                front.moveTo(bl.x, bl.y);
                front.lineTo(tl.x, tl.y);
                front.lineTo(ttrr.x, ttrr.y);
                front.lineTo(bblbl.x, bblbl.y);
                front.lineTo(bl.x, bl.y);

                if (type == 1) {
                    ff1 = front;
                } else if (type == 2) {
                    ff1 = new Path();
                    ff1.moveTo(tr.x, tr.y);
                    ff1.lineTo(ttrr.x, ttrr.y);
                    ff1.lineTo(bblbl.x, bblbl.y);
                    ff1.lineTo(br.x, br.y);
                    ff1.lineTo(tr.x, tr.y);
                }
            } else {
                return;
            }

			/* Clip height and width for folding sides */
            if (ff1 != null && ff2 != null && front != null) {

				/* Draw backside of folding paper */
                canvas.save();
                // The back page is drawn inside ff1, the revealed area in this branch.
                canvas.clipPath(ff1);
                canvas.translate(this.renderedPdf.left(), this.renderedPdf.top());

				/* Draw backside of current page */
                int backPageNo = 0;
                if (type == 1) {
                    if (this.pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && this.pdf.isValidPage(this.pdf.getPage()+2)) {
                        backPageNo = this.pdf.getPage()+2;
                    } else {
                        backPageNo = pdf.getPage() + 1;
                    }
                } else if (type == 2) {
                    if (this.pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && this.pdf.isValidPage(this.pdf.getPage()-2)) {
                        backPageNo = this.pdf.getPage()-2;
                    } else {
                        backPageNo = pdf.getPage() - 1;
                    }
                }

                RenderDataSet renderDataSet = this.renderedPdf.getBasicAsync(backPageNo, false);
                Bitmap backPageBasicImage = null;
                if (renderDataSet != null) {
                    backPageBasicImage = renderDataSet.getPartBitmap(0);
                }
                if (backPageBasicImage != null) {
                    Rect src = new Rect(0, 0, backPageBasicImage.getWidth(), backPageBasicImage.getHeight());
                    RectF bf = new RectF(0, 0, this.renderedPdf.width(), this.renderedPdf.height());
                    canvas.drawBitmap(backPageBasicImage, src, bf, null);
                } else {
                    // 页面背景
                    canvas.drawARGB(255, 255, 255, 255);
                }
                viewRenderer.renderSinglePageOverlayStack(canvas, backPageNo, this.renderedPdf.getZoom(), 0, 0);

                canvas.restore();

				/* Draw a shadow at side of current page (1st page*/
                if (type == 2 && this.pdf.getPage() > 2 && this.renderedPdf.width()<this.surface.width-1) {
                    canvas.save();
                    // After rotating about (right, getY), scale(1, −1) turns the 40-pixel strip
                    // inward, so it runs down the inside of the right edge.
                    canvas.rotate(-90, this.renderedPdf.right(), this.renderedPdf.getY());
                    canvas.translate(this.renderedPdf.right(), this.renderedPdf.getY());
                    canvas.scale(1, -1);

                    float pShadowW = 0-this.renderedPdf.height();
                    float pShadowH = 40;
                    canvas.drawRect(new RectF(pShadowW, 0, 0, pShadowH), this.gradientPaint);

                    canvas.restore();
                }

				/* Draw page border */
                if (LibConfiguration.RENDER_PAGEBOX) {
                    r = this.renderedPdf.getBounds();
                    canvas.drawRect(r, this.borderPaint);
                }

				/* Draw folding part and its reflection */
                if (LibConfiguration.PAGE_FOLDING_REFLECTION) {
                    int frontPageNo = 0;
                    if (type == 1) {
                        frontPageNo = pdf.getPage();
                    } else if (type == 2) {
                        if (this.pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING()) {
                            frontPageNo = this.pdf.isValidPage(this.pdf.getPage()-2) ? (this.pdf.getPage()-2) : (pdf.getPage()-1);
                        } else {
                            frontPageNo = pdf.getPage()-1;
                        }
                    }

                    renderDataSet = this.renderedPdf.getBasicAsync(frontPageNo, false);
                    Bitmap pageBasicImageBmp = null;
                    if (renderDataSet != null) {
                        pageBasicImageBmp = renderDataSet.getPartBitmap(0);
                    }

                    canvas.save();
                    // After turning toward t2, the vertical flip and downward shift by the page
                    // height put the page's bottom-left corner on whFix with its bottom edge along
                    // whFix→t2.
                    canvas.clipPath(ff2);

                    float reflT2X = t2.x - whFix.x;
                    float reflT2Y = t2.y - whFix.y;
                    float rotate = (float) DrawUtil.toDegree(Math.atan2(reflT2Y, reflT2X));
                    canvas.translate(whFix.x, whFix.y);
                    canvas.rotate(rotate);
                    canvas.translate(0, (this.renderedPdf.height()));
                    canvas.scale(1, -1);

                    if (pageBasicImageBmp != null) {
                        Rect src2 = new Rect(0, 0, pageBasicImageBmp.getWidth(), pageBasicImageBmp.getHeight());
                        RectF bf2 = new RectF(0, 0, this.renderedPdf.width(), this.renderedPdf.height());
                        canvas.drawBitmap(pageBasicImageBmp, src2, bf2, this.reflectionPaint);
                    }
                    viewRenderer.renderSinglePageOverlayStack(canvas, frontPageNo, this.renderedPdf.getZoom(), 0, 0);

                    canvas.restore();

                    if (LibConfiguration.PAGE_FOLDING_FADE) {
                        this.backgroundPaint.setAlpha(255-this.calcurateDistRatioAffectedAlpha(distRatio, type, LibConfiguration.PAGE_FOLDING_REFLECTION_ALPHA));
                    }
                    canvas.drawPath(ff2, this.backgroundPaint);
                } else {
                    canvas.save();
                    canvas.clipPath(ff2);
                    canvas.drawColor(Color.WHITE);
                    canvas.restore();
                }

				/* Draw folding paper background */
                canvas.save();
                // Gradient band along t1→t2 as in the left-to-right branch, first on the bared
                // side and then, flipped, on the flap.
                canvas.clipPath(front);

                float tmpT2X = t2.x - t1.x;
                float tmpT2Y = t2.y - t1.y;
                float tmpT2T1Dis = DrawUtil.distance(t2, t1);
                float rota = (float) DrawUtil.toDegree(Math.atan2(tmpT2Y, tmpT2X));

                canvas.rotate(rota, t1.x, t1.y);
                canvas.translate(t1.x, t1.y);

                float fStrokeWidth = 20;
                canvas.drawRect((0-fStrokeWidth), 0, (tmpT2T1Dis+fStrokeWidth), 40, this.gradientPaint);
                canvas.restore();

                canvas.save();
                canvas.clipPath(ff2);
                canvas.rotate(rota, t1.x, t1.y);
                canvas.translate(t1.x, t1.y);
                canvas.scale(1, -1);
                canvas.drawRect((-fStrokeWidth), 0, (tmpT2T1Dis+fStrokeWidth), 40, this.gradientPaint);

                canvas.restore();

                canvas.drawPath(ff2, this.borderPaint);
            }
        }
    }

	/**
	 * The started notification always comes from activate with a null event.
	 */
	public void firePageFoldingStarted(PageCurlingEvent e) {
		if (listener != null) {
			listener.onPageFoldingStarted(e);
		}
	}

	public void firePageFoldingEnded(PageCurlingEvent e) {
		if (listener != null) {
			listener.onPageFoldingEnded(e);
		}
	}

	/**
	 * Both loading notifications are sent from the threads startFoldingNext and startFoldingPrev
	 * start.
	 */
	public void fireNeedLoadingStart() {
		if (listener != null) {
			listener.onNeedLoadingStart();
		}
	}
	
	public void fireNeedLoadingEnd() {
		if (listener != null) {
			listener.onNeedLoadingEnd();
		}
	}
	
	/**
	 * This effect is finished end call this.
	 */
	private void finishFolding() {
		// The ended notification goes out first, while event still holds the finished fold;
		// clearing event and touchOffset last returns drawEffect to drag mode.
		firePageFoldingEnded(this.event);
		this.pdfView.getInteractionService().permit(this);

        // Deactivation only clears the flag and sends no notification.
        this.activate(false);
		
		this.event = null;
		this.touchOffset = null;
	}

	public void activate(boolean activated) {
		// Only a change from inactive to active fires, so activate(PointF) followed by
		// confirmStartActivated sends one started notification.
		boolean fireFlag = !this.activated && activated;
        this.activated = activated;
		
		if (fireFlag) {
			firePageFoldingStarted(null);
		}
	}

	@Override
	public boolean isActivated() {
		return this.activated;
	}
	
	public int calcurateDistRatioAffectedAlpha(float distRatio, int pType, int fAlpha) {
		// The factor is distRatio for a next-page fold and 1 − distRatio otherwise, scaled by
		// 255·15 and clamped to 0..fAlpha. Factor 0.5 gives 1912, clamped to fAlpha; with fAlpha
		// 100 the value drops below it only for factors under about 0.026, e.g. 0.01 gives 38.
		float fAlphaFactor = (pType == 1) ? distRatio : (1-distRatio);
		int nReturn = (int) (255*fAlphaFactor*15);
		nReturn = (nReturn > fAlpha) ? fAlpha : ((nReturn < 0) ? 0 : nReturn);
		
		return nReturn;
	}

	@Override
	public PageCurlingEvent getEvent() {
		// Null whenever the fold follows a drag rather than animating.
		return this.event;
	}

	@Override
	public void setListener(PageCurlingListener listener) {
		// Replaces any earlier listener; only one is held.
		this.listener = listener;
	}

	@Override
	public void removeListener() {
		this.listener = null;
	}

}
