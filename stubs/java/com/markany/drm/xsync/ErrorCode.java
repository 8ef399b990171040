/*
 * Stand-in for the MarkAny XSync DRM SDK's com.markany.drm.xsync.ErrorCode (SWIG-generated enum of
 * the native SDK; no registry serves it). Only the codes the app names, plus the stand-in's own
 * refusal code.
 */
package com.markany.drm.xsync;

public enum ErrorCode {
    E_DRM_OK(0),
    E_DRM_SESSION_DLMANAGER_DOWNLOAD_TIMEOUT(1),
    /** The stand-in's answer to every licence request: licences are always refused. */
    E_DRM_LICENSE_REFUSED(2);

    private final int swigValue;

    ErrorCode(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    public static ErrorCode swigToEnum(int swigValue) {
        for (ErrorCode code : values()) {
            if (code.swigValue == swigValue) return code;
        }
        throw new IllegalArgumentException("No enum " + ErrorCode.class + " with value " + swigValue);
    }
}
