package app.drm;

import app.download.FileUtil2;
import app.report.ConverterErrorLogger;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.inn.moadrmlib.MoaDrmJni;
import com.inn.moadrmlib.MoaDrmWrapper;
import com.welvidex.ebooklib.util.IprThreadStopDataUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public abstract class FileConverter {
    private static String TAG = "AbookaFileConverter";

    private static boolean verbose = false;
    /**
     * Static, so shared by all calls; convert resets both before each run.
     */
    private static int totalFileCount = 0, currentFileCount = 0;

    public static boolean convert(Context context, DrmFileSource drmSource, Handler callbackHandler, IprThreadStopDataUtil stopUtil) {
        try {
            if (drmSource.drmType.equals("INNODRM") || drmSource.drmType.equals("MOA") ) {
                totalFileCount = 0;
                currentFileCount = 0;

                // Counting runs first so every progress message carries the final total.
                boolean ret = countFiles(drmSource.basePath, drmSource.basePath, callbackHandler, stopUtil);
                if (ret == false) {
                    return false;
                }

                HashMap<String, Integer> rst = new HashMap<String, Integer>();
                rst.put("TOTAL_FILE_COUNT", totalFileCount);
                rst.put("CURRENT_FILE_COUNT", currentFileCount);

                // First progress message, sent before any file with CURRENT_FILE_COUNT still 0.
                Message message = new Message();
                message.what = 0;
                message.obj = rst;
                callbackHandler.sendMessage(message);

                // The counters must already be filled by countFiles at this point.
                return convertDirectory(drmSource.drmType, drmSource.basePath, drmSource.basePath, callbackHandler, stopUtil);
            } else if (drmSource.drmType.equals("NONE")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ConverterErrorLogger.log(e);
            throw e;
        }

    }

    private static boolean countFiles(String basePath, String topDirectory, Handler callbackHandler, IprThreadStopDataUtil stopUtil) {
        try {
            stopUtil.checkStop();

            File file = new File(basePath);

            // A file where a directory is expected aborts the run with false.
            if (file.isFile()) {
                return false;
            }

            File[] allFiles = file.listFiles();
            for (File sfile : allFiles) {
                if (sfile.isDirectory()) {
                    boolean ret = countFiles(sfile.getAbsolutePath(), topDirectory, callbackHandler, stopUtil);
                    if (ret == false) {
                        return false;
                    }
                } else {
                    totalFileCount++;
                }
            }

            return true;
        } catch (Exception e) {
            Log.e("inno", e.getMessage());
            throw e;
        }

    }

    private static boolean convertDirectory(String drmType, String basePath, String topDirectory, Handler callbackHandler, IprThreadStopDataUtil stopUtil) {
        try {
            stopUtil.checkStop();

            File file = new File(basePath);

            if (file.isFile()) {
                return false;
            }

            File[] allFiles = file.listFiles();
            for (File sfile : allFiles) {
                if (sfile.isDirectory()) {
                    // An exception from a subdirectory is logged and the walk moves on; only a
                    // false return stops it.
                    try {
                        boolean ret = convertDirectory(drmType, sfile.getAbsolutePath(), topDirectory, callbackHandler, stopUtil);
                        if (ret == false) {
                            return false;
                        }
                    } catch (Exception e) {
                        Log.e("inno", e.getMessage());
                    }
                } else {
                    // Likewise for a single file; a decrypt error code returns false and ends the
                    // whole run.
                    try {
                        boolean ret = convertFile(drmType, sfile.getAbsolutePath(), topDirectory, callbackHandler, stopUtil);

                        if (ret == false) {
                            return false;
                        }
                    } catch (Exception e) {
                        Log.e("inno", e.getMessage());
                    }
                }
            }

            return true;
        } catch (Exception e) {
            Log.e("inno", e.getMessage());
            throw e;
        }
    }

    private static boolean convertFile(String drmType, String fileFullPath, String topDirectory, Handler callbackHandler, IprThreadStopDataUtil stopUtil) throws IOException {
        try {
            stopUtil.checkStop();

            // Incremented before sending, so the first file reports 1 of the total.
            currentFileCount++;

            HashMap<String, Integer> rst = new HashMap<String, Integer>();
            rst.put("TOTAL_FILE_COUNT", totalFileCount);
            rst.put("CURRENT_FILE_COUNT", currentFileCount);

            Message message = new Message();
            message.what = 0;
            message.obj = rst;
            callbackHandler.sendMessage(message);

            // Path relative to topDirectory, the form moadrmIsEncrypt is asked about.
            String path = fileFullPath.replace(topDirectory, "");

            // With verbose set, only the log line runs and nothing is decrypted.
            if(verbose) {
                Log.d("inno", TAG + ", covert try : " + fileFullPath);
            } else if (drmType.equals("MOA")) {
                if (MoaDrmWrapper.moadrmIsEncrypt(path) == true) {
                    MoaDrmJni.moadrmFileDecryptRtn rtn = new MoaDrmJni.moadrmFileDecryptRtn();
                    long ierr1 = MoaDrmWrapper.moadrmFileDecrypt(fileFullPath, rtn);
                    if (ierr1 != 0L) {
                        return false;
                    }

                    new File(path).delete();
                    // Overwrites the encrypted file in place with its decrypted bytes.
                    FileUtil2.writeFile(fileFullPath, rtn.arrDecryptData);

                    if (verbose) {
                        Log.d("inno", TAG + ", covert dec : " + fileFullPath + ", size : " + rtn.arrDecryptData.length);
                    }
                }
            }

            return true;
        } catch (Exception e) {
            ConverterErrorLogger.log(e);
            throw e;
        }
    }

}
