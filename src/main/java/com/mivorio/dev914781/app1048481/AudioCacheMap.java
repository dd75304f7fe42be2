package com.mivorio.dev914781.app1048481;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's table: URL key -> CacheItem. Thread-safe, since AudioCacheService shares it
 * with the saver, loader and updater (putCacheMap/getCacheMap). The setters create a missing
 * entry and report the change to statusListener. A map is saved to and loaded from a private file
 * of the app (Context.openFileOutput).
 */
public class AudioCacheMap {
    /** For deletions done by the map itself; this map deletes no files, so it is never called. */
    public interface DeleteCallback {
        void onDeleteResult(String filename, String absolutePath, boolean success);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);
    /** The folder of the cached files, set by AudioCacheService. */
    static String directory;

    DeleteCallback deleteCallback;
    CacheBinding.StatusListener statusListener;
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) items.put(key, item = new CacheItem());
        return item;
    }

    private void changed(String key) {
        CacheBinding.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, getState(key));
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The entry exists and its file is kept. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /** Never null: an unknown key gives CacheItem.empty(). */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) { item(key).state = state; }
        changed(key);
    }

    public void setFlag(String key, boolean saved) {
        synchronized (this) { item(key).saved = saved; }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) { item(key).progress = progress; }
        changed(key);
    }

    public void setPath(String key, String path) {
        synchronized (this) { item(key).fileName = path; }
        changed(key);
    }

    /**
     * Never null. Takes a key, whose entry's file is given, or a file name, which is resolved
     * against getDirectory() unless it is already absolute.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null && item.fileName != null ? item.fileName : key;
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    /** A file in getDirectory() named after the URL's hash and its last segment. */
    public String makeFilePath(String url) {
        return new File(getDirectory(), String.format(Locale.US, "%08x_%s", url.hashCode(),
                URLUtil.guessFileName(url, null, null))).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /** Copies the source's entries in; where both hold a key, the source's entry wins. */
    public void mergeFrom(AudioCacheMap source) {
        Map<String, CacheItem> entries;
        synchronized (source) { entries = new HashMap<String, CacheItem>(source.items); }
        synchronized (this) { items.putAll(entries); }
    }

    public synchronized void save(Context context, String filename) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeObject(items);
        } finally {
            out.close();
        }
    }

    /** Throws FileNotFoundException when there is no such file. */
    @SuppressWarnings("unchecked")
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        FileInputStream fileIn = context.openFileInput(filename);
        ObjectInputStream in;
        try {
            in = new ObjectInputStream(fileIn);
        } catch (IOException e) {
            fileIn.close();
            throw e;
        }
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
