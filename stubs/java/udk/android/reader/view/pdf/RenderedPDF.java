/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

import udk.android.reader.pdf.PDF;

/**
 * The document as laid out in the PDFView: the current page fitted into the rendered surface and
 * centred (bounds, zoom), and a small cache of page images that the engine core renders at that
 * zoom.
 */
public class RenderedPDF {
	private static final int CACHE_PAGES = 6;

	private final PDFView view;
	private final Map<Integer, RenderDataSet> cache = new HashMap<Integer, RenderDataSet>();
	private float cachedZoom;
	private boolean prohibitPreRendering;

	RenderedPDF(PDFView view) {
		this.view = view;
	}

	/** The page's bounds in view coordinates at the fitted zoom. */
	public synchronized RectF getBounds() {
		PDF pdf = view.getPDF();
		RenderedSurface rs = view.getRenderedSurface();
		if (!pdf.isOpened() || rs.width <= 0 || rs.height <= 0) return new RectF(0, 0, rs.width, rs.height);
		int page = pdf.getPage();
		float zoom = getZoom();
		float w = pdf.getPageWidth(page, zoom);
		float h = pdf.getPageHeight(page, zoom);
		float pages = view.isDoublePageViewing() ? 2 : 1;
		float left = (rs.width - w * pages) / 2;
		float top = (rs.height - h) / 2;
		return new RectF(left, top, left + w, top + h);
	}

	/** Zoom that fits the current page (two pages side by side in double-page viewing). */
	public float getZoom() {
		PDF pdf = view.getPDF();
		RenderedSurface rs = view.getRenderedSurface();
		if (!pdf.isOpened()) return 1f;
		int page = pdf.getPage();
		float w = pdf.getPageWidth(page, 1f) * (view.isDoublePageViewing() ? 2 : 1);
		float h = pdf.getPageHeight(page, 1f);
		if (w <= 0 || h <= 0 || rs.width <= 0 || rs.height <= 0) return 1f;
		float zoom = Math.min(rs.width / w, rs.height / h) * view.getZoomService().getZoomFactor();
		pdf.setZoom(zoom);
		return zoom;
	}

	public float left() { return getBounds().left; }

	public float top() { return getBounds().top; }

	public float right() { return getBounds().right; }

	public float bottom() { return getBounds().bottom; }

	public float width() { return getBounds().width(); }

	public float height() { return getBounds().height(); }

	public float getX() { return left(); }

	public float getY() { return top(); }

	/** The page's image at the current zoom, rendered now if it is not cached yet. */
	public RenderDataSet getBasicAsync(int page, boolean highQuality) {
		PDF pdf = view.getPDF();
		if (!pdf.isOpened() || !pdf.isValidPage(page)) return null;
		float zoom = getZoom();
		synchronized (this) {
			if (zoom != cachedZoom) {
				cache.clear();
				cachedZoom = zoom;
			}
			RenderDataSet data = cache.get(page);
			if (data != null) return data;
		}
		Bitmap bmp = pdf.renderPage(page, zoom);
		if (bmp == null) return null;
		RenderDataSet data = new RenderDataSet(bmp);
		synchronized (this) {
			if (cache.size() >= CACHE_PAGES || prohibitPreRendering) cache.clear();
			cache.put(page, data);
		}
		return data;
	}

	/** Renders the page now and drops the cached images of the other pages. */
	public RenderDataSet getBasicSyncAndDisposeTilesIf(int page) {
		RenderDataSet data = getBasicAsync(page, true);
		synchronized (this) {
			cache.clear();
			if (data != null) cache.put(page, data);
		}
		return data;
	}

	public void setProhibitPreRendering(boolean prohibit) {
		this.prohibitPreRendering = prohibit;
	}

	public boolean isEbookMode() {
		return GlobalConfigurationService.getInstance().isEbookMode();
	}

	synchronized void clear() {
		cache.clear();
	}
}
