/*
 * Reports which network type is connected as a small integer code, querying the connectivity
 * service for mobile, WiMAX and Wi-Fi in that priority order. Any lookup failure is swallowed and
 * yields 0.
 */
package app.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * 디바이스 단말기의 네트워크 접속 상태을 확인하는 유틸 클래스
 */
public abstract class NetworkStatusUtil {

    private static String logTag = "InnNetworkStatusUtil";

    private static boolean debugEnabled = false;

    /**
     * 3G, WIFI 접속 상태를 확인한다.
     *
     * @return 0 : 접속실패, 1 : WIFI, 2 : 3G, 3 : WIMAX
     */
    public static int getNetworkConnectType(Context context) {
        // Stays 0 when the service is unavailable, none of the three types is connected, or an
        // exception occurs.
        int connectType = 0;

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // 네트워크 연결상태 정보 가져오기
            if (cm != null) {
                NetworkInfo is3G = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // Type 6 is requested by its raw number rather than a named constant.
                NetworkInfo isWiMax = cm.getNetworkInfo(6);// ConnectivityManager.TYPE_WIMAX
                NetworkInfo isWIFI = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Mobile is checked first, so a device connected to both mobile and Wi-Fi reports
                // 2, not 1.
                if (is3G != null && is3G.isConnected())
                    connectType = 2;
                else if (isWiMax != null && isWiMax.isConnected())
                    connectType = 3;
                else if (isWIFI != null && isWIFI.isConnected())
                    connectType = 1;
            }
        } catch (Exception ex) {
            // The debug flag is false and nothing shown changes it, so failures return 0 without a
            // log line.
            if (debugEnabled)
                Log.v("inno", logTag + ", " + " checkNetworkConnectType : " + ex.getMessage());
        }

        return connectType;
    }//end of getNetworkConnectType
}
