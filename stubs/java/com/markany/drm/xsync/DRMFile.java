/*
 * Stand-in for the MarkAny XSync DRM SDK's com.markany.drm.xsync.DRMFile (SWIG proxy of the native
 * SDK; no registry serves it). Licence checks stay in force: no licence is ever present, every
 * InstallLicense is refused, and nothing is decrypted, so KM books fail with the app's own messages.
 */
package com.markany.drm.xsync;

import java.io.File;

public class DRMFile {

    private final String path;

    DRMFile(String path) {
        this.path = path;
    }

    /** Any existing file is taken for a DRM file; only its licence decides. */
    public boolean IsDRMFile() {
        return new File(path).isFile();
    }

    /** Leaves licenseData unreadable with type LICENSE_NO. */
    public void GetLicense(LicenseData licenseData) {
        licenseData.readable = false;
        licenseData.licenseType = LicenseData.LicenseType.LICENSE_NO;
    }

    /** Always refused. */
    public int InstallLicense(LicenseResult licenseResult, String parameter) {
        licenseResult.errCode = ErrorCode.E_DRM_LICENSE_REFUSED.swigValue();
        licenseResult.result = "FAIL";
        licenseResult.description = "licence refused (DRM stand-in)";
        return ErrorCode.E_DRM_LICENSE_REFUSED.swigValue();
    }

    /** Writing the owner into the file header is left out; reports success. */
    public int ReHeader(String owner, String contentId) {
        return ErrorCode.E_DRM_OK.swigValue();
    }

    /** Nothing is decrypted: no bytes. */
    public long Read(byte[] buffer) {
        return 0;
    }
}
