/*
 * Declares what a relative-layout viewer container must provide: reading and setting the zoom
 * scale and its minimum, page bounds, interactivity, zoom state, page invalidation and recycling.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.widget.RelativeLayout;

abstract class BaseViewerLayout extends RelativeLayout {

	public BaseViewerLayout(Context context) {
		super(context);
	}

	abstract float getScale();

	abstract void setScale(float newScale);

	abstract void setPageBounds(int left, int top, int right, int bottom);

	abstract void setInteractive(boolean interactive);
	
	abstract void setMinScale(float scale);
	
	abstract boolean isZoomed();
	
	abstract void invalidatePages();

	abstract void recycle();

}
