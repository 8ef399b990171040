package udk.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

/**
 * Layout helpers: dp to pixel conversion with the context's display metrics, and the tablet check
 * by screen size class (large or bigger).
 */
public class LayoutUtil {

	public static float convertDpToPixel(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
