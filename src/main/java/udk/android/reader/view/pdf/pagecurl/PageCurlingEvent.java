package udk.android.reader.view.pdf.pagecurl;

import android.graphics.PointF;

/**
 * State of one page fold: type 1 turns to the next page and 2 to the previous one; step 1 is the
 * fixed-step phase and 2 the easing toward the destination; touch is the point the fold follows.
 */
public class PageCurlingEvent {

	public int type;
	public int step;
	public PointF touch;
	public boolean newPageRenderDataPrepared;
}
