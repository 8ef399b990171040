package udk.android.reader.view.pdf.pagecurl;

import android.graphics.Canvas;
import android.graphics.PointF;

import udk.android.reader.view.pdf.Renderer;

/**
 * Page-turn effect of the PDF view: it is activated by a drag or started for the next or previous
 * page, draws itself over the page on each frame and reports the fold to its listener.
 */
public interface PageCurlingProcessor {

	void activate(PointF touchOffset);

	void confirmStartActivated(PointF touch);

	void drawEffect(Canvas canvas, Renderer viewRenderer);

	void startFoldingNext();

	void startFoldingPrev();

	boolean isActivated();

	PageCurlingEvent getEvent();

	void setListener(PageCurlingListener listener);

	void removeListener();
}
