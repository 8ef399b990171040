/*
 * Stand-in for the MoaDRM SDK's com.inn.moadrmlib.MoaDrmWrapper (native MoaDRM library; no
 * registry serves it). Only the calls the app makes. Licence checks stay in force: every licence,
 * initialisation and decryption call is refused with REFUSED, so MOA books fail with the app's own
 * messages. Nothing is ever decrypted and no result holder is filled.
 */
package com.inn.moadrmlib;

public class MoaDrmWrapper {

    /** Error code of every refusal; the app's DrmErrorMessages reads it as "인증에 실패하였습니다." */
    public static final long REFUSED = -4291821559L;

    public static class getMoadrmProcessResultRtn {
        public String UUID;
        public String F_TYPE;
        public String DOWN_URL;
    }

    public static long moadrmInitializeForUse(String encryptionXml, String hocKey, String key, String licenseKey,
                                              MoaDrmJni.moadrmInitializeForUseRtn rtn) {
        return REFUSED;
    }

    /** Every file of a MOA book counts as encrypted, so reading it needs the (refused) decryption. */
    public static boolean moadrmIsEncrypt(String path) {
        return true;
    }

    public static long moadrmFileDecrypt(String fileFullPath, MoaDrmJni.moadrmFileDecryptRtn rtn) {
        return REFUSED;
    }

    public static long moadrmDecryptMem(byte[] input, MoaDrmJni.moadrmDecryptMemRtn rtn) {
        return REFUSED;
    }

    public static long moadrmProcess(String mebl) {
        return REFUSED;
    }

    public static long getMoadrmProcessResult(getMoadrmProcessResultRtn rtn) {
        return REFUSED;
    }

    public static long moadrmLicense(String udid, MoaDrmJni.moadrmLicenseRtn rtn) {
        return REFUSED;
    }
}
