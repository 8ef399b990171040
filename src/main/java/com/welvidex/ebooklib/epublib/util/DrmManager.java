/*
 * Wraps one process-wide DRM server from the vendor SDK. It opens protected files, checks whether
 * their license can be read, and installs or deletes licenses. getInstance builds the server once:
 * it points it at external storage and a license database, syncs its clock and sets the baseline
 * timeouts. getLicense runs requestLicense twice. The first pass may install a license from the
 * server, and the retry pass re-reads the license and decides the result. Callers set the device
 * key and user id before opening a file, as MarkAnyUtil does. Most steps also write to the app log
 * and the Crashlytics log.
 */
package com.welvidex.ebooklib.epublib.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import app.settings.AppSettings;
import app.storage.StoragePaths;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvidex.ebooklib.epublib.util.MarkAnyUtil.DrmLicenseUserMessageException;
import com.welvidex.ebooklib.util.IprUrlParam;
import com.markany.drm.xsync.DRMFile;
import com.markany.drm.xsync.DRMServer;
import com.markany.drm.xsync.ErrorCode;
import com.markany.drm.xsync.LicenseData;
import com.markany.drm.xsync.LicenseResult;
import com.markany.drm.xsync.Time;

public class DrmManager {

    String logTag = "XSyncDRMManager";

    String deviceKey = "dev0123456789";
    String vendorName = "markany";
    private static DrmManager instance;
    /**
     * Static and set by the constructor, so every log call in instance methods uses the Context
     * from the first getInstance call; contexts passed in later calls are ignored.
     */
    private static Context context;

    public DRMServer drmServer = null;

    public Time time = null;

    private DrmManager(Context context) {

        // The SDK gets the external storage root as its cache directory, and a license database
        // file under the app's data directory.
        String cacheDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        String databasePath = StoragePaths.getAppDataDir(context) + "/db/MAStorage.db";

        drmServer = new DRMServer(cacheDir, databasePath);

        drmServer.SetTimeServer("http://www.csafer.net/XSync/RTCTimer/RTCTimer.asp");
        // Must follow SetTimeServer so the clock sync uses the server configured on the line
        // above.
        drmServer.UpdateTime();

        // Baseline timeouts; each timeout retry below raises them to 12000, 3000 for one attempt
        // and then restores these values.
        drmServer.SetTimeOut(7000, 3000);

        DrmManager.context = context;

    }

    /**
     * Synchronized so concurrent first calls still build a single instance; param_context only
     * matters on the call that builds it.
     */
    public synchronized static DrmManager getInstance(Context param_context) {
        if (instance == null) {
            instance = new DrmManager(param_context);
        }
        return instance;
    }

    public boolean isDbOpened() {
        return drmServer.isDBOpened();
    }

    /**
     * Returns whatever the SDK returns, possibly null; callers check for null and IsDRMFile before
     * use.
     */
    public DRMFile openFile(String filePath) {
        DRMFile drmFile = null;
        drmFile = drmServer.OpenFile(filePath);
        return drmFile;
    }

    /**
     * Only the retry pass decides the return value; the first pass's result is only logged.
     * Example: with no license stored, pass one installs one from the server, then pass two reads
     * it back as LICENSE_TERM and returns true. An exception from either pass propagates
     * unchanged.
     */
    public boolean getLicense(DRMFile drmFile, IprUrlParam urlParam)
            throws Exception {

        AppSettings.writeLog(context, "start DRMManager getLicense");

        boolean result = requestLicense(drmFile, false, urlParam);

        AppSettings.writeLog(context, "getLicense : " + result);

        result = requestLicense(drmFile, true, urlParam);

        AppSettings.writeLog(context, "getLicense : " + result);

        return result;
    }

    /**
     * Reads the file's current license into a fresh LicenseData. If it is unreadable, the license
     * type is logged, and an expired one is replaced at once. On the retry pass any unreadable
     * license ends in false. If it is readable, unlimited, term-limited and non-DRM files count as
     * success, and expired or unknown types throw. When the first pass ends without success, a
     * license is installed from the server before returning.
     */
    public boolean requestLicense(DRMFile drmFile, boolean isRetry,
                                  IprUrlParam urlParam) throws Exception {

        boolean isSuccess = false;
        // LicenseData wraps a native object; delete() releases it on the normal return paths and
        // before the generic exceptions.
        LicenseData licenseData = new LicenseData();
        drmFile.GetLicense(licenseData);

        if (!licenseData.getReadable()) {
            switch (licenseData.getLicenseType()) {
                case LICENSE_NO:
                    AppSettings.writeLog(context, "LICENSE_NO");
                    break;
                case LICENSE_INVALID:
                    logError("LICENSE_INVALID");
                    AppSettings.writeLog(context, "LICENSE_INVALID");
                    break;
                case LICENSE_INVALID_TERM:
                    Log.e(logTag, "Start Date : " + licenseData.getStartDate());
                    Log.e(logTag, "End Date : " + licenseData.getEndDate());

                    logError("LICENSE_INVALID_TERM");
                    AppSettings.writeLog(context, "LICENSE_INVALID_TERM");
                    break;
                case LICENSE_INVALID_DEVICE_KEY:
                    logError("LICENSE_INVALID_DEVICE_KEY");
                    AppSettings.writeLog(context, "LICENSE_INVALID_DEVICE_KEY");
                    break;
                case LICENSE_INVALID_DOMAIN:
                    logError("LICENSE_INVALID_DOMAIN");
                    AppSettings.writeLog(context, "LICENSE_INVALID_DOMAIN");
                    break;
                case LICENSE_INVALID_UID:
                    logError("LICENSE_INVALID_UID");
                    AppSettings.writeLog(context, "LICENSE_INVALID_UID");
                    break;
                case LICENSE_INVALID_VERSION:
                    logError("LICENSE_INVALID_VERSION");
                    AppSettings.writeLog(context, "LICENSE_INVALID_VERSION");
                    break;
                case LICENSE_ROLLBACK:
                    logError("LICENSE_ROLLBACK");
                    AppSettings.writeLog(context, "LICENSE_ROLLBACK");
                    break;
                case LICENSE_EXPIRED: {
                    logError("LICENSE_EXPIRED");
                    AppSettings.writeLog(context, "LICENSE_EXPIRED");

                    AppSettings.writeLog(context, "Start Date : " + licenseData.getStartDate());
                    AppSettings.writeLog(context, "End Date : " + licenseData.getEndDate());

                    // Matching end dates mean the server has no longer term to offer. Example:
                    // server end_date equals the license's end date, so reinstalling would not
                    // help and the user-message exception is thrown with isDrmTermExpire true.
                    if (urlParam.end_date.equalsIgnoreCase(licenseData.getEndDate())) {
                        AppSettings.writeLog(context, "라이선스 기간이 만료되었습니다. 서버정보 " + urlParam.end_date + " 라이센스 " + licenseData.getEndDate());
                        throw new DrmLicenseUserMessageException("라이선스 기간이 만료 되었습니다.", true);
                    }

                    // install a new license right away; on time-out try once more with a longer timeout
                    int expiredInstallResult = installLicense(drmFile, urlParam);
                    // isSuccess is set only when this timeout retry runs; any other outcome leaves
                    // it false, so on the first pass the install block after the switch also runs.
                    if (ErrorCode.E_DRM_OK.swigValue() != expiredInstallResult
                            && ErrorCode.E_DRM_SESSION_DLMANAGER_DOWNLOAD_TIMEOUT == ErrorCode
                            .swigToEnum(expiredInstallResult)) {
                        AppSettings.writeLog(context, "Receiving License timed-out! - trying once again");

                        // One more attempt with the longer first timeout, after which the baseline
                        // values are restored whatever the result.
                        drmServer.SetTimeOut(12000, 3000);
                        isSuccess = (installLicense(drmFile, urlParam) == ErrorCode.E_DRM_OK
                                .swigValue());
                        drmServer.SetTimeOut(7000, 3000);
                    }
                    break;
                }
                case LICENSE_TERM_NOT_YET_STARTED:
                    logError("LICENSE_TERM_NOT_YET_STARTED");
                    AppSettings.writeLog(context, "LICENSE_TERM_NOT_YET_STARTED");
                    break;
                // An unknown unreadable type is not retried: the exception reaches
                // MarkAnyUtil.checkLicense, which turns it into a null result.
                default: {
                    licenseData.delete();

                    logError("LICENSE_NONE_MATCHED");
                    AppSettings.writeLog(context, "LICENSE_NONE_MATCHED");

                    throw new Exception("LICENSE_NONE_MATCHED");
                }
            }

            // On the retry pass nothing more is installed, so a license still unreadable here
            // means failure.
            if (true == isRetry) {
                AppSettings.writeLog(context, "License acquisition failed");
                licenseData.delete();
                return false;
            }

        } else {
            AppSettings.writeLog(context, "-- License readable --");
            switch (licenseData.getLicenseType()) {
                case LICENSE_UNLIMITED: /* 무제한 */
                    isSuccess = true;
                    AppSettings.writeLog(context, "LICENSE_UNLIMITED");
                    break;
                case LICENSE_TERM: /* 기간 */
                    isSuccess = true;
                    AppSettings.writeLog(context, "LICENSE_TERM");
                    break;
                // A plain, unprotected file is treated as success so it can still be opened.
                case LICENSE_IS_NOT_DRM_FILE:
                    isSuccess = true;
                    logError("LICENSE_IS_NOT_DRM_FILE");
                    AppSettings.writeLog(context, "LICENSE_IS_NOT_DRM_FILE");
                    break;
                case LICENSE_EXPIRED:
                    logError("LICENSE_EXPIRED");
                    AppSettings.writeLog(context, "LICENSE_EXPIRED");
                    throw new DrmLicenseUserMessageException("라이선스 기간이 만료 되었습니다.", true);
                default: {
                    licenseData.delete();
                    throw new Exception("NONE_MATCHED_LICENSE");
                }
            }
        }

        // a license installed here is only reported as usable by the following retry pass
        if (!(isSuccess) && !isRetry) {

            // Runs only on the first pass; the result is reported by the retry pass that re-reads
            // the license.
            int installResult = installLicense(drmFile, urlParam);
            if (ErrorCode.E_DRM_OK.swigValue() != installResult) {
                if (ErrorCode.E_DRM_SESSION_DLMANAGER_DOWNLOAD_TIMEOUT == ErrorCode
                        .swigToEnum(installResult)) {
                    logError("Receiving License time-out!");
                    AppSettings.writeLog(context, "Receiving License timed-out! - trying once again");

                    drmServer.SetTimeOut(12000, 3000);
                    isSuccess = (installLicense(drmFile, urlParam) == ErrorCode.E_DRM_OK
                            .swigValue());
                    drmServer.SetTimeOut(7000, 3000);
                }
            }
        }
        licenseData.delete();

        return isSuccess;
    }

    /**
     * Asks the license server for a license for this file, sending "sp_pid=" plus urlParam.SPLID
     * as the parameter. Returns the raw SDK code; callers compare it with E_DRM_OK.swigValue().
     * The LicenseResult holds the server's own error code, result and description, which are only
     * logged before the native object is freed.
     */
    public int installLicense(DRMFile drmFile, IprUrlParam urlParam) {
        AppSettings.writeLog(context, "-- Install License --");
        LicenseResult licenseResult = new LicenseResult();
        String parameter = "";
        parameter += "sp_pid=" + urlParam.SPLID;
        AppSettings.writeLog(context, "\n!!!! Install Licnese 1 !!!!\n");
        int result = drmFile.InstallLicense(licenseResult, parameter);
        AppSettings.writeLog(context, "\n!!!! Install Licnese 2 !!!!\n");
        // On failure the server's reply and every id in urlParam are written to the app log for
        // diagnosis.
        if (ErrorCode.E_DRM_OK.swigValue() != result) {

            logError("1Return Error code : " + licenseResult.getErrCode());
            logError("1Server Error Result : " + licenseResult.getResult());
            logError("1Server Error Description : "
                    + licenseResult.getDescription());

            Log.e("DRMManager",
                    "1Return Error code : " + licenseResult.getErrCode());
            Log.e("DRMManager",
                    "1Return Error Result : " + licenseResult.getResult());
            Log.e("DRMManager",
                    "1Return Error Description : "
                            + licenseResult.getDescription());

            AppSettings.writeLog(context, "1Return Error code : " + result + " " + ErrorCode.swigToEnum(result));

            AppSettings.writeLog(context, "1Server Error code : " + licenseResult.getErrCode());
            AppSettings.writeLog(context, "1Server Error Result : " + licenseResult.getResult());
            AppSettings.writeLog(context, "1Server Error Description : " + licenseResult.getDescription());
            AppSettings.writeLog(context, "SPID : " + urlParam.SPID);
            AppSettings.writeLog(context, "LIBID : " + urlParam.LIBID);
            AppSettings.writeLog(context, "KPCCID : " + urlParam.KPCCID);
            AppSettings.writeLog(context, "SPCID : " + urlParam.SPCID);
            AppSettings.writeLog(context, "SPPID : " + urlParam.SPPID);
            AppSettings.writeLog(context, "SPLID : " + urlParam.SPLID);
            AppSettings.writeLog(context, "PLusergoogooID : " + urlParam.PLuserID);

        } else {
            Log.e("DRMManager", "2Return Error code : " + result + " " + ErrorCode.swigToEnum(result));

            Log.e("DRMManager",
                    "2Return Error code : " + licenseResult.getErrCode());
            Log.e("DRMManager",
                    "2Return Error Result : " + licenseResult.getResult());
            Log.e("DRMManager",
                    "2Return Error Description : "
                            + licenseResult.getDescription());
        }
        licenseResult.delete();
        return result;
    }

    /**
     * Returns false when the server is already gone; MarkAnyUtil.checkLicense calls this in its
     * finally block after every check.
     */
    public boolean stopServer() {
        boolean isSuccess = false;
        if (drmServer != null) {
            isSuccess = drmServer.Stop();
        }
        return isSuccess;
    }

    /**
     * Reads the file's current license and asks the server to delete it; true only when the SDK
     * returns E_DRM_OK.
     */
    public boolean deleteLicense(DRMFile drmFile) {
        LicenseData licenseData = new LicenseData();
        drmFile.GetLicense(licenseData);
        return ErrorCode.E_DRM_OK.swigValue() == drmServer
                .DeleteLicense(licenseData);
    }

    /**
     * Stops and frees the native server, then clears the singleton so a later getInstance builds a
     * new one.
     */
    @Override
    protected void finalize() {
        stopServer();
        drmServer.delete();
        drmServer = null;
        instance = null;
    }

    public void setDeviceKey(String deviceKey) {
        drmServer.SetDeviceKey(deviceKey);
    }

    public void setUserId(String userId) {
        drmServer.SetUserID(userId);
    }

    /**
     * Adds a line to the Crashlytics log, which is attached to a later crash report; it does not
     * record a separate error event.
     */
    private static void logError(String s) {
        FirebaseCrashlytics.getInstance().log(s);
    }

}
