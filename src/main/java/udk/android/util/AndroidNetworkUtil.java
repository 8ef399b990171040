/*
 * Reports connectivity: true when Wi-Fi, checked first, or the mobile network is connected or
 * connecting, otherwise false.
 */
package udk.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

public class AndroidNetworkUtil
{
    public static boolean isOnline(Context context)
    {
        boolean online = true;

        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            State wifiState = wifiInfo == null ? null : wifiInfo.getState();
            if (wifiState == State.CONNECTED || wifiState == State.CONNECTING)
            {
                return true;
            }

            // If this lookup returns null, the NullPointerException is caught below and the device
            // is reported offline.
            State mobileState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            if (mobileState == State.CONNECTED || mobileState == State.CONNECTING)
            {
                return true;
            }

            online = false;
        }
        catch (NullPointerException e)
        {
            online = false;
        }

        return online;
    }
}
