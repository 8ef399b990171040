/*
 * Sink for named events with a Bundle of parameters, implemented by FirebaseEventLogger and
 * NoopAnalyticsLogger.
 */
package app.crashlytics.analytics;

import android.os.Bundle;

public interface AnalyticsEventLogger {
    void logEvent(String eventName, Bundle bundle);
}
