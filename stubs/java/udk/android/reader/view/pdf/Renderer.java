/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import udk.android.reader.pdf.PDF;

/**
 * Draws frames of a PDFView: the background, then the current page (and its partner in
 * double-page viewing) from the page images RenderedPDF gets from the engine core. The stand-in
 * core has no annotation or sticker layers, so the overlay passes draw nothing.
 */
public class Renderer {
	private final PDFViewInner inner;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private volatile boolean started, disposed;
	private int lastRenderedPage;

	public Renderer(PDFViewInner inner) {
		this.inner = inner;
	}

	public void initStart() {
		started = true;
		final PDFView view = inner.getOutter();
		view.post(new Runnable() {
			@Override
			public void run() {
				view.invalidate();
			}
		});
	}

	public void dispose() {
		disposed = true;
		started = false;
	}

	public void renderFrameForCurrentPage(Canvas canvas, boolean quickRender) {
		if (canvas == null || disposed) return;
		PDFView view = inner.getOutter();
		canvas.drawColor(GlobalConfigurationService.getInstance().getDefaultBackgroundColor());
		inner.renderCustomBackground(canvas);
		PDF pdf = view.getPDF();
		if (inner.isSkipBasicRender() || !pdf.isOpened()) return;
		RenderedPDF rp = view.getRenderedPDF();
		int page = pdf.getPage();
		drawPage(canvas, rp, page, rp.getBounds());
		if (view.isDoublePageViewing() && pdf.isValidPage(page + 1)) {
			RectF b = rp.getBounds();
			drawPage(canvas, rp, page + 1, new RectF(b.right, b.top, b.right + b.width(), b.bottom));
		}
		lastRenderedPage = page;
	}

	private void drawPage(Canvas canvas, RenderedPDF rp, int page, RectF bounds) {
		RenderDataSet data = rp.getBasicAsync(page, false);
		Bitmap bmp = data == null ? null : data.getPartBitmap(0);
		if (bmp == null) {
			Paint white = new Paint();
			white.setColor(Color.WHITE);
			canvas.drawRect(bounds, white);
			return;
		}
		canvas.drawBitmap(bmp, null, bounds, paint);
	}

	public void renderSinglePageOverlayStack(Canvas canvas, int page, float zoom, float x, float y) {
		// no annotation layers in the stand-in core
	}

	public boolean renderFrameForCurrentPageOverlayAnnotationOnPresenter(Canvas canvas) {
		return false;
	}

	public boolean renderFrameForCurrentPageOverlayAnnotationOnTopLayer(Canvas canvas) {
		return false;
	}

	public boolean renderFrameForCurrentPageOverlaySticker(Canvas canvas, boolean quickRender) {
		return false;
	}

	/** True when the page last drawn is still the current one. */
	public boolean isLastRenderMaybe() {
		return started && lastRenderedPage == inner.getOutter().getPDF().getPage();
	}

	public void clearPrevRenderPage() {
		lastRenderedPage = 0;
	}
}
