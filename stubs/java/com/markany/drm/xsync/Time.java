/*
 * Stand-in for the MarkAny XSync DRM SDK's com.markany.drm.xsync.Time (SWIG proxy of the native
 * SDK; no registry serves it). The app only declares a field of this type.
 */
package com.markany.drm.xsync;

public class Time {
}
