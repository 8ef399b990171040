package app.analytics;

import android.os.Bundle;

/** Where analytics events go, tagged with the origin that logs them. */
public interface AnalyticsGateway {
    void logEvent(String origin, String name, Bundle params);
}
