/*
 * AnalyticsEventLogger that forwards nothing anywhere and only writes a debug log line for each
 * event it is given.
 */
package app.crashlytics.analytics;

import android.os.Bundle;

import app.crashlytics.log.CrashlyticsLog;

public class NoopAnalyticsLogger implements AnalyticsEventLogger {
    @Override
    public void logEvent(String name, Bundle params) {
        CrashlyticsLog.getInstance().debug("Skipping logging Crashlytics event to Firebase, no Firebase Analytics");
    }
}
