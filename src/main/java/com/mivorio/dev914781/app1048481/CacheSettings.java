package com.mivorio.dev914781.app1048481;

/**
 * The audio cache's switches. No screen of the app changes them, so both stay on.
 */
public class CacheSettings {
    /** Downloaded tracks are kept as local copies. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Items left QUEUED are handed to the download queue again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
