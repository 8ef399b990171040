package app.drm;

import android.util.Log;

public abstract class DrmErrorMessages {
    private static String TAG = "AbookaDrmErrorMessageUtil";
    /**
     * Both codes here also map to one shared message in getErrorMessage; keep the two lists in
     * step.
     */
    public static boolean isExpiredError(long drmError) {
        if (drmError == -1055784942L || drmError == -1055784941L) {
            return true;
        }
        return false;
    }
    public static String getErrorMessage(long drmError, String strDefault) {
        if (drmError == -1055784951L) {
            return "데이터가 손상 되었습니다.";
        } else if (drmError == -1055784943L) {
            return "파일을 저장하는데 실패하였습니다.";
        } else if (drmError == -1055784942L) {
            return "유효기간이 지난 상품입니다.";
        } else if (drmError == -1055784941L) {
            return "유효기간이 지난 상품입니다.";
        } else if (drmError == 3145733L) {
            return "주문의 최대 디바이스 등록 수를 초과하였습니다.";
        } else if (drmError == -4291821559L) {
            return "인증에 실패하였습니다.";
        }
        // Unmatched codes are logged in upper-case hex and strDefault is returned.
        Log.e("inno", TAG + ", 오류가 발생하였습니다. DrmError(" + Long.toHexString(drmError).toUpperCase() +")");

        return strDefault;
    }
}
