/*
 * Passes every Crashlytics event to the analytics gateway unchanged, with "clx" as the first
 * argument, through the gateway held from construction.
 */
package app.crashlytics.analytics;

import android.os.Bundle;

import app.analytics.AnalyticsGateway;

public class FirebaseEventLogger implements AnalyticsEventLogger {
    private final AnalyticsGateway firebaseAnalytics;

    public FirebaseEventLogger(AnalyticsGateway analytics) {
        this.firebaseAnalytics = analytics;
    }

    @Override
    public void logEvent(String name, Bundle params) {
        this.firebaseAnalytics.logEvent("clx", name, params);
    }
}
