/*
 * Keeps the app's persisted settings in the default SharedPreferences as static getter and setter
 * pairs. Each pair is linked only by a shared key string, and the getter returns a default when
 * the key is absent. The class also checks and requests media and storage permissions that differ
 * by Android API level. It turns an incoming encoded link into a parameter map with the device id
 * appended, and copies library info from the server into LibraryDatabase through LibraryMaster. It
 * appends diagnostic text to a log file when file logging is enabled, and maps a push-message
 * Bundle into an FCMForm.
 */
package app.settings;

import com.welvidex.ebooklib.R;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welvidex.ebooklib.retrofit.XmlForm.FCMForm;
import com.welvidex.ebooklib.retrofit.XmlForm.Info;
import com.welvidex.ebooklib.retrofit.XmlForm.Label;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.content.LibraryMaster;
import app.database.LibraryDatabase;
import app.download.ByteCodec;
import app.download.DeviceIdProvider;
import app.storage.StoragePaths;

/**
 * Every member is static and takes its Context or database as an argument, so calls go through
 * AppSettings.method(...) and no instance state is shared between calls.
 */
public abstract class AppSettings {
    /**
     * Checks whether the media/storage permissions required for the current SDK level are granted.
     */
    public static boolean hasStoragePermissions(Activity activity) {
        // On API 35 and up, four runtime permissions must all be granted, including partial media
        // access and phone state; if any one is denied, the result is false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            int status1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            int status2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);
            int status3 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO);
            int status4 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            if (status1 == PackageManager.PERMISSION_GRANTED &&
                    status2 == PackageManager.PERMISSION_GRANTED &&
                    status3 == PackageManager.PERMISSION_GRANTED &&
                    status4 == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34 checks the same four permissions as the API 35 branch, but the lists are
            // written separately, so editing one leaves the other unchanged.
            int status1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            int status2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);
            int status3 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO);
            int status4 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            if (status1 == PackageManager.PERMISSION_GRANTED &&
                    status2 == PackageManager.PERMISSION_GRANTED &&
                    status3 == PackageManager.PERMISSION_GRANTED &&
                    status4 == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            // Only API 33 itself reaches here, since 34 and above were caught earlier;
            // READ_MEDIA_VISUAL_USER_SELECTED is not checked at this level.
            int status2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);
            int status3 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO);
            int status4 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            if (status2 == PackageManager.PERMISSION_GRANTED &&
                    status3 == PackageManager.PERMISSION_GRANTED &&
                    status4 == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            // Every level below 33 falls through to the legacy read/write storage pair plus phone
            // state. WAKE_LOCK and MANAGE_EXTERNAL_STORAGE, which requestStoragePermissions asks
            // for, are checked on no level, so their state never changes the result.
            int status1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            int status2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            int status3 = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (status1 == PackageManager.PERMISSION_GRANTED &&
                    status2 == PackageManager.PERMISSION_GRANTED &&
                    status3 == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * Requests permissions for the current API level; the result arrives in the activity's
     * onRequestPermissionsResult with requestCode. The rationale check on WRITE_EXTERNAL_STORAGE
     * picks between two branches whose lists are identical from API 33 up. Below 33, the list
     * sent when a rationale is due also includes READ_PHONE_STATE.
     */
    public static void requestStoragePermissions(Activity activity, int requestCode) {
        // The rationale answer only chooses which of two branches runs. At each API level both
        // branches send exactly the same permission list, so the request made is the same either
        // way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // From API 33 up, each list adds WAKE_LOCK and WRITE_EXTERNAL_STORAGE to the
                // permissions that hasStoragePermissions checks for that level.
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else {
                // Below API 33 the request also names MANAGE_EXTERNAL_STORAGE alongside the legacy
                // storage pair and phone state.
                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {

                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else {

                ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Like almost every setter here, this writes with commit(), which blocks until the value is
     * saved to disk; the boolean success result is ignored.
     */
    public static void setAppLoginMode(Context context, String str) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("APP_LOGIN_MODE", str);
        editor.commit();
    }

    /**
     * Returns an empty string until setAppLoginMode has stored a value.
     */
    public static String getAppLoginMode(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("APP_LOGIN_MODE", "");
    }

    /**
     * Reads the same APP_START_INFO key that setAppStartInfo writes, boxed as a Boolean; false
     * when it was never set.
     */
    public static Boolean getAppStartInfo(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("APP_START_INFO", false);
    }

    /**
     * Ignores both the context and the stored preferences and returns true on every call.
     */
    public static Boolean getAlwaysTrue(Context context) {
        return true;
    }


    public static void setAppStartInfo(Context context, Boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("APP_START_INFO", flag);
        editor.commit();
    }

    /**
     * Returns an empty string when no mode has been stored under APP_MODE.
     */
    public static String getAppMode(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("APP_MODE", "");
    }

    public static void setAppMode(Context context, String str) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("APP_MODE", str);
        editor.commit();
    }

    public static void setViewerThemeNum(Context context, int num) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("VIEWER_THEME_NUM", num);
        editor.commit();
    }

    public static boolean isAutoOpenUse(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("AUTOOPEN_USE", false);
    }

    public static boolean isBookstyleUse(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("BOOKSTYLE_USE", false);
    }

    public static boolean isNightMode(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("NIGHT_MODE", false);
    }

    /**
     * Defaults to true, unlike most flags here, so network use counts as on until setNetUse(false)
     * is stored.
     */
    public static boolean isNetUse(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("NET_USE", true);
    }

    public static boolean isGuestLogin(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("GUEST_LOGIN", false);
    }

    /**
     * Also defaults to true: page sync stays on until it is explicitly turned off.
     */
    public static boolean isPagesyncUse(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("PAGESYNC_USE", true);
    }

    public static boolean isNotesyncUse(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("NOTESYNC_USE", false);
    }

    public static boolean isPushUse(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("PUSH_USE", false);
    }

    public static boolean isScreenBrightUse(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("SCREEN_BRIGHT_USE", false);
    }

    /**
     * Returns 1.0f when no brightness is stored. SharedPreferences.getFloat throws
     * ClassCastException if SCREEN_BRIGHTNESS holds another type, such as an int, and that case is
     * handled below.
     */
    public static float getScreenBrightness(Context context) {
        float result;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            result = sharedPref.getFloat("SCREEN_BRIGHTNESS", 1.0f);
        } catch (ClassCastException e) {
            // Overwriting the key with a float means the next read succeeds instead of throwing
            // again.
            setScreenBrightness(context, 1.0f);
            result = 1.0f;
        }

        return result;
    }

    public static void setScreenBrightness(Context context, float brightness) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putFloat("SCREEN_BRIGHTNESS", brightness);
        editor.commit();
    }

    public static boolean isScreenRotate(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("SCREEN_ROTATE", false);
    }

    /**
     * Read on every call of writeLog and writeLogWithStack; false by default, so file logging
     * stays off until setWriteLogFile(true).
     */
    public static boolean isWriteLogFile(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("WRITE_LOG_FILE", false);
    }

    /**
     * TTS auto play defaults to true, while the other TTS flags default to false.
     */
    public static boolean isTtsAutoPlay(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("TTS_AUTO_PLAY", true);
    }

    public static boolean isTtsTextFilter(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("TTS_TEXT_FILTER", false);
    }

    public static boolean isTtsTimerUse(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("TTS_TIMER_USE", false);
    }

    /**
     * Voice index, 0 when unset; neither this getter nor setTtsVoiceSelect checks a range.
     */
    public static int getTtsVoiceSelect(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt("TTS_VOICE_SELECT", 0);
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean isFcmPushServer(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("FCM_PUSH_SERVER", true);
    }

    public static boolean isTouchSpace(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("TOUCH_SPACE", false);
    }

    /**
     * The key MOVETOVOLUMEKEY has no underscores; setMoveToVolumeKey writes the identical string.
     */
    public static boolean isMoveToVolumeKey(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("MOVETOVOLUMEKEY", false);
    }

    /**
     * Defaults to true; the key carries a _BOOLEAN suffix that setShowGuideImage must match
     * exactly.
     */
    public static boolean isShowGuideImage(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("SHOW_GUIDE_IMAGE_BOOLEAN", true);
    }

    /**
     * Empty string until setFcmToken stores a token.
     */
    public static String getFcmToken(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("FCM_TOKEN", "");
    }

    public static void setFcmToken(Context context, String token) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("FCM_TOKEN", token);
        editor.commit();
    }

    /**
     * Unlike the other string getters, this returns null rather than an empty string when nothing
     * is stored, so callers have to handle null.
     */
    public static String getGlobalSetting(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("GLOBAL_SETTING", null);
    }

    public static void setGlobalSetting(Context context, String result) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("GLOBAL_SETTING", result);
        editor.commit();
    }

    /**
     * User id is stored under the bare key ID and is empty when never set; updateMatchingLibrary
     * clears it to an empty string.
     */
    public static String getUserId(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("ID", "");
    }

    public static void setUserId(Context context, String str) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("ID", str);
        editor.commit();
    }

    /**
     * Login flag kept as a string, "N" when unset; updateMatchingLibrary writes "N" when it signs
     * the user out.
     */
    public static String getLoginYn(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("LOGIN_YN", "N");
    }

    public static void setLoginYn(Context context, String str) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("LOGIN_YN", str);
        editor.commit();
    }

    /**
     * The prefix is removed and a leading '?' dropped. The rest is passed through ByteCodec.decode
     * and made a String with the platform default charset, then "&uuid=<device id>" is appended.
     * Each name=value pair becomes a map entry with a URL-decoded value. A later duplicate name
     * replaces an earlier one, so the appended uuid wins over any uuid already in the data. Errors
     * in the try are printed, and the entries collected so far are returned.
     */
    public static HashMap parseUrlParams(String data, Context context) {
        HashMap orderParam = new HashMap();
        String orderNo = "";

        String new_data = "";

        // strip the app's URL scheme prefix (string resource) or a fixed-length prefix
        if (data.toLowerCase().startsWith(context.getString(R.string.content_scheme))) {
            // Only the input is lowercased before the prefix test, so the match ignores case on
            // the data side only; the resource's length is then cut off the original string.
            new_data = data.substring(context.getString(R.string.content_scheme).length());
        } else {
            // Any other input loses its first 33 characters; input shorter than that throws
            // StringIndexOutOfBoundsException here, outside the try, so it reaches the caller.
            new_data = data.substring(33);
        }

        // Only one leading '?' is removed; any further '?' characters stay in the text passed to
        // decode.
        if (new_data.startsWith("?")) {
            new_data = new_data.substring(1, new_data.length());
        }

        // trim() removes whitespace and control characters at both ends of the decoded text before
        // the uuid is appended.
        String urlParams = new String(ByteCodec.decode(new_data)).trim();
        String uuid = DeviceIdProvider.getDeviceId(context);

        // Appended before splitting, so uuid is parsed like any other pair; in the non-bare branch
        // it stays inside the segment after the '?'.
        urlParams += "&uuid=" + uuid;
        try {
            String[] params;

            // boolean string resource: whether the decoded data is a bare query string
            if (Boolean.parseBoolean(context.getString(R.string.enable_under_market_ver9))) {
                // Bare mode: the whole decoded text is the query, e.g. "id=7&type=a" plus the
                // appended uuid yields three entries: id, type and uuid.
                params = urlParams.split("&");
            } else {
                // Boolean.parseBoolean gives true only for "true" in any case, so every other
                // resource value selects this branch. Only the text between the first and second
                // '?' is used; with no '?' at all, index 1 is out of bounds, the exception is
                // caught below and the map is returned empty.
                params = urlParams.split("\\?")[1].split("&");
            }

            for (int i = 0; i < params.length; i++) {
                String[] p = params[i].split("=");
                String name = p[0];

                // Exactly one '=' gives a value. "a=b" maps a to the decoded "b". "flag", "a="
                // (split drops the trailing empty part) and "a=b=c" all map their name to an empty
                // string.
                if (p.length == 2) {
                    // URLDecoder turns '+' into a space and %XX escapes into UTF-8 characters; a
                    // malformed escape throws IllegalArgumentException, which stops the loop with
                    // the earlier pairs kept.
                    orderNo = URLDecoder.decode(params[i].split("=")[1], "UTF-8");
                    orderParam.put(name, orderNo);
                } else {
                    orderParam.put(name, "");
                }

            }
        } catch (Exception exxx) {
            exxx.printStackTrace();
        }

        return orderParam;
    }

    /**
     * Finds the first element of list whose LM_ID equals redInfo's id, compared case-sensitively,
     * and returns true; returns false if none matches. Each element must be a HashMap, or the cast
     * throws ClassCastException. On a match, if the signed-in user id equals that id ignoring case
     * and app_disp_yn is "N" ignoring case, the stored user id and login flag are cleared. The row
     * is then rewritten by updateLibraryInfo, whose failures are printed and do not change the
     * return value.
     */
    public static boolean updateMatchingLibrary(LibraryDatabase database, Context context, ArrayList list, Info redInfo) {
        boolean result = false;
        for (int i = 0; i < list.size(); i++) {
            String id = (String) ((HashMap) list.get(i)).get("LM_ID");
            if (redInfo.getId().equals(id)) {
                result = true;

                String nowId = AppSettings.getUserId(context);

                if (nowId.equalsIgnoreCase(redInfo.getId()) && redInfo.getApp_disp_yn().equalsIgnoreCase("N")) {
                    AppSettings.setUserId(context, "");
                    AppSettings.setLoginYn(context, "N");
                }

                try {
                    updateLibraryInfo(database, redInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stops at the first match, so later entries with the same LM_ID are never
                // examined.
                break;
            }
        }

        return result;
    }

    /**
     * Copies info's fields into the stored library row through LibraryMaster.updateLibraryDetails
     * and returns its result. Returns -1 when info is null or when any step throws, for instance
     * getLogin_ui() or getLabel() returning null, or a JSON error; the catch turns those into -1.
     */
    public static int updateLibraryInfo(LibraryDatabase database, Info info) {
        int result = -1;
        if (info == null) {
            return result;
        }
        try {
            String lib_id = info.getId();
            String lib_name = info.getTitle();
            String hmac_key = info.getHmac_key();
            String logo_url = info.getLogo_url();
            String lib_url = info.getSite_url();
            String gnb_color = info.getGnb_color();
            String lib_name_color = info.getTitle_color();
            String select_color = info.getRollover_color();
            String unselect_color = info.getRollout_color();
            String closing_yn = info.getClosing_yn();
            String app_disp_yn = info.getApp_disp_yn();
            String etc_info = info.getEtc_info();
            String gbi_yn = info.getGbi_yn();

            // xml json 변환시킴
            String login_ui = info.getLogin_ui().getType();
            // Labels are kept as one string: a JSON array with one object per label holding order,
            // type and text, in the order the list returns them.
            List<Label> label = info.getLogin_ui().getLabel();
            JSONArray labelArr = new JSONArray();
            for (Label l : label) {
                JSONObject login_label = new JSONObject();
                login_label.put("order", l.getOrder());
                login_label.put("type", l.getType());
                login_label.put("text", l.getText());

                labelArr.put(login_label);
            }

            result = LibraryMaster.updateLibraryDetails(database, lib_id, lib_name, hmac_key, logo_url, lib_url,
                    gnb_color, lib_name_color, select_color, unselect_color, closing_yn, app_disp_yn, etc_info, gbi_yn, login_ui, labelArr.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Uses the same field mapping as updateLibraryInfo but creates a row through
     * LibraryMaster.insertLibrary, also passing gov_url. Returns -1 for null info or any
     * exception, and otherwise insertLibrary's result.
     */
    public static int insertLibraryInfo(LibraryDatabase database, Info info, String gov_url) {
        int result = -1;
        if (info == null) {
            return result;
        }
        try {
            String lib_id = info.getId();
            String lib_name = info.getTitle();
            String hmac_key = info.getHmac_key();
            String logo_url = info.getLogo_url();
            String lib_url = info.getSite_url();
            String gnb_color = info.getGnb_color();
            String lib_name_color = info.getTitle_color();
            String select_color = info.getRollover_color();
            String unselect_color = info.getRollout_color();
            String closing_yn = info.getClosing_yn();
            String app_disp_yn = info.getApp_disp_yn();
            String etc_info = info.getEtc_info();
            String gbi_yn = info.getGbi_yn();

            // login UI type and labels as a JSON array
            String login_ui = info.getLogin_ui().getType();
            List<Label> label = info.getLogin_ui().getLabel();
            JSONArray labelArr = new JSONArray();
            for (Label l : label) {
                JSONObject login_label = new JSONObject();
                login_label.put("order", l.getOrder());
                login_label.put("type", l.getType());
                login_label.put("text", l.getText());

                labelArr.put(login_label);
            }
            // Beyond the copied fields, the insert passes null as its second argument, the fixed
            // "N" just before gov_url, and an empty string after app_disp_yn; these values are set
            // here, not taken from info.
            result = LibraryMaster.insertLibrary(database, null, lib_id, lib_name, hmac_key, logo_url, lib_url, gnb_color, lib_name_color, select_color, unselect_color, "N", gov_url,
                    closing_yn, app_disp_yn, "", etc_info, gbi_yn, login_ui, labelArr.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void setAutoOpenUse(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("AUTOOPEN_USE", flag);
        editor.commit();
    }

    public static void setMoveToVolumeKey(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("MOVETOVOLUMEKEY", flag);
        editor.commit();
    }

    public static void setBookstyleUse(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("BOOKSTYLE_USE", flag);
        editor.commit();
    }

    public static void setNightMode(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("NIGHT_MODE", flag);
        editor.commit();
    }

    public static void setNetUse(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("NET_USE", flag);
        editor.commit();
    }

    public static void setGuestLogin(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("GUEST_LOGIN", flag);
        editor.commit();
    }

    public static void setPagesyncUse(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("PAGESYNC_USE", flag);
        editor.commit();
    }

    public static void setNotesyncUse(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("NOTESYNC_USE", flag);
        editor.commit();
    }

    /**
     * Pairs with isPushUse, which returns false until this stores true.
     */
    public static void setPushUse(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("PUSH_USE", flag);
        editor.commit();
    }

    /**
     * Records whether the push setting has been confirmed with the server.
     */
    public static void setPushChecked(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("PUSH_CHECKED", flag);
        editor.commit();
    }

    /**
     * Records that the stored library data changed (set when a library is removed).
     */
    public static void setLibraryChanged(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("LIBRARY_CHANGED", flag);
        editor.commit();
    }

    public static void setNativeAudiobookPlayerUse(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("NATIVE_AUDIOBOOK_PLAYER_USE", flag);
        editor.commit();
    }

    public static void setScreenBrightUse(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("SCREEN_BRIGHT_USE", flag);
        editor.commit();
    }

    public static void setScreenRotate(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("SCREEN_ROTATE", flag);
        editor.commit();
    }

    /**
     * Takes effect on the next log call, since both writeLog and writeLogWithStack read the flag
     * each time.
     */
    public static void setWriteLogFile(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("WRITE_LOG_FILE", flag);
        editor.commit();
    }

    public static void setTtsAutoPlay(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("TTS_AUTO_PLAY", flag);
        editor.commit();
    }

    public static void setTtsTextFilter(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("TTS_TEXT_FILTER", flag);
        editor.commit();
    }

    public static void setTtsTimerUse(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("TTS_TIMER_USE", flag);
        editor.commit();
    }

    /**
     * Stores the index as given, with no bounds check.
     */
    public static void setTtsVoiceSelect(Context context, int index) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("TTS_VOICE_SELECT", index);
        editor.commit();
    }

    public static void setFcmPushServer(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("FCM_PUSH_SERVER", flag);
        editor.commit();
    }

    public static void setTouchSpace(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("TOUCH_SPACE", value);
        editor.commit();
    }

    public static void setShowGuideImage(Context context, boolean check) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("SHOW_GUIDE_IMAGE_BOOLEAN", check);
        editor.commit();
    }

    /**
     * Defaults to 1, not 0, when no bookshelf id has been stored.
     */
    public static int getCurrentBookshelfId(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt("CURRENT_BOOKSHELFID", 1);
    }

    public static void setCurrentBookshelfId(Context context, int index) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("CURRENT_BOOKSHELFID", index);
        editor.commit();
    }

    /**
     * LIBRARYLIST_VERSION, LIBRARY_VERSION and LIBRARY_XML_VERSION are three independent keys;
     * writing one leaves the other two unchanged.
     */
    public static String getLibraryListVersion(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("LIBRARYLIST_VERSION", "");
    }

    public static void setLibraryListVersion(Context context, String xmlVersion) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("LIBRARYLIST_VERSION", xmlVersion);
        editor.commit();
    }

    public static String getLibraryVersion(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("LIBRARY_VERSION", "");
    }

    public static void setLibraryVersion(Context context, String xmlVersion) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("LIBRARY_VERSION", xmlVersion);
        editor.commit();
    }

    public static void setLibraryUrl(Context context, String libUrl) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("LIBRARY_URL", libUrl);
        editor.commit();
    }

    public static void setUserstyleUse(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("USERSTYLE_USE", flag);
        editor.commit();
    }

    public static boolean isUserstyleUse(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("USERSTYLE_USE", false);
    }

    public static void setCurrentDownloadId(Context context, long id) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("CURRENT_DOWNLOAD_ID", id);
        editor.commit();
    }

    /**
     * Returns 0 when no download id has been stored.
     */
    public static long getCurrentDownloadId(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getLong("CURRENT_DOWNLOAD_ID", 0);
    }

    /**
     * With file logging off, the text goes to logcat at error level under tag LOG and nothing is
     * written to disk. Otherwise it is appended to log.txt in the ebook content directory,
     * followed by "\n" and then newLine(), so on Android each entry ends with two line breaks.
     */
    public static void writeLog(Context context, String data) {
        if (!isWriteLogFile(context)) {
            Log.e("LOG", data);
            return;
        }
        File logFile = new File(StoragePaths.getEbookContentDir() + File.separator + "log.txt");
        // A failed createNewFile is only printed; FileWriter opened in append mode below creates
        // the file itself when it can.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //BufferedWriter for performance, true to set append to file flag
        BufferedWriter buf = null;
        try {
            // The second argument true opens in append mode, so earlier entries in log.txt are
            // kept.
            buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(data);
            buf.append("\n");

            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike writeLog, this does nothing at all when file logging is off, so neither msg nor the
     * stack reaches logcat. When logging is on, it writes msg and then each frame's toString() on
     * its own line; a null array writes msg alone.
     */
    public static void writeLogWithStack(Context context, String msg, StackTraceElement[] stackTraceElements) {
        if (!isWriteLogFile(context)) {
            return;
        }

        File logFile = new File(StoragePaths.getEbookContentDir() + File.separator + "log.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //BufferedWriter for performance, true to set append to file flag
        BufferedWriter buf = null;
        try {
            buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(msg);
            buf.newLine();
            if (stackTraceElements != null) {
                for (int i = 0; i < stackTraceElements.length; i++) {
                    buf.append(stackTraceElements[i].toString());
                    // Each frame is followed by "\n" and then newLine(), leaving a blank line
                    // between frames on Android.
                    buf.append("\n");
                    buf.newLine();
                }
            }
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses apply() rather than commit(): the in-memory value changes at once, the disk write
     * happens in the background, and no success result is returned.
     */
    public static void setLibraryXmlVersion(Context context, String str) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("LIBRARY_XML_VERSION", str);
        editor.apply();
    }

    public static String getLibraryXmlVersion(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("LIBRARY_XML_VERSION", "");
    }

    /**
     * The key is the lowercase webview_viewmode_checked, unlike the upper-case keys elsewhere;
     * isWebviewViewmodeChecked reads the identical string.
     */
    public static void setWebviewViewmodeChecked(Context context, boolean flag) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("webview_viewmode_checked", flag);
        editor.commit();
    }

    public static boolean isWebviewViewmodeChecked(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("webview_viewmode_checked", false);
    }

    /**
     * Copies nine string fields from a push-message Bundle into a new FCMForm by fixed key names.
     * Bundle.getString returns null for an absent key, so that null is passed to the matching
     * setter.
     */
    public static FCMForm parseFcmForm(Bundle response) {
        FCMForm result = new FCMForm();
        result.setFlag(response.getString("flag"));
        result.setOrderNo(response.getString("order_no"));
        result.setMemId(response.getString("mem_id"));
        result.setTitle(response.getString("title"));
        result.setAuthor(response.getString("author"));
        result.setPublisher(response.getString("publisher"));
        result.setIssueDate(response.getString("issue_date"));
        result.setLibraryNo(response.getString("library_no"));
        result.setLinkUrl(response.getString("link_url"));
        return result;
    }
}
