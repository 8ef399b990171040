/*
 * Hosts PDF page drawing on a SurfaceView and passes each render call to a Renderer. The surface
 * holder callbacks drive the renderer's lifecycle. On creation a fresh Renderer replaces the old
 * one, which is disposed; availability is reported to the owning PDFView and the new renderer is
 * started. On destruction the valid flag is cleared and the renderer is disposed. Drawing goes
 * through requestRender, which locks the holder's canvas, hands it to the supplied work and posts
 * it back whenever a canvas was obtained. Visibility changes are mirrored into the PDFView's
 * inner-available flag.
 */
package udk.android.reader.view.pdf;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import udk.android.util.LogUtil;
import udk.android.util.Workable;

final class PDFViewSurface extends SurfaceView implements PDFViewInner, SurfaceHolder.Callback {
	
	@Override
	@SuppressLint("NewApi")
	protected final void onVisibilityChanged(View changedView, int visibility) {
		LogUtil.d("## INNER - setVisibility " + visibility);
		super.onVisibilityChanged(changedView, visibility);
	}
	
	private PDFView pdfView;
	private Renderer renderer;
	
	/**
	 * False at construction, set true at the end of surfaceCreated and cleared at the start of
	 * surfaceDestroyed; isValidSurface reports it.
	 */
	private boolean valid;
	
	PDFViewSurface(PDFView outter) {
		super(outter.getContext());
		this.pdfView = outter;
		this.getHolder().addCallback(this);
		// A renderer exists from construction so render calls can be passed on before any surface
		// is created; each surfaceCreated replaces it.
		this.renderer = new Renderer(this);
	}
	
	/**
	 * Clears the outer view's inner-available flag before disposing the current renderer; used
	 * both when a surface is replaced and when it is destroyed.
	 */
	private void disposeRenderer() {
		LogUtil.d("## DISPOSE PDFViewInner");
		this.pdfView.setInnerAvailable(false);
		this.renderer.dispose();
	}
	
	@Override
	public final boolean isValidSurface() {
		return this.valid;
	}
	
	@Override
	public View asView() {
		return this;
	}
	
	@Override
	public PDFView getOutter() {
		return this.pdfView;
	}
	
	@Override
	final public void requestRender(Workable<Canvas> workable) {
		Canvas canvas = null;
		try {
			// lockCanvas can return null when no surface is ready; the work still runs with that
			// null canvas, and posting is then skipped.
			canvas = this.getHolder().lockCanvas();
			workable.work(canvas);
		} finally {
			if (canvas != null) {
				// Errors from posting are swallowed so they do not replace an exception already
				// thrown by the work.
				try { this.getHolder().unlockCanvasAndPost(canvas); } catch (Throwable ignore) {}
			}
		}
	}
	
	@Override
	final public void setVisibility(int visibility) {
		LogUtil.d("## INNER - setVisibility " + visibility);
		this.pdfView.setInnerAvailable(visibility == View.VISIBLE);
		super.setVisibility(visibility);
	}
	
	@Override
	public final void renderCustomBackground(Canvas canvas) {
	}
	
	@Override
	public final void renderFrameForCurrentPage(Canvas canvas, boolean quickRender) {
		renderer.renderFrameForCurrentPage(canvas, quickRender);
	}
	
	@Override
	public final boolean renderFrameForCurrentPageOverlayAnnotationOnPresenter(Canvas canvas) {
		return renderer.renderFrameForCurrentPageOverlayAnnotationOnPresenter(canvas);
	}
	
	@Override
	public final boolean renderFrameForCurrentPageOverlayAnnotationOnTopLayer(Canvas canvas) {
		return renderer.renderFrameForCurrentPageOverlayAnnotationOnTopLayer(canvas);
	}
	
	@Override
	public final boolean renderFrameForCurrentPageOverlaySticker(Canvas canvas, boolean quickRender) {
		return this.renderer.renderFrameForCurrentPageOverlaySticker(canvas, quickRender);
	}
	
	final Renderer getRenderer() {
		return this.renderer;
	}
	
	@Override
	public boolean isSkipBasicRender() {
		return false;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		LogUtil.d("## INNER - SURFACE CREATED");
		// The new renderer is built before the old one is disposed; disposal turns availability
		// off, so it is set again just below from the current visibility.
		Renderer newRenderer = new Renderer(this);
		this.disposeRenderer();
		this.renderer = newRenderer;
		this.pdfView.setInnerAvailable((this.getVisibility() == View.VISIBLE));
		renderer.initStart();
		// Set last, after initStart, so isValidSurface turns true only once the new renderer has
		// been started.
		this.valid = true;
	}
	
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		LogUtil.d("## INNER - SURFACE CHANGED - " + width + " * " + height);
	}
	
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared before the renderer is torn down so isValidSurface already reports false during
		// disposal.
		this.valid = false;
		this.disposeRenderer();
		LogUtil.d("## INNER - SURFACE DESTROYED");
	}
	
	@Override
	public boolean isLastRenderMaybe() {
		return renderer.isLastRenderMaybe();
	}

	@Override
	public void clearPrevRenderPage() {
		renderer.clearPrevRenderPage();
	}

}
