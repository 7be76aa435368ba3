package com.revrobotics.revui.server;

/**
 * Build constants for the backend.
 */
public final class BuildConfig {
    public static final String APP_VERSION = "\"1.0.1\"";
    public static final long BUILD_TIME = 1768259321438L;

    private BuildConfig() {}
}
