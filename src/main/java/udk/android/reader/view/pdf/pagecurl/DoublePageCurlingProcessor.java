/*
 * Animates a page turn across a two-page spread: each frame it draws the turning half-page, the
 * half revealed beneath it and shading along the fold onto a Canvas. After activate(point) and
 * before any event exists, drawEffect follows the live touch from the view's InteractionState.
 * confirmStartActivated, startFoldingNext or startFoldingPrev then create a PageCurlingEvent,
 * after which drawEffect moves the touch itself until the turn completes. drawEffect computes the
 * half-page bounds and hands them with the touch to drawCurl, which picks a corner routine from
 * book direction and turn direction. While a turn runs, the view's interaction service is
 * prohibited for this processor, and finishFolding notifies the listener, permits it again and
 * clears the shared state.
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
 * The turn direction is fixed per instance, and finishFolding resets event, offset and activation,
 * so one instance can run repeated turns.
 */
public class DoublePageCurlingProcessor implements PageCurlingProcessor {

	private PDFView view;
	private PDF pdf;
	private RenderedPDF renderedPdf;
	@SuppressWarnings("unused")
	private RenderedSurface renderedSurface;
	private InteractionState interactionState;
	/**
	 * Non-null while the turn moves on its own; step 0 means the start point still has to be
	 * placed at the corner, 1 is the fixed-rate slide, 2 is easing toward the final target.
	 */
	private PageCurlingEvent event;
	private PageCurlingListener listener;
	/**
	 * true turns toward later pages (event type 1), false toward earlier ones (type 2).
	 */
	private boolean forward;
	/**
	 * Alpha for fold shading and border lines, reset to 255 when activation starts; in magazine
	 * layout it drops by 15 per frame once the touch reaches its target.
	 */
	private int gradientAlpha;
	private boolean activated;
	/**
	 * Shift added to touch points, stored by reference from activate(PointF); it is cleared once
	 * confirmStartActivated adds it into the event touch, and again in finishFolding.
	 */
	private PointF offset;

	@SuppressWarnings("unused")
	private Paint backgroundPaint;
	private Paint borderPaint;
	private Paint gradientPaint;
	@SuppressWarnings("unused")
	private Paint placeholderPaint;
	
	private PageCurlingPaintService paintService;

	/**
	 * Keeps the references the view returns here; every later draw reads the PDF, rendered PDF and
	 * interaction state through them.
	 */
	public DoublePageCurlingProcessor(PDFView view, boolean forward) {
		this.forward = forward;
		this.paintService = PageCurlingPaintService.getInstance();
		this.backgroundPaint = paintService.getPaintForBackground();
		this.borderPaint = paintService.getPaintForBackgroundBorder();
		this.gradientPaint = paintService.getPaintForGradiant();
		this.placeholderPaint = null;
		
		this.view = view;
		this.pdf = view.getPDF();
		this.renderedPdf = view.getRenderedPDF();
		this.renderedSurface = view.getRenderedSurface();
		this.interactionState = view.getInteractionState();
	}

	@Override
	public void activate(PointF point) {
		// Stored before activation so drawEffect applies the shift from the very first frame.
		offset = point;
		activate(true);
	}

	public void activate(boolean activate) {
		boolean fireStarted = false;

		// Only an inactive-to-active transition resets the alpha and fires started, so
		// activate(point) followed by confirmStartActivated, which both activate, notifies the
		// listener once.
		if (!activated && activate) {
			gradientAlpha = 255;

			fireStarted = true;
		}

		// The flag is set before the listener runs, so isActivated already returns true inside
		// onPageFoldingStarted.
		activated = activate;
		
		if (fireStarted)
			firePageFoldingStarted(null);
	}

	/**
	 * Book direction 1 is handled as right-to-left and isFolding carries the forward flag.
	 * Right-to-left forward and left-to-right backward curl the bottom-right corner through
	 * drawCurlCorner; the other two cases use drawCurlCornerAlt. The boolean passed on is true
	 * only for right-to-left books, and each routine combines it with its corner to show pages two
	 * after or two before the current one.
	 */
	private void drawCurl(Canvas canvas, Renderer renderer, int width,
			int height, RectF contentBounds, PointF touch, boolean isFolding) {
		if (pdf.getBookDirection() == 1) {
			if (isFolding)
				drawCurlCorner(canvas, renderer, width, height, contentBounds,
						true, touch);
			else
				drawCurlCornerAlt(canvas, renderer, width, height,
						contentBounds, true, touch);
		} else {
			if (isFolding)
				drawCurlCornerAlt(canvas, renderer, width, height,
						contentBounds, false, touch);
			else
				drawCurlCorner(canvas, renderer, width, height, contentBounds,
						false, touch);
		}
	}

	// Curls the page from its bottom right corner
	private void drawCurlCorner(Canvas canvas, Renderer renderer, int width,
			int height, RectF contentBounds, boolean folding, PointF touch0) {
		// Starts as the raw touch; some branches below replace it with a mirrored corner point,
		// and the flap is drawn from whatever value it ends with.
		PointF touch = touch0;

		PointF topL = new PointF(contentBounds.left, contentBounds.top);
		PointF topR = new PointF(contentBounds.right, contentBounds.top);
		PointF botL = new PointF(contentBounds.left, contentBounds.bottom);
		PointF botR = new PointF(contentBounds.right, contentBounds.bottom);

		// The fold line is the perpendicular bisector of touch and botR, so folding botR over it
		// lands exactly on the touch.
		PointF mid = DrawUtil.interpolate(touch0, botR, 0.5f);

		// Angle of that bisector. Example: bounds 0,0 to 100,200 and touch (60,180) give mid
		// (80,190); the distance to botR is about 22.36 and asin(10/22.36) is 0.464, so the angle
		// is 1.107 rad (63.4°).
		double angleRadian = Math.PI
				/ 2
				- Math.asin((botR.y - mid.y) / DrawUtil.distance(botR, mid));
		// Subtracting from the full-turn constant negates the angle, giving the downward-right
		// slope of -2 that is perpendicular to the touch-to-botR direction (40,20) in the example.
		angleRadian = DrawUtil.RADIAN_FOR_360DEGREE - angleRadian;
		// Where the fold line meets each of the four edge lines; which of these fall inside
		// contentBounds decides the flap shape below.
		PointF leftCross = DrawUtil.crossPoint(topL, botL, mid, angleRadian);
		PointF rightCross = DrawUtil
				.crossPoint(topR, botR, mid, angleRadian);
		PointF topCross = DrawUtil.crossPoint(topL, topR, mid, angleRadian);
		PointF botCross = DrawUtil.crossPoint(botL, botR, mid, angleRadian);

		// foldPath outlines the flap, pagePath the area that shows the page underneath, backPath
		// the area that gets the fold shading; if no branch matches, all stay null and nothing is
		// drawn this frame.
		Path foldPath = null;
		Path pagePath = null;
		Path backPath = null;

		// The fold reaches the left edge within the page height.
		if (leftCross.y >= contentBounds.top
				&& leftCross.y <= contentBounds.bottom) {
			// The fold would leave through the top while the touch is above the bottom, so the
			// fold is pinned through botL instead. The touch becomes botR mirrored through foot
			// (2·foot − botR); for example, foot (60,150) turns botR (100,200) into (20,100).
			if (touch0.y < contentBounds.bottom && rightCross.y < contentBounds.top) {
				PointF foot = DrawUtil
						.pointToLine(botL, rightCross, botR);
				touch = new PointF(foot.x - (botR.x - foot.x), foot.y - (botR.y - foot.y));

				PointF reverseTopCross = DrawUtil.pointToLine(touch, rightCross, topCross);
				
				foldPath = new Path();
				foldPath.moveTo(touch.x, touch.y);
				foldPath.lineTo(botL.x, botL.y);
				foldPath.lineTo(topCross.x, topCross.y);
				foldPath.lineTo(reverseTopCross.x, reverseTopCross.y);
				foldPath.lineTo(touch.x, touch.y);
				
				pagePath = new Path();
				pagePath.moveTo(botR.x, botR.y);
				pagePath.lineTo(topR.x, topR.y);
				pagePath.lineTo(topCross.x, topCross.y);
				pagePath.lineTo(botL.x, botL.y);
				pagePath.lineTo(botR.x, botR.y);

				backPath = pagePath;
			} else if (touch0.y < contentBounds.bottom) {
				PointF foot = DrawUtil
						.pointToLine(botL, rightCross, botR);
				touch = new PointF(foot.x - (botR.x - foot.x), foot.y - (botR.y - foot.y));
				
				foldPath = new Path();
				foldPath.moveTo(touch.x, touch.y);
				foldPath.lineTo(rightCross.x, rightCross.y);
				foldPath.lineTo(botL.x, botL.y);
				foldPath.lineTo(touch.x, touch.y);

				pagePath = new Path();
				pagePath.moveTo(botR.x, botR.y);
				pagePath.lineTo(rightCross.x, rightCross.y);
				pagePath.lineTo(botL.x, botL.y);
				pagePath.lineTo(botR.x, botR.y);

				topCross = rightCross;
				backPath = pagePath;
			} else {
				PointF foot = DrawUtil
						.pointToLine(topL, rightCross, topR);
				PointF reverseTopR = new PointF(foot.x - (topR.x - foot.x), foot.y + (foot.y - topR.y));
				
				botL = DrawUtil.crossPoint(topL, rightCross, botL, botR);
				touch = DrawUtil.pointToLine(reverseTopR, rightCross, botL);

				foldPath = new Path();
				foldPath.moveTo(touch.x, touch.y);
				foldPath.lineTo(botL.x, botL.y);
				foldPath.lineTo(topL.x, topL.y);
				foldPath.lineTo(reverseTopR.x, reverseTopR.y);
				foldPath.lineTo(touch.x, touch.y);
				
				backPath = new Path();
				backPath.moveTo(botR.x, botR.y);
				backPath.lineTo(topR.x, topR.y);
				backPath.lineTo(topL.x, topL.y);
				backPath.lineTo(botL.x, botL.y);
				backPath.lineTo(botR.x, botR.y);

				// After this, botL and topCross hold the two ends of the fold for the flap
				// rotation and shading.
				topCross = topL;
				pagePath = backPath;
			}
		} else if (rightCross.y >= contentBounds.top
				&& rightCross.y <= contentBounds.bottom
				&& botCross.x >= contentBounds.left
				&& botCross.x <= contentBounds.right) {
			foldPath = new Path();
			foldPath.moveTo(touch.x, touch.y);
			foldPath.lineTo(rightCross.x, rightCross.y);
			foldPath.lineTo(botCross.x, botCross.y);
			foldPath.lineTo(touch.x, touch.y);

			pagePath = new Path();
			pagePath.moveTo(botR.x, botR.y);
			pagePath.lineTo(rightCross.x, rightCross.y);
			pagePath.lineTo(botCross.x, botCross.y);
			pagePath.lineTo(botR.x, botR.y);

			// botL and topCross are moved to the fold ends, so the flap angle and shading below
			// follow the fold and not the page corner.
			botL = botCross;
			topCross = rightCross;
			backPath = pagePath;
		} else if (rightCross.y < contentBounds.top
				&& botCross.x >= contentBounds.left
				&& botCross.x <= contentBounds.right
				|| rightCross.y > contentBounds.bottom
				&& botCross.x >= contentBounds.left
				&& botCross.x <= contentBounds.right) {
			if (rightCross.y < contentBounds.top) {
				PointF reverseTouch = DrawUtil.pointToLine(touch,
						rightCross, topCross);

				foldPath = new Path();
				foldPath.moveTo(touch.x, touch.y);
				foldPath.lineTo(botCross.x, botCross.y);
				foldPath.lineTo(topCross.x, topCross.y);
				foldPath.lineTo(reverseTouch.x, reverseTouch.y);
				foldPath.lineTo(touch.x, touch.y);
			} else {
				PointF reverseTouch = DrawUtil.pointToLine(touch,
						rightCross, topCross);

				foldPath = new Path();
				foldPath.moveTo(touch.x, touch.y);
				foldPath.lineTo(botCross.x, botCross.y);
				foldPath.lineTo(topCross.x, topCross.y);
				foldPath.lineTo(reverseTouch.x, reverseTouch.y);
				foldPath.lineTo(touch.x, touch.y);
			}

			// pagePath covers the region between the fold and the right edge.
			pagePath = new Path();
			pagePath.moveTo(botR.x, botR.y);
			pagePath.lineTo(topR.x, topR.y);
			pagePath.lineTo(topCross.x, topCross.y);
			pagePath.lineTo(botCross.x, botCross.y);
			pagePath.lineTo(botR.x, botR.y);

			backPath = pagePath;
			// botL becomes the bottom end of the fold, as the later drawing steps require.
			botL = botCross;
		}

		if (foldPath != null && pagePath != null && backPath != null) {
			// Draw the page revealed under the curl
			{
				canvas.save();

				canvas.clipPath(pagePath);
				canvas.translate(contentBounds.left, contentBounds.top);

				// Pages two apart are used, clamped to the document. Example: page 5 of 10 gives 7
				// when folding and 3 otherwise; page 9 of 10 folding clamps 11 to 10, and page 2
				// not folding clamps 0 to 1.
				int pageNum = pdf.getPage();
				if (!folding) {
					pageNum = pageNum - 2;
					if (pageNum <= 0) pageNum = 1; 
				} else {
					pageNum = pageNum + 2;
					if (pageNum > pdf.getPageCount()) pageNum = pdf.getPageCount(); 
				}
				
				Bitmap bitmap = null;
				
				{
					// When no render data or bitmap is available yet, the clipped area is filled
					// white.
					RenderDataSet renderData = renderedPdf.getBasicAsync(pageNum, false);
					if (renderData != null) bitmap = renderData.getPartBitmap(0);
					if (bitmap != null) {
						// The right half of the spread bitmap is scaled into the half-page area,
						// which after the translate starts at 0,0.
						canvas.drawBitmap(
								bitmap,
								new Rect(bitmap.getWidth() / 2, 0, bitmap.getWidth(), bitmap
										.getHeight()), new RectF(0, 0,
										width / 2, height), null);
					} else {
						canvas.drawColor(Color.WHITE);	
					}
				}
				
				// Switches to the right-hand page of the spread so its overlays match the right
				// half drawn above.
				if (pdf.isLeftInDoublePageView(pageNum))
					pageNum = pdf.getOtherPageInDoublePageView(pageNum);
				if (pdf.isValidPage(pageNum)) {
					renderer.renderSinglePageOverlayStack(canvas, pageNum,
							renderedPdf.getZoom(), 0, 0);
				}

				canvas.restore();
			}

			// Draw the flipped page
			{
				canvas.save();

				// The flap clip is applied before the rotation, so it stays in screen coordinates.
				canvas.clipPath(foldPath);

				// Angle from the touch to the fold's bottom end; rotating by it and shifting up
				// one page height puts the flipped page's bottom-left corner on the touch.
				float angleDegree = (float) DrawUtil.toDegree(Math.atan2(
						botL.y - touch.y,
						botL.x - touch.x));
				canvas.translate(touch.x, touch.y);
				canvas.rotate(angleDegree);
				canvas.translate(0 , -contentBounds.height());

				int pageNum = pdf.getPage();
				if (!folding) {
					pageNum = pageNum - 2;
					if (pageNum <= 0) pageNum = 1; 
				} else {
					pageNum = pageNum + 2;
					if (pageNum > pdf.getPageCount()) pageNum = pdf.getPageCount(); 
				}
				
				Bitmap bitmap = null;
				
				{
					RenderDataSet renderData = renderedPdf.getBasicAsync(pageNum, false);
					if (renderData != null) bitmap = renderData.getPartBitmap(0);
					if (bitmap != null) {
						// The left half of the spread bitmap is drawn on the flap.
						canvas.drawBitmap(
								bitmap,
								new Rect(0, 0, bitmap.getWidth() / 2, bitmap
										.getHeight()), new RectF(0, 0,
										width / 2, height), null);
					} else {
						canvas.drawColor(Color.WHITE);	
					}
				}
				
				// Overlays are taken from the left-hand page of the spread, matching the left half
				// drawn.
				if (!pdf.isLeftInDoublePageView(pageNum))
					pageNum = pdf.getOtherPageInDoublePageView(pageNum);
				if (pdf.isValidPage(pageNum)) {
					renderer.renderSinglePageOverlayStack(canvas, pageNum,
							renderedPdf.getZoom(), 0, 0);
				}

				canvas.restore();
			}

			// Draw the gradients along the fold line
			{
				canvas.save();

				canvas.clipPath(backPath);

				// The shading is a 40-pixel band along the fold, reaching 20 pixels past each end:
				// for a 300-pixel fold the band is 340 long.
				float gradientWidth = 20;
				float diffX = topCross.x - botL.x;
				float diffY = topCross.y - botL.y;
				float hypLength = DrawUtil.distance(botL, topCross);
				float degrees = (float) DrawUtil.toDegree(Math.atan2(diffY,
						diffX));
				// Rotates about the fold's bottom end so the x axis runs along the fold toward
				// topCross.
				canvas.rotate(degrees, botL.x, botL.y);
				canvas.translate(botL.x, botL.y);
				float gradientLength = gradientWidth + hypLength;

				{
					// Below 255 a paint with the reduced alpha is requested from the service; at
					// 255 the cached paint is used.
					int alpha = gradientAlpha;
					canvas.drawRect(-gradientWidth, 0, gradientLength, 40,
							(alpha < 255 ? paintService.getPaintForGradiant(alpha) : gradientPaint));
				}

				// In magazine layout a border line is drawn along the fold itself.
				if (LibConfiguration.EBOOK_MODE_MAGAZINE_LAYOUT) {
					int alpha = gradientAlpha;
					canvas.drawLine(0, 0, hypLength, 0, 
							(alpha < 255 ? paintService.getPaintForBackgroundBorder(alpha) : borderPaint));
				}

				canvas.restore();

				// Reverse-gradient
				canvas.save();

				// Repeats the band on the flap side, mirrored across the fold by scale(1, -1).
				canvas.clipPath(foldPath);

				canvas.rotate(degrees, botL.x, botL.y);
				canvas.translate(botL.x, botL.y);
				canvas.scale(1, -1);
				{
					int alpha = gradientAlpha;
					canvas.drawRect(-gradientWidth, 0, gradientLength, 40,
							(alpha < 255 ? paintService.getPaintForGradiant(alpha) : gradientPaint));
				}
				
				if (LibConfiguration.EBOOK_MODE_MAGAZINE_LAYOUT) {
					int alpha = gradientAlpha;
					canvas.drawLine(0, 0, hypLength, 0, 
							(alpha < 255 ? paintService.getPaintForBackgroundBorder(alpha) : borderPaint));
				}

				canvas.restore();
			}

			// Outside magazine layout the flap is outlined instead.
			if (!LibConfiguration.EBOOK_MODE_MAGAZINE_LAYOUT) {
				canvas.drawPath(foldPath, borderPaint);
			}
		}
	}

	// Curls the page from its bottom left corner
	private void drawCurlCornerAlt(Canvas canvas, Renderer renderer, int width,
			int height, RectF contentBounds, boolean folding, PointF touch0) {
		PointF touch = touch0;

		PointF topL = new PointF(contentBounds.left, contentBounds.top);
		PointF topR = new PointF(contentBounds.right, contentBounds.top);
		PointF botL = new PointF(contentBounds.left, contentBounds.bottom);
		PointF botR = new PointF(contentBounds.right, contentBounds.bottom);
		
		// Mirror of drawCurlCorner about the bottom-left corner: the fold is the perpendicular
		// bisector of touch and botL.
		PointF mid = DrawUtil.interpolate(touch0, botL, 0.5f);

		// No negation is needed here. Bounds 0,0 to 100,200 with touch (40,180) give mid (20,190)
		// and an angle of 1.107 rad, perpendicular to the touch-to-botL direction (-40,20).
		double angleRadian = Math.PI
				/ 2
				- Math.asin((botL.y - mid.y) / DrawUtil.distance(botL, mid));
		PointF leftCross = DrawUtil.crossPoint(topL, botL, mid, angleRadian);
		PointF rightCross = DrawUtil
				.crossPoint(topR, botR, mid, angleRadian);
		PointF topCross = DrawUtil.crossPoint(topL, topR, mid, angleRadian);
		PointF botCross = DrawUtil.crossPoint(botL, botR, mid, angleRadian);

		Path foldPath = null;
		Path pagePath = null;
		Path backPath = null;

		// The fold reaches the right edge within the page height.
		if (rightCross.y >= contentBounds.top
				&& rightCross.y <= contentBounds.bottom) {
			// The fold would leave through the top, so it is pinned through botR, and the touch
			// becomes botL mirrored through foot (2·foot − botL).
			if (touch0.y < contentBounds.bottom && leftCross.y < contentBounds.top) {
				PointF foot = DrawUtil
						.pointToLine(botR, leftCross, botL);
				touch = new PointF(foot.x + (foot.x - botL.x), foot.y - (botL.y - foot.y));

				PointF reverseTopCross = DrawUtil.pointToLine(touch, leftCross, topCross);
				
				foldPath = new Path();
				foldPath.moveTo(touch.x, touch.y);
				foldPath.lineTo(botR.x, botR.y);
				foldPath.lineTo(topCross.x, topCross.y);
				foldPath.lineTo(reverseTopCross.x, reverseTopCross.y);
				foldPath.lineTo(touch.x, touch.y);
				
				backPath = new Path();
				backPath.moveTo(botL.x, botL.y);
				backPath.lineTo(topL.x, topL.y);
				backPath.lineTo(topCross.x, topCross.y);
				backPath.lineTo(botR.x, botR.y);
				backPath.lineTo(botL.x, botL.y);
				
				pagePath = new Path();
				pagePath.moveTo(topR.x, topR.y);
				pagePath.lineTo(topCross.x, topCross.y);
				pagePath.lineTo(botR.x, botR.y);
				pagePath.lineTo(topR.x, topR.y);
			} else if (!(touch0.y < contentBounds.bottom)) {
				PointF foot = DrawUtil.pointToLine(topR, leftCross, topL);
				PointF reverseTopL = new PointF(foot.x + (foot.x - topL.x), foot.y + (foot.y - topR.y));
				
				PointF bottomCross = DrawUtil.crossPoint(topR, leftCross, botL, botR);
				touch = DrawUtil.pointToLine(reverseTopL, leftCross, bottomCross);
				
				foldPath = new Path();
				foldPath.moveTo(touch.x, touch.y);
				foldPath.lineTo(bottomCross.x, bottomCross.y);
				foldPath.lineTo(topR.x, topR.y);
				foldPath.lineTo(reverseTopL.x, reverseTopL.y);
				foldPath.lineTo(touch.x, touch.y);
				
				backPath = new Path();
				backPath.moveTo(botL.x, botL.y);
				backPath.lineTo(topL.x, topL.y);
				backPath.lineTo(topR.x, topR.y);
				backPath.lineTo(bottomCross.x, bottomCross.y);
				backPath.lineTo(botL.x, botL.y);

				pagePath = new Path();
				pagePath.moveTo(topR.x, topR.y);
				pagePath.lineTo(botR.x, botR.y);
				pagePath.lineTo(bottomCross.x, bottomCross.y);
				pagePath.lineTo(topR.x, topR.y);

				// botR and topCross now hold the fold ends used by the flap rotation and shading.
				botR = bottomCross;
				topCross = topR;
			} else {
				// Touch above the bottom and the fold ends on the left edge: botR pinning gives a
				// triangular flap.
				PointF foot = DrawUtil.pointToLine(botR, leftCross, botL);
				touch = new PointF(foot.x + (foot.x - botL.x), foot.y - (botL.y - foot.y));
				
				foldPath = new Path();
				foldPath.moveTo(touch.x, touch.y);
				foldPath.lineTo(leftCross.x, leftCross.y);
				foldPath.lineTo(botR.x, botR.y);
				foldPath.lineTo(touch.x, touch.y);
				
				backPath = new Path();
				backPath.moveTo(botL.x, botL.y);
				backPath.lineTo(leftCross.x, leftCross.y);
				backPath.lineTo(botR.x, botR.y);
				backPath.lineTo(botL.x, botL.y);
				
				pagePath = new Path();
				pagePath.moveTo(topL.x, topL.y);
				pagePath.lineTo(topR.x, topR.y);
				pagePath.lineTo(botR.x, botR.y);
				pagePath.lineTo(leftCross.x, leftCross.y);
				pagePath.lineTo(topL.x, topL.y);

				topCross = leftCross;
			}
		} else if (leftCross.y >= contentBounds.top
				&& leftCross.y <= contentBounds.bottom
				&& botCross.x >= contentBounds.left
				&& botCross.x <= contentBounds.right) {
			foldPath = new Path();
			foldPath.moveTo(touch.x, touch.y);
			foldPath.lineTo(leftCross.x, leftCross.y);
			foldPath.lineTo(botCross.x, botCross.y);
			foldPath.lineTo(touch.x, touch.y);

			backPath = new Path();
			backPath.moveTo(botL.x, botL.y);
			backPath.lineTo(leftCross.x, leftCross.y);
			backPath.lineTo(botCross.x, botCross.y);
			backPath.lineTo(botL.x, botL.y);

			pagePath = new Path();
			pagePath.moveTo(topL.x, topL.y);
			pagePath.lineTo(topR.x, topR.y);
			pagePath.lineTo(botR.x, botR.y);
			pagePath.lineTo(botCross.x, botCross.y);
			pagePath.lineTo(leftCross.x, leftCross.y);
			pagePath.lineTo(topL.x, topL.y);

			topCross = leftCross;
			botR = botCross;
		} else if (leftCross.y < contentBounds.top
				&& botCross.x >= contentBounds.left
				&& botCross.x <= contentBounds.right
				|| leftCross.y > contentBounds.bottom
				&& botCross.x >= contentBounds.left
				&& botCross.x <= contentBounds.right) {
			if (leftCross.y < contentBounds.top) {
				PointF reverseTouch = DrawUtil.pointToLine(touch,
						leftCross, topCross);

				foldPath = new Path();
				foldPath.moveTo(touch.x, touch.y);
				foldPath.lineTo(botCross.x, botCross.y);
				foldPath.lineTo(topCross.x, topCross.y);
				foldPath.lineTo(reverseTouch.x, reverseTouch.y);
				foldPath.lineTo(touch.x, touch.y);

				backPath = new Path();
				backPath.moveTo(botL.x, botL.y);
				backPath.lineTo(topL.x, topL.y);
				backPath.lineTo(topCross.x, topCross.y);
				backPath.lineTo(botCross.x, botCross.y);
				backPath.lineTo(botL.x, botL.y);
			} else {
				PointF reverseTouch = DrawUtil.pointToLine(touch,
						leftCross, topCross);

				foldPath = new Path();
				foldPath.moveTo(touch.x, touch.y);
				foldPath.lineTo(botCross.x, botCross.y);
				foldPath.lineTo(topCross.x, topCross.y);
				foldPath.lineTo(reverseTouch.x, reverseTouch.y);
				foldPath.lineTo(touch.x, touch.y);

				backPath = new Path();
				backPath.moveTo(botL.x, botL.y);
				backPath.lineTo(topL.x, topL.y);
				backPath.lineTo(topCross.x, topCross.y);
				backPath.lineTo(botCross.x, botCross.y);
				backPath.lineTo(botL.x, botL.y);
			}

			pagePath = new Path();
			pagePath.moveTo(topR.x, topR.y);
			pagePath.lineTo(topCross.x, topCross.y);
			pagePath.lineTo(botCross.x, botCross.y);
			pagePath.lineTo(botR.x, botR.y);
			pagePath.lineTo(topR.x, topR.y);

			// botR becomes the fold's bottom end for the rotation and shading below.
			botR = botCross;
		}

		if (foldPath != null && pagePath != null && backPath != null) {
			// Draw the visible part of the current page
			{
				canvas.save();

				canvas.clipPath(pagePath);
				canvas.translate(contentBounds.left, contentBounds.top);

				// The current page is shown here, not one two away, using the left half of its
				// spread bitmap.
				int pageNum = pdf.getPage();
				
				Bitmap bitmap = null;
				
				{
					RenderDataSet renderData = renderedPdf.getBasicAsync(pageNum, false);
					if (renderData != null) bitmap = renderData.getPartBitmap(0);
					if (bitmap != null) {
						canvas.drawBitmap(
								bitmap,
								new Rect(0, 0, bitmap.getWidth() / 2,
										bitmap.getHeight()),
								new RectF(0, 0, width / 2, height), null);
					} else {
						canvas.drawColor(Color.WHITE);
					}
				}
				
				// Overlays come from the left-hand page of the spread.
				if (!pdf.isLeftInDoublePageView(pageNum))
					pageNum = pdf.getOtherPageInDoublePageView(pageNum);
				if (pdf.isValidPage(pageNum)) {
					renderer.renderSinglePageOverlayStack(canvas, pageNum,
							renderedPdf.getZoom(), 0, 0);
				}

				canvas.restore();

				// Draw the shade along the spine
				if ((pageNum = pdf.getPage()) > 1
						&& pageNum < pdf.getPageCount()
						&& !LibConfiguration.EBOOK_MODE_MAGAZINE_LAYOUT) {
					canvas.save();
					// Rotating -90° about the top-right corner, then mirroring, lays the 40-pixel
					// band along the right edge of contentBounds for its full height.
					canvas.rotate(-90, contentBounds.right, contentBounds.top);
					canvas.translate(contentBounds.right, contentBounds.top);
					canvas.scale(1, -1);
					canvas.drawRect(new RectF(0 - contentBounds.height(), 0, 0,
							40), gradientPaint);
					canvas.restore();
				}
			}

			// Draw the flipped page
			{
				canvas.save();

				canvas.clipPath(foldPath);

				// The turn, offset and scale(-1, -1) together rotate the page by 180°, so its
				// bottom-right corner lands on the touch and its bottom edge points to the fold's
				// bottom end.
				float angleDegree = (float) DrawUtil.toDegree(Math.atan2(
						botR.y - touch.y,
						botR.x - touch.x));
				canvas.translate(touch.x, touch.y);
				canvas.rotate(angleDegree);
				canvas.translate(contentBounds.width(),
						contentBounds.height());
				canvas.scale(-1, -1);

				// The mapping is reversed compared with drawCurlCorner: folding shows two pages
				// back here and two pages ahead otherwise.
				int pageNum = pdf.getPage();
				if (folding) {
					pageNum = pageNum - 2;
					if (pageNum <= 0) pageNum = 1; 
				} else {
					pageNum = pageNum + 2;
					if (pageNum > pdf.getPageCount()) pageNum = pdf.getPageCount(); 
				}
				
				Bitmap bitmap = null;
				
				{
					RenderDataSet renderData = renderedPdf.getBasicAsync(pageNum, false);
					if (renderData != null) bitmap = renderData.getPartBitmap(0);
					if (bitmap != null) {
						canvas.drawBitmap(
								bitmap,
								new Rect(bitmap.getWidth() / 2, 0, bitmap.getWidth(), bitmap
										.getHeight()), new RectF(0, 0,
										width / 2, height), null);
					} else {
						canvas.drawColor(Color.WHITE);	
					}
				}
				
				// The right half is drawn, so overlays come from the right-hand page.
				if (pdf.isLeftInDoublePageView(pageNum))
					pageNum = pdf.getOtherPageInDoublePageView(pageNum);
				if (pdf.isValidPage(pageNum)) {
					renderer.renderSinglePageOverlayStack(canvas, pageNum,
							renderedPdf.getZoom(), 0, 0);
				}
				
				canvas.restore();
			}

			// Draw the base
			{
				canvas.save();

				// No translate is applied in this block, so the bitmap and overlays are placed at
				// the rendered PDF's screen position.
				canvas.clipPath(backPath);

				// Draw the pages
				int pageNum = pdf.getPage();
				
				if (folding) {
					pageNum = pageNum - 2;
					if (pageNum <= 0) pageNum = 1; 
				} else {
					pageNum = pageNum + 2;
					if (pageNum > pdf.getPageCount()) pageNum = pdf.getPageCount(); 
				}
				
				// Clamping keeps pageNum at 1 or more unless the page count is 0; that case fills
				// the area with the configured default background colour.
				if (pageNum > 0) {
					Bitmap bitmap = null;
					
					{
						RenderDataSet renderData = renderedPdf.getBasicAsync(pageNum, false);
						if (renderData != null) bitmap = renderData.getPartBitmap(0);
						if (bitmap != null) {
							canvas.drawBitmap(
									bitmap,
									new Rect(0, 0, bitmap.getWidth() / 2, bitmap
											.getHeight()), new RectF(
											renderedPdf.getX(), renderedPdf.getY(), renderedPdf.getX() + width / 2,
											renderedPdf.getY() + height), null);
						} else {
							canvas.drawColor(Color.WHITE);	
						}
					}
					
					if (!pdf.isLeftInDoublePageView(pageNum))
						pageNum = pdf.getOtherPageInDoublePageView(pageNum);
					if (pdf.isValidPage(pageNum)) {
						renderer.renderSinglePageOverlayStack(canvas, pageNum,
								renderedPdf.getZoom(), renderedPdf.getX(), renderedPdf.getY());
					}
					
				} else {
					
					canvas.drawARGB(255, pdf.getMultiplConfigurationService().get_DEFAULT_BACKGROUND_COLOR_R(), 
							pdf.getMultiplConfigurationService().get_DEFAULT_BACKGROUND_COLOR_G(), pdf.getMultiplConfigurationService().get_DEFAULT_BACKGROUND_COLOR_B());
					
				}

				// Draw the gradients
				float gradientWidth = 20;
				// Here the shading band runs from topCross toward the fold's bottom end at botR.
				float diffX = botR.x - topCross.x;
				float diffY = botR.y - topCross.y;
				float hypLength = DrawUtil.distance(botR, topCross);
				float degrees = (float) DrawUtil.toDegree(Math.atan2(diffY,
						diffX));
				canvas.rotate(degrees, topCross.x, topCross.y);
				canvas.translate(topCross.x, topCross.y);
				float gradientLength = gradientWidth + hypLength;

				{
					int alpha = gradientAlpha;
					canvas.drawRect(-gradientWidth, 0, gradientLength, 40,
							(alpha < 255 ? paintService.getPaintForGradiant(alpha) : gradientPaint));
				}

				if (LibConfiguration.EBOOK_MODE_MAGAZINE_LAYOUT) {
					int alpha = gradientAlpha;
					canvas.drawLine(0, 0, hypLength, 0, 
							(alpha < 255 ? paintService.getPaintForBackgroundBorder(alpha) : borderPaint));
				}

				canvas.restore();

				// Reverse-gradient
				canvas.save();

				// The same band mirrored onto the flap side of the fold.
				canvas.clipPath(foldPath);

				canvas.rotate(degrees, topCross.x, topCross.y);
				canvas.translate(topCross.x, topCross.y);
				canvas.scale(1, -1);
				{
					int alpha = gradientAlpha;
					canvas.drawRect(-gradientWidth, 0, gradientLength, 40,
							(alpha < 255 ? paintService.getPaintForGradiant(alpha) : gradientPaint));
				}
				
				if (LibConfiguration.EBOOK_MODE_MAGAZINE_LAYOUT) {
					int alpha = gradientAlpha;
					canvas.drawLine(0, 0, hypLength, 0, 
							(alpha < 255 ? paintService.getPaintForBackgroundBorder(alpha) : borderPaint));
				}

				canvas.restore();
			}

			if (!LibConfiguration.EBOOK_MODE_MAGAZINE_LAYOUT) {
				canvas.drawPath(foldPath, borderPaint);
			}
		}
	}

	/**
	 * Listeners get the event before it is cleared; interaction is permitted again and activation
	 * dropped so the next turn starts fresh.
	 */
	private void finishFolding() {
		firePageFoldingEnded(event);
		view.getInteractionService().permit(this);
		activate(false);
		event = null;
		offset = null;
	}

	/**
	 * Each fire method forwards to the listener only when one is set; with none, the call does
	 * nothing.
	 */
	public void fireNeedLoadingEnd() {
		if (listener != null)
			listener.onNeedLoadingEnd();
	}

	public void fireNeedLoadingStart() {
		if (listener != null)
			listener.onNeedLoadingStart();
	}

	public void firePageFoldingEnded(PageCurlingEvent event) {
		if (listener != null)
			listener.onPageFoldingEnded(event);
	}

	public void firePageFoldingStarted(PageCurlingEvent event) {
		if (listener != null)
			listener.onPageFoldingStarted(event);
	}

	@Override
	public void confirmStartActivated(PointF touch) {
		// No turn starts when there is no page in this direction; the event stays null and
		// activation is unchanged.
		if (forward && !pdf.hasNextPage() || !forward && !pdf.hasPrevPage())
			return;

		event = new PageCurlingEvent();
		// type 1: next page, 2: previous page
		event.type = forward ? 1 : 2;
		// Step 2 skips the fixed-rate slide, so a drag hands over straight to easing toward the
		// target.
		event.step = 2;
		event.touch = touch;

		// event.touch is the same object, so adding the offset here also shifts the event's touch.
		if (offset != null) {
			touch.x = touch.x + offset.x;
			touch.y = touch.y + offset.y;
			offset = null;
		}

		activate(true);

		// Interaction is prohibited only after the event exists, so drawEffect runs the automatic
		// path from then on.
		view.getInteractionService().prohibit(this);
	}

	@Override
	public void drawEffect(Canvas canvas, Renderer renderer) {
		// With double-page viewing off, any running turn is ended at once and nothing is drawn.
		if (!pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING()) {
			finishFolding();
			return;
		}
	
		boolean isRtl = pdf.getBookDirection() == 1;
		
		// The page width spans the spread; each half-page area is width/2 wide.
		int width = pdf.getPageWidth();
		int height = pdf.getPageHeight();
		// Forward left-to-right and backward right-to-left use the left half. Example: width 1000,
		// height 800, X 50 and top 20 give 50..550 × 20..820, while the other two cases give
		// 550..1050.
		int left = (int) renderedPdf.getX()
				+ ((forward ? !isRtl : isRtl) ? 0 : width / 2);
		int top = (int) renderedPdf.top();
		int right = left + width / 2;
		int bottom = top + height;

		boolean finished = false;

		if (event != null) {

			// Automatic folding starts from the page corner
			if (event.step == 0) {
				PointF eventTouch;

				// The automatic turn starts 3 pixels inside a bottom corner; backward start points
				// lie in the half beside the curled one.
				eventTouch = forward ? new PointF(isRtl ? right - 3 : left + 3, bottom - 3) : new PointF(
						isRtl ? left - width / 2 + 3 : right + width / 2 - 3, bottom - 3);

				event.touch = eventTouch;
				event.step = 1;
			}
			
			// The slide stops once the touch rises above 80% of the page height; with top 20 and
			// height 800 that is y 660.
			float foldingTriggerY = top + height * 0.80f;
			// Constant per-frame steps for the slide: sideways by a share of the half width, and
			// upward because diffY is negative.
			float diffX = (width / 2) * LibConfiguration.PAGE_FOLDING_DP_STEP1_EASING * LibConfiguration.PAGE_FOLDING_STEP1_EASING_BOOST;
			float diffY = - (bottom - foldingTriggerY) * LibConfiguration.PAGE_FOLDING_DP_STEP1_EASING * LibConfiguration.PAGE_FOLDING_STEP1_EASING_BOOST;
			
			float targetTouchX = -1;
			float targetTouchY = -1;
			float threshold = -1;
			
			// The target lies 1 pixel past the outer edge of the neighbouring half and 1 pixel
			// below it; backward turns halve the upward step.
			if (isRtl) {
				if (forward) {
					targetTouchX = (left - (width / 2) - 1);
					targetTouchY = (bottom + 1);
					threshold = left;
					diffX *= -1;	
				} else {
					targetTouchX = (right + (width / 2) + 1);
					targetTouchY = (bottom + 1);
					threshold = right;
					diffY *= 0.5f;
				}
			} else {
				if (forward) {
					targetTouchX = (right + (width / 2) + 1);
					targetTouchY = (bottom + 1);
					threshold = right;
				} else {
					targetTouchX = (left - (width / 2) - 1);
					targetTouchY = (bottom + 1);
					threshold = left;	
					diffX *= -1;
					diffY *= 0.5f;
				}
			}

			float deltaX = targetTouchX - event.touch.x;
			float deltaY = targetTouchY - event.touch.y;
			
			// The turn is done when the touch is within 3 pixels of the target on both axes.
			boolean finalize = Math.abs(deltaX) < 3 && Math.abs(deltaY) < 3; 
			
			if (!finalize) {
				// Step 1 continues the slide while the touch is more than 1 pixel from the
				// threshold edge and still below the trigger height; otherwise it switches to step
				// 2 for good.
				if (event.step == 1
						&& Math.abs(event.touch.x - threshold) > 1 && event.touch.y > foldingTriggerY) {
					event.touch.x += diffX;
					event.touch.y += diffY;
				} else {
					event.step = 2;
					// Moves by the remaining distance times the step-2 easing factor each frame.
					event.touch.x += deltaX * LibConfiguration.PAGE_FOLDING_DP_STEP2_EASING;
					event.touch.y += deltaY * LibConfiguration.PAGE_FOLDING_DP_STEP2_EASING;
				}
			}
			
			if (finalize) {
				if (LibConfiguration.EBOOK_MODE_MAGAZINE_LAYOUT) {
					// In magazine layout the shading fades before finishing: 255 reaches 0 after
					// 17 frames of 15.
					gradientAlpha -= 15;
					if (gradientAlpha < 0) gradientAlpha = 0;
				}
			}
			
			finished = finalize && (!LibConfiguration.EBOOK_MODE_MAGAZINE_LAYOUT || gradientAlpha <= 0);	
			
			RectF bounds = new RectF(left, top, right, bottom);
			// The final frame is drawn before finishFolding clears the event.
			drawCurl(canvas, renderer, width, height, bounds, event.touch,
					forward);
			
			if (finished) {
				finishFolding();
			}

		} else {
			// Without an event, the curl follows the live touch from the interaction state.
			PointF touch = new PointF(interactionState.x1, interactionState.y1);

			if (offset != null) {
				touch.x += offset.x;
				touch.y += offset.y;
			}

			// Keeps the touch strictly inside the rendered PDF horizontally.
			if (touch.x <= renderedPdf.left()) {
				touch.x = renderedPdf.left() + 1;
			} else if (touch.x >= renderedPdf.right()) {
				touch.x = renderedPdf.right() - 1;
			}
			
			float diffX = Float.NaN;
			if (isRtl) {
				diffX = touch.x - (left - width / 2);
			} else {
				diffX = (right + width / 2) - touch.x;
			}

			RectF bounds = new RectF(left, top, right, bottom);
			
			drawCurl(canvas, renderer, width, height, bounds,
					touch, forward);
		}

	}

	@Override
	public PageCurlingEvent getEvent() {
		return event;
	}

	@Override
	public boolean isActivated() {
		return activated;
	}

	@Override
	public void removeListener() {
		listener = null;
	}

	@Override
	public void setListener(PageCurlingListener listener) {
		this.listener = listener;
	}

	@Override
	public void startFoldingNext() {
		// Runs on a new thread, so the caller returns before the target page is rendered.
		Thread foldingThread = new Thread() {
			@Override
			public void run() {
				// Does nothing on the last page; no event is created and nothing is activated.
				if (pdf.getPage() < pdf.getPageCount()) {
					event = new PageCurlingEvent();
					event.type = 1;
					event.step = 0;
					view.getInteractionService().prohibit(DoublePageCurlingProcessor.this);

					fireNeedLoadingStart();
					
					int page = pdf.getPage();
					int pageNum = page + 1;
					// Two pages ahead in double-page viewing when that page exists, otherwise one:
					// from page 4, page 6 if valid, else page 5.
					if (pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && pdf.isValidPage(pdf.getPage() + 2)) pageNum = page + 2; 
					
					{
						// Renders the target synchronously on this thread between the loading
						// start and end notifications.
						renderedPdf.getBasicSyncAndDisposeTilesIf(pageNum);
					}

					fireNeedLoadingEnd();
					
					event.newPageRenderDataPrepared = true;
					// Activation, and with it the started notification, happens only after the
					// page is ready.
					activate(true);
				} 
			}
		};
		foldingThread.start();
	}

	@Override
	public void startFoldingPrev() {
		Thread foldingThread = new Thread() {
			@Override
			public void run() {
				if (pdf.hasPrevPage()) {
					event = new PageCurlingEvent();
					event.type = 2;
					event.step = 0;
					view.getInteractionService().prohibit(DoublePageCurlingProcessor.this);
					
					fireNeedLoadingStart();
					
					int page = pdf.getPage();
					int pageNum = page - 1;
					// Two pages back in double-page viewing when valid, otherwise one: from page
					// 6, page 4 if valid, else page 5.
					if (pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && pdf.isValidPage(pdf.getPage() - 2)) pageNum = page - 2;
					
					{
						renderedPdf.getBasicSyncAndDisposeTilesIf(pageNum);
					}
					
					fireNeedLoadingEnd();
					
					activate(true);
				} 
			}
		};
		foldingThread.start();
	}

}
