/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Zoom of a PDFView relative to the fitted page: zoomTo sets the zoom (1 = fit) with the area to
 * keep in view, centerAt moves the view centre; listeners hear each change.
 */
public class ZoomService {
	private final PDFView view;
	private final List<ZoomListener> listeners = new ArrayList<ZoomListener>();
	private float factor = 1f;
	public RenderedSurface renderedSurface;

	ZoomService(PDFView view, RenderedSurface renderedSurface) {
		this.view = view;
		this.renderedSurface = renderedSurface;
	}

	public synchronized void addListener(ZoomListener l) {
		if (!listeners.contains(l)) listeners.add(l);
	}

	public synchronized void removeListener(ZoomListener l) {
		listeners.remove(l);
	}

	float getZoomFactor() {
		return factor;
	}

	/** The zoom at which the page fits the view. */
	public float getPageZoom(int page) {
		return view.getRenderedPDF().getZoom() / factor;
	}

	public void zoomTo(float zoom, RectF area) {
		ZoomEvent e = new ZoomEvent();
		e.oldZoom = view.getRenderedPDF().getZoom();
		List<ZoomListener> ls;
		synchronized (this) {
			ls = new ArrayList<ZoomListener>(listeners);
		}
		for (ZoomListener l : ls) l.onZoomActivated(e);
		float pageZoom = getPageZoom(view.getPDF().getPage());
		factor = pageZoom > 0 ? Math.max(1f, zoom / pageZoom) : 1f;
		e.newZoom = view.getRenderedPDF().getZoom();
		for (ZoomListener l : ls) l.onBeforeZoomEnd(e);
		for (ZoomListener l : ls) l.onZoomEnd(e);
		view.onZoomChanged();
	}

	public void centerAt(float x, float y) {
		view.refresh();
	}

	void reset() {
		factor = 1f;
	}
}
