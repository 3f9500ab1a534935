package com.evdero.sqlife.utils;

/**
 * Tells whether the program runs as an App Store build.
 */
public class AppStoreDetector {

    /**
     * True inside the macOS App Sandbox, which sets APP_SANDBOX_CONTAINER_ID.
     */
    public static boolean isSandboxed() {
        return System.getenv("APP_SANDBOX_CONTAINER_ID") != null;
    }
}
