/*
 * Stand-in for the MarkAny XSync DRM SDK's com.markany.drm.xsync.DRMServer (SWIG proxy of the
 * native SDK; no registry serves it). It keeps the settings it is given, opens files as DRMFile
 * stand-ins, and holds no licences, so deleting one is refused.
 */
package com.markany.drm.xsync;

import java.io.File;

public class DRMServer {

    private final String cacheDir;
    private final String databasePath;
    private String timeServer;
    private String deviceKey;
    private String userId;
    private int connectTimeout;
    private int readTimeout;
    private boolean running = true;

    public DRMServer(String cacheDir, String databasePath) {
        this.cacheDir = cacheDir;
        this.databasePath = databasePath;
        File parent = new File(databasePath).getParentFile();
        if (parent != null) parent.mkdirs();
    }

    public boolean isDBOpened() {
        File parent = new File(databasePath).getParentFile();
        return parent == null || parent.isDirectory();
    }

    public void SetTimeServer(String url) {
        this.timeServer = url;
    }

    /** The device clock is used; no time server is contacted. */
    public void UpdateTime() {
    }

    public void SetTimeOut(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public void SetDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public void SetUserID(String userId) {
        this.userId = userId;
    }

    /** Null when no path is given. */
    public DRMFile OpenFile(String filePath) {
        return filePath == null ? null : new DRMFile(filePath);
    }

    /** No licence is ever held, so there is none to delete. */
    public int DeleteLicense(LicenseData licenseData) {
        return ErrorCode.E_DRM_LICENSE_REFUSED.swigValue();
    }

    public boolean Stop() {
        boolean wasRunning = running;
        running = false;
        return wasRunning;
    }

    /** Releases the native object in the SDK; nothing to release here. */
    public void delete() {
    }
}
