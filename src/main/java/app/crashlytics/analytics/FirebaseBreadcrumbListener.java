/*
 * Turns each analytics event it hears into a breadcrumb string and hands it to the receiver
 * registered through setReceiver. Events that arrive before a receiver is set are dropped without
 * any log line.
 */
package app.crashlytics.analytics;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import app.crashlytics.breadcrumbs.BreadcrumbEmitter;
import app.crashlytics.breadcrumbs.BreadcrumbReceiver;
import app.crashlytics.log.CrashlyticsLog;

public class FirebaseBreadcrumbListener implements AnalyticsEventListener, BreadcrumbEmitter {
    private BreadcrumbReceiver receiver;

    /**
     * Builds {"name": name, "parameters": {...}} with one JSON entry per Bundle key; for example,
     * name "x" with key a=1 gives {"name":"x","parameters":{"a":1}}.
     */
    private static String serializeEvent(String name, Bundle params) throws JSONException {
        JSONObject parameters = new JSONObject();
        for (String key : params.keySet()) {
            parameters.put(key, params.get(key));
        }
        JSONObject event = new JSONObject();
        event.put("name", name);
        event.put("parameters", parameters);
        return event.toString();
    }

    @Override
    public void setReceiver(BreadcrumbReceiver analyticsReceiver) {
        this.receiver = analyticsReceiver;
        CrashlyticsLog.getInstance().debug("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override
    public void onEvent(String name, Bundle params) {
        // Reads the receiver once into a local, so a setReceiver call on another thread cannot
        // change it between the null check and the call.
        BreadcrumbReceiver localReceiver = this.receiver;
        if (localReceiver != null) {
            try {
                // The "$A$:" prefix goes in front of the JSON text, so the receiver gets one
                // string per event.
                localReceiver.onBreadcrumb("$A$:" + serializeEvent(name, params));
            } catch (JSONException exception) {
                CrashlyticsLog.getInstance().warning("Unable to serialize Firebase Analytics event to breadcrumb.");
            }
        }
    }
}
