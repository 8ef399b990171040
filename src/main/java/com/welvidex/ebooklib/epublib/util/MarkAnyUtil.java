/*
 * Drives the DRM steps for one downloaded file described by an IprUrlParam. decodeToFile calls
 * checkLicense and then streams the decrypted bytes into a target file. checkLicense prepares the
 * shared DrmManager, opens the file, optionally re-headers it and makes sure a license is usable.
 * removeLicense deletes the file's license. Failures become null or false plus a Crashlytics log
 * line, except DrmLicenseUserMessageException, which is passed up so its message can be shown.
 */
package com.welvidex.ebooklib.epublib.util;

import app.download.DeviceIdProvider;
import app.download.FileUtil;
import app.settings.AppSettings;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvidex.ebooklib.util.IprUrlParam;
import com.markany.drm.xsync.DRMFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class MarkAnyUtil {

    private static String TAG = "MarkAnyUtil";

    public static class DrmLicenseUserMessageException extends Exception {

        private static final long serialVersionUID = 3740054048811032277L;

        /**
         * Both places in DrmManager that throw this exception pass true here.
         */
        public Boolean isDrmTermExpire;

        public DrmLicenseUserMessageException(String message,
                                              Boolean isDrmTermExpire) {
            super(message);
            this.isDrmTermExpire = isDrmTermExpire;
        }

    }

    /**
     * Opens the DRM file and makes sure a usable license is installed for it.
     *
     * @param forceGetLicense re-header the file with the library/SP ids first
     * @return the opened DRM file, or null on failure
     * @throws DrmLicenseUserMessageException
     */
    private static DRMFile checkLicense(Context context, IprUrlParam urlParam,
                                        boolean forceGetLicense) throws DrmLicenseUserMessageException {
        AppSettings.writeLog(context, "start MarkAnyUtil checkLicense");
        DRMFile drmFile = null;
        DrmManager drmManager = null;
        String path = urlParam.markany_local_path;

        try {

            if (!FileUtil.fileExists(path)) {
                Log.e(TAG, "file not found.");
                AppSettings.writeLog(context, "file not found.");
                reportError("isFileExist file not found");
                return null;
            }

            // A closed license database ends the check with null before any file is opened.
            drmManager = DrmManager.getInstance(context);
            if (!drmManager.isDbOpened()) {
                Log.e(TAG, "DRMManager DB is not opened");
                AppSettings.writeLog(context, "DRManager DB is not opened");
                reportError("DRMManager DB is Not opened");
                return null;
            }

            // The device id and user id go to the shared server before openFile, so the license
            // check runs against this device and user.
            drmManager.setDeviceKey(DeviceIdProvider
                    .getDeviceId(context));

            drmManager.setUserId(urlParam.PLuserID);

            drmFile = drmManager.openFile(path);

            if (drmFile != null && drmFile.IsDRMFile()) {
                if (forceGetLicense) {
                    // The file is re-headed with "LIBID@SPID" and SPCID; any nonzero result ends
                    // the check with null.
                    int reHeaderResult = drmFile.ReHeader(
                            urlParam.LIBID + "@" + urlParam.SPID,
                            urlParam.SPCID);
                    if (reHeaderResult != 0) {
                        Log.d(TAG, "DRMManager drmFile.ReHeader Fail");
                        reportError("DRMMAnager drmfile.ReHeader Fail");
                        AppSettings.writeLog(context,
                                "DRMManager drmFile.ReHeader Fail");
                        return null;
                    }
                }
                if (!drmManager.getLicense(drmFile, urlParam)) {
                    Log.d(TAG, "DRMManager GetLicense Fail");
                    reportError("DRMManager GetLicense Fail");
                    AppSettings.writeLog(context, "DRMManager GetLicense Fail");
                    return null;
                }
            } else {
                Log.d(TAG, "DRMManager, not drm file");
                AppSettings.writeLog(context, "DRMManager, not drm file");
                reportError("DRMManager, not drm file");
                return null;
            }
        } catch (DrmLicenseUserMessageException e) {

            AppSettings.writeLogWithStack(context, e.getMessage(),
                    e.getStackTrace());
            reportError(e.getMessage());
            throw e;

        } catch (Exception e) {
            reportError(e.getMessage());
            AppSettings.writeLogWithStack(context, e.getMessage(),
                    e.getStackTrace());
            return null;
        } finally {
            // Runs on every path, including success; the DRMFile returned below is still read
            // afterwards by decodeToFile. A failure while stopping is ignored.
            if (drmManager != null) {
                try {
                    drmManager.stopServer();
                } catch (Exception e) {
                }
            }
        }

        return drmFile;
    }


    /**
     * Returns true only after every byte has been written and flushed. A null DRMFile or an error
     * while copying gives false, and the stream is closed in either case; an IOException from
     * close propagates.
     */
    public static boolean decodeToFile(Context context, IprUrlParam urlParam, boolean forceGetLicense,
                                       File file) throws DrmLicenseUserMessageException, IOException {

        AppSettings.writeLog(context, "start checkLicenseAndDecoding");

        FileOutputStream fis = null;

        DRMFile drmFile = checkLicense(context, urlParam, forceGetLicense);

        if (drmFile != null) {

            byte[] buffer = new byte[1024 * 4];
            try {

                fis = new FileOutputStream(file);

                int n = 0;
                // Copies in 4 KiB chunks; the read count is cast to int, and the loop ends at the
                // first zero or negative count.
                while ((n = (int) drmFile.Read(buffer)) > 0) {
                    fis.write(buffer, 0, n);
                }
                fis.flush();
                return true;
            } catch (FileNotFoundException e) {
                reportError(e.getMessage());
            } catch (Exception e) {
                reportError(e.getMessage());
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        }
        return false;
    }

    /**
     * Returns false when the database is closed, the path is not a DRM file, or the delete fails.
     * Errors while setting the device key or user id are printed and the deletion is still tried.
     */
    public static boolean removeLicense(Context context, IprUrlParam urlParam) {

        DrmManager drmManager = DrmManager.getInstance(context);
        if (!drmManager.isDbOpened()) {
            return false;
        }

        try {
            drmManager.setDeviceKey(DeviceIdProvider
                    .getDeviceId(context));
            drmManager.setUserId(urlParam.PLuserID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        DRMFile drmFile = drmManager.openFile(urlParam.markany_local_path);
        if (drmFile != null && drmFile.IsDRMFile()) {
            if (!drmManager.deleteLicense(drmFile)) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }


    /**
     * Adds a breadcrumb to the Crashlytics log rather than reporting an error event.
     */
    private static void reportError(String s) {
        FirebaseCrashlytics.getInstance().log(s);
    }

}
