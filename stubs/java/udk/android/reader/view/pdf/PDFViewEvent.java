/*
 * Stand-in for the PDF viewer engine's view layer (udk.android.reader.view.pdf), whose native
 * renderer is not available: only the members the app and the engine's Java classes call.
 */
package udk.android.reader.view.pdf;

import android.view.MotionEvent;

/** An event of the PDF view: the page it concerns and, for gestures, the motion event. */
public class PDFViewEvent {
	public int page;
	public MotionEvent motionEvent;

	public PDFViewEvent(int page, MotionEvent motionEvent) {
		this.page = page;
		this.motionEvent = motionEvent;
	}
}
