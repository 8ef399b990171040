/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

/** Hears the phases of a zoom of the PDF view. */
public interface ZoomListener {
	void onZoomActivated(ZoomEvent e);

	void onBeforeZoomEnd(ZoomEvent e);

	void onZoomEnd(ZoomEvent e);
}
