package app.drm;

import app.download.FileUtil2;
import app.log.ErrorLogger;
import app.source.DrmSourceBase;

import android.content.Context;

import com.inn.moadrmlib.MoaDrmJni;
import com.inn.moadrmlib.MoaDrmWrapper;
import com.welvidex.ebooklib.abooka.drm.AbookaDrmTermExpireException;

import java.io.File;

public class DrmFileSource extends DrmSourceBase {
    public String drmType = "";
    public String basePath = "";
    public String key = "";

    public DrmFileSource(String DRM_Type, String directory, String hocKey, String Key, String licenseKey) throws Exception {
        if (DRM_Type.equals("NONE")) {
            this.drmType = DRM_Type;
            // basePath always ends with a separator, so "META-INF" can be appended directly and
            // readBytes can strip it as a prefix.
            this.basePath = directory + (directory.endsWith(File.separator) ? "" : File.separator);
        } else if (DRM_Type.equals("KM")) {
            this.drmType = DRM_Type;
            this.basePath = directory + (directory.endsWith(File.separator) ? "" : File.separator);
            this.key = Key;
        } else if (DRM_Type.equals("MOA")) {
            this.drmType = DRM_Type;
            this.basePath = directory + (directory.endsWith(File.separator) ? "" : File.separator);

            // MOA needs encryption.xml under basePath; a read failure propagates out of the
            // constructor.
            String xml = new String(FileUtil2.readFile(this.basePath + "META-INF" + File.separator + "encryption.xml"));

            MoaDrmJni.moadrmInitializeForUseRtn rtn = new MoaDrmJni.moadrmInitializeForUseRtn();
            long ierr = MoaDrmWrapper.moadrmInitializeForUse(xml, hocKey, Key, licenseKey, rtn);
            if (ierr != 0L) {
                // Only expiry codes get the dedicated exception with a readable message; any other
                // nonzero code is a plain Exception.
                if (DrmErrorMessages.isExpiredError(ierr)) {
                    throw new AbookaDrmTermExpireException(DrmErrorMessages.getErrorMessage(ierr, "moadrm init fail expire"));
                } else {
                    throw new Exception("moadrm init fail");
                }
            }
        } else {
            throw new Exception("drm type fail");
        }
    }

    public byte[] readBytes(Context context, String fileFullPath) throws Exception {
        try {
            byte[] fileData = null;

            if (this.drmType.equals("NONE")) {
                fileData = FileUtil2.readFile(fileFullPath);
            } else if (this.drmType.equals("MOA")) {
                // moadrmIsEncrypt is asked with the path relative to basePath, while decryption
                // takes the full path.
                String path = fileFullPath.replace(this.basePath, "");

                if (MoaDrmWrapper.moadrmIsEncrypt(path) == true) {
                    MoaDrmJni.moadrmFileDecryptRtn rtn = new MoaDrmJni.moadrmFileDecryptRtn();
                    long ierr1 = MoaDrmWrapper.moadrmFileDecrypt(fileFullPath, rtn);
                    if (ierr1 != 0L) {
                        throw new Exception("file decrypt fail");
                    }

                    fileData = rtn.arrDecryptData;
                } else {
                    // Files the library reports as unencrypted are read as-is.
                    fileData = FileUtil2.readFile(fileFullPath);
                }
            } else {
                throw new Exception("drmType error");
            }

            return fileData;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }
}
