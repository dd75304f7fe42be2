package com.mivorio.dev914781.app1048481;

import java.io.Serializable;

/**
 * One entry of the audio cache, kept in an AudioCacheMap under the track's URL.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** NONE and READY both mean "not cached"; the screens use NONE, the cache service READY. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The cached file, resolved with AudioCacheService.getFilePath(). */
    public String fileName;
    /** Whether the file is kept as a local copy. */
    public boolean saved;
    /** The saved playback position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
