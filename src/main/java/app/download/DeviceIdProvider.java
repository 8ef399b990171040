package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device id sent to the library servers and used for DRM licences.
 */
public abstract class DeviceIdProvider {

    /**
     * @return ANDROID_ID, or where the device gives none, a random id kept in the preferences
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0) {
            return id;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        id = pref.getString("DEVICE_ID", "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            pref.edit().putString("DEVICE_ID", id).commit();
        }
        return id;
    }
}
