package com.mivorio.dev914781.app1048481;

import android.app.PendingIntent;

/**
 * What the audio cache offers to the screens that bind to it (AudioCacheService). Keys are the
 * tracks' URLs.
 */
public interface CacheBinding {
    /** Told of every change to an item of the cache. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean queueDownload(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemProgress(String key, int progress);

    void setItemFlag(String key, boolean isFlagged);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);
}
