package com.mivorio.dev914781.app1048481;

/**
 * Where a screen's PlaylistManager is with its playlist; stored by name in its preferences (key
 * "STATUS") and sent with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
