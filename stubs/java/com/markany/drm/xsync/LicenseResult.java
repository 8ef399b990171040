/*
 * Stand-in for the MarkAny XSync DRM SDK's com.markany.drm.xsync.LicenseResult (SWIG proxy of the
 * native SDK; no registry serves it). Filled by DRMFile.InstallLicense with the refusal.
 */
package com.markany.drm.xsync;

public class LicenseResult {

    int errCode = 0;
    String result = "";
    String description = "";

    public int getErrCode() {
        return errCode;
    }

    public String getResult() {
        return result;
    }

    public String getDescription() {
        return description;
    }

    /** Releases the native object in the SDK; nothing to release here. */
    public void delete() {
    }
}
