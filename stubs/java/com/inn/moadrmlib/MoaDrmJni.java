/*
 * Stand-in for the MoaDRM SDK's com.inn.moadrmlib.MoaDrmJni (native MoaDRM library; no registry
 * serves it). Only the result holders the app uses. They stay empty: the stand-in never decrypts.
 */
package com.inn.moadrmlib;

public class MoaDrmJni {

    public static class moadrmInitializeForUseRtn {
    }

    public static class moadrmFileDecryptRtn {
        public byte[] arrDecryptData;
    }

    public static class moadrmDecryptMemRtn {
        public byte[] arrDecryptData;
    }

    public static class moadrmLicenseRtn {
        public byte[] arrLicense;
    }
}
