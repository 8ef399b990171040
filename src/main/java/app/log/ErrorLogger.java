package app.log;

import android.util.Log;

/** Logs exceptions that the app catches and goes on from. */
public class ErrorLogger {
    private static final String TAG = "ebooklib";

    public static void log(Throwable e) {
        Log.w(TAG, Log.getStackTraceString(e));
    }

    public static void logError(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
