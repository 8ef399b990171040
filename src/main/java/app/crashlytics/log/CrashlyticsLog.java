package app.crashlytics.log;

import android.util.Log;

/** The crash reporter's own log. */
public class CrashlyticsLog {
    private static final CrashlyticsLog INSTANCE = new CrashlyticsLog();
    private static final String TAG = "Crashlytics";

    public static CrashlyticsLog getInstance() {
        return INSTANCE;
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void warning(String message) {
        Log.w(TAG, message);
    }
}
