/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

/** The touch state of the PDF view: the last primary pointer position. */
public class InteractionState {
	public float x1;
	public float y1;
}
