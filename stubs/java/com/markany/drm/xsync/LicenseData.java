/*
 * Stand-in for the MarkAny XSync DRM SDK's com.markany.drm.xsync.LicenseData (SWIG proxy of the
 * native SDK; no registry serves it). The stand-in never holds a licence: a filled LicenseData is
 * unreadable with type LICENSE_NO.
 */
package com.markany.drm.xsync;

public class LicenseData {

    public enum LicenseType {
        LICENSE_NO,
        LICENSE_INVALID,
        LICENSE_INVALID_TERM,
        LICENSE_INVALID_DEVICE_KEY,
        LICENSE_INVALID_DOMAIN,
        LICENSE_INVALID_UID,
        LICENSE_INVALID_VERSION,
        LICENSE_ROLLBACK,
        LICENSE_EXPIRED,
        LICENSE_TERM_NOT_YET_STARTED,
        LICENSE_UNLIMITED,
        LICENSE_TERM,
        LICENSE_IS_NOT_DRM_FILE
    }

    boolean readable = false;
    LicenseType licenseType = LicenseType.LICENSE_NO;
    String startDate = "";
    String endDate = "";

    public boolean getReadable() {
        return readable;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    /** Releases the native object in the SDK; nothing to release here. */
    public void delete() {
    }
}
