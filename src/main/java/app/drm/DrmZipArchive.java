package app.drm;

import android.content.Context;

import com.inn.moadrmlib.MoaDrmJni;
import com.inn.moadrmlib.MoaDrmWrapper;
import com.welvidex.ebooklib.abooka.drm.AbookaDrmTermExpireException;
import com.welvidex.ebooklib.abooka.imageviewer.AbookaImageFileData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

import app.content.ContentRecord;
import app.log.ErrorLogger;

public class DrmZipArchive {

    public String drmType = "";
    public String zipPath = "";
    private int currentEntryIndex = -1;
    private ContentRecord decryptor = null;
    private ZipFile zipFile = null;
    private ZipEntry currentEntry = null;

    public AbookaImageFileData imageFileData = null;

    public DrmZipArchive(String DRM_Type, String zipFilePath, String hocKey, String Key, String licenseKey) throws Exception {
        if (DRM_Type.equals("NONE")) {
            this.drmType = DRM_Type;
            this.zipPath = zipFilePath;
        }
        else if (DRM_Type.equals("MOA")) {
            this.drmType = DRM_Type;
            this.zipPath = zipFilePath;

            // Entry names are decoded as EUC-KR; this handle stays open until closeZip.
            zipFile = new ZipFile(new File(this.zipPath), "EUC-KR");
            // readEntry uses zipFile, so it must be opened first; only the MOA branch opens it.
            String xml = new String(this.readEntry("META-INF" + File.separator + "encryption.xml"));

            MoaDrmJni.moadrmInitializeForUseRtn rtn = new MoaDrmJni.moadrmInitializeForUseRtn();
            long ierr = MoaDrmWrapper.moadrmInitializeForUse(xml, hocKey, Key, licenseKey, rtn);
            if (ierr != 0L) {
                if (DrmErrorMessages.isExpiredError(ierr)) {
                    // Fixed message here, unlike DrmFileSource, which looks it up.
                    throw new AbookaDrmTermExpireException("moadrm init fail expire");
                } else {
                    throw new Exception("moadrm init fail");
                }
            }
        }
        else {
            throw new Exception("drm type fail");
        }
    }

    /**
     * NONE returns input unchanged; MOA decrypts only entries the library reports as encrypted, in
     * memory.
     */
    public byte[] decryptBytes(Context context, String zipEntryPath, byte[] input) throws Exception {
        try {
            byte[] data = input;

            if (this.drmType.equals("NONE")) {
                // 암호화되지 않은 데이터는 그대로 반환
            }
            else if (this.drmType.equals("MOA")) {
                if (MoaDrmWrapper.moadrmIsEncrypt(zipEntryPath) == true) {
                    MoaDrmJni.moadrmDecryptMemRtn rtn = new MoaDrmJni.moadrmDecryptMemRtn();
                    long ierr1 = MoaDrmWrapper.moadrmDecryptMem(input, rtn);
                    if (ierr1 != 0L) {
                        throw new Exception("file decrypt fail");
                    }

                    data = rtn.arrDecryptData;
                }
            }
            else {
                throw new Exception("drmType error");
            }

            return data;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    public byte[] readEntry(String path) throws Exception {
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        byte[] data = null;

        try {
            // Names compare case-insensitively; the first match in archive order wins.
            String fileName = path.toLowerCase();
            // Reset so a failed lookup never leaves a previous entry selected.
            this.currentEntry = null;
            Enumeration entries = this.zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                if (fileName.equals(zipEntry.getName().toLowerCase())) {
                    this.currentEntry = zipEntry;
                    break;
                }
            }

            if (this.currentEntry == null) {
                throw new Exception(path + " file not found ");
            }

            is = this.zipFile.getInputStream(currentEntry);
            bos = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];
            int size = 0;
            while ((size = is.read(buf)) != -1) {
                // A zero-length read also ends the copy, not only -1.
                if (size == 0) break;
                bos.write(buf, 0, size);
            }

            data = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed even when reading fails.
            if (bos != null) {
                bos.close();
            }

            if (is != null) {
                is.close();
            }
        }

        return data;
    }

    /**
     * Opens a separate ZipFile, so it leaves zipFile and currentEntry untouched. Returns the
     * stored-case name, or "" when nothing matches.
     */
    public String findEntryName(String path) throws IOException {
        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(new File(this.zipPath), "EUC-KR");
            String fileName = path.toLowerCase();

            Enumeration entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                if (fileName.equals(zipEntry.getName().toLowerCase())) {
                    return zipEntry.getName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }

        return "";
    }

    public void closeZip() {
        try {
            if (this.zipFile != null) {
                this.zipFile.close();
                // Nulled so a repeat call does nothing.
                this.zipFile = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the archive if closeZip was never called.
        closeZip();
    }

}
