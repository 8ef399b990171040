/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

/** The drawing surface of the PDF view: its size in pixels. */
public class RenderedSurface {
	public float width;
	public float height;
}
