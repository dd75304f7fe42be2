package com.mivorio.dev914781.app1048481;

/**
 * The audio cache's switches. No screen of the app changes them, so both stay on.
 */
public class CacheSettings {
    static boolean cachingEnabled = true;
    static boolean autoDownloadEnabled = true;

    /** Downloaded tracks are kept as local copies. */
    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    /** Items left QUEUED are handed to the download queue again. */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
