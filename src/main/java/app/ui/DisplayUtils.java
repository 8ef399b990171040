package app.ui;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;

/**
 * Display helpers for the reader's widgets: dp to pixels with the context's display metrics, and
 * logging of exceptions that a widget swallows.
 */
public class DisplayUtils {

    private static final String TAG = "DisplayUtils";

    public static float toPixels(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
