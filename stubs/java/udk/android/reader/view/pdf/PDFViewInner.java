/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

import android.graphics.Canvas;
import android.view.View;

import udk.android.util.Workable;

/** The drawing child of a PDFView (PDFViewSurface): renders the current page frame. */
interface PDFViewInner {
	boolean isValidSurface();

	View asView();

	PDFView getOutter();

	void requestRender(Workable<Canvas> workable);

	void setVisibility(int visibility);

	void renderCustomBackground(Canvas canvas);

	void renderFrameForCurrentPage(Canvas canvas, boolean quickRender);

	boolean renderFrameForCurrentPageOverlayAnnotationOnPresenter(Canvas canvas);

	boolean renderFrameForCurrentPageOverlayAnnotationOnTopLayer(Canvas canvas);

	boolean renderFrameForCurrentPageOverlaySticker(Canvas canvas, boolean quickRender);

	boolean isSkipBasicRender();

	boolean isLastRenderMaybe();

	void clearPrevRenderPage();
}
