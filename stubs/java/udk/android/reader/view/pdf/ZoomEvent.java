/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

/** A zoom change: the zoom before and after it; dontChangeScrollLockState keeps column fit on. */
public class ZoomEvent {
	public float oldZoom;
	public float newZoom;
	public boolean dontChangeScrollLockState;
}
