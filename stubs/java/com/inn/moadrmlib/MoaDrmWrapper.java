/*
 * Stand-in for the MoaDRM SDK's com.inn.moadrmlib.MoaDrmWrapper (native MoaDRM library; no
 * registry serves it). Only the calls the app makes. Licence checks stay in force: every licence,
 * initialisation and decryption call is refused with REFUSED, so MOA books fail with the app's own
 * messages. Nothing is ever decrypted and no licence holder is filled. moadrmProcess only reads the
 * MEBL envelope the servers' stand-in hands out (plain "UUID=..&F_TYPE=..&DOWN_URL=<url-encoded>",
 * it carries no licence) so that getMoadrmProcessResult can tell where the book file is; any other
 * envelope is refused.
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

    private static java.util.Map<String, String> envelope;

    public static long moadrmProcess(String mebl) {
        java.util.Map<String, String> read = new java.util.HashMap<>();
        try {
            for (String pair : mebl.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) read.put(pair.substring(0, i), java.net.URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        } catch (Exception e) {
            return REFUSED;
        }
        boolean whole = read.containsKey("UUID") && read.containsKey("F_TYPE") && read.containsKey("DOWN_URL");
        envelope = whole ? read : null;
        return whole ? 0 : REFUSED;
    }

    public static long getMoadrmProcessResult(getMoadrmProcessResultRtn rtn) {
        if (envelope == null) return REFUSED;
        rtn.UUID = envelope.get("UUID");
        rtn.F_TYPE = envelope.get("F_TYPE");
        rtn.DOWN_URL = envelope.get("DOWN_URL");
        return 0;
    }

    public static long moadrmLicense(String udid, MoaDrmJni.moadrmLicenseRtn rtn) {
        return REFUSED;
    }
}
