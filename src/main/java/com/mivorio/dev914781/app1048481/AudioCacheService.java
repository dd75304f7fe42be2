/*
 * Keeps an in-memory map from audio URLs to downloaded local files for one named cache file at a
 * time, and runs the downloads, saves and loads through separate services that it starts with
 * intents and hears back from through in-process broadcasts. Clients either bind and call the
 * CacheBinding methods or send start intents; onStartCommand turns those intents into the same
 * method calls. The current map lives in cacheMap, and a static registry keyed by cache filename
 * hands maps to the saver and holds maps for other names. activeDownloads and downloadingKeys
 * track downloads in flight so the service stays in the foreground until the last one ends. Each
 * status change stamps lastChangeTime and each finished save stamps lastSavedTime; comparing the
 * two decides whether a save is due. onCreate must run before anything else, because it sets
 * broadcastManager, the cache directory and the receivers every later step uses.
 */
package com.mivorio.dev914781.app1048481;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Created lazily and then reused, so download() and the progress updates edit and rebuild one
     * builder rather than making a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; used to create the channel and to post progress updates under the
     * foreground notification's ID.
     */
    private NotificationManager notificationManager;

    /// ID of the notification channel used for download notifications
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Static, so it outlives any one service instance; it starts as null and is created on the
     * first putCacheMap. The saver intent carries only a filename, so startSaver registers the map
     * to save here before starting it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Number of downloads started by download() that have not yet reported an end; each receiver
     * lowers it and clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Assigned in onCreate; every broadcast sent here goes through it, so it stays in-process and
     * is null until onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, statusCallback forwards each status change to it after sending the STATUS_CHANGE
     * broadcast.
     */
    private StatusListener statusListener;

    /**
     * The name of the cache file the current map belongs to; an empty string means no file has
     * been chosen yet.
     */
    private String currentFileName = "";
    /**
     * Name of the save in progress; startSaver refuses a second save of the same name until the
     * saver receiver clears it.
     */
    private String savingFileName;
    /**
     * Name of the load in progress; startLoader refuses a second load of the same name until the
     * loader receiver clears it.
     */
    private String loadingFileName;
    /**
     * A load held back until the running save ends; the saver receiver starts it and then clears
     * it.
     */
    private String pendingFileName = "";
    /**
     * Both times are milliseconds from System.currentTimeMillis(); both start at 0, so there is
     * nothing to save until the first status change.
     */
    private long lastSavedTime;
    private long lastChangeTime;
    /**
     * URLs with a download in flight. It is created on first use and set back to null whenever it
     * empties, so every reader checks for null first.
     */
    private Set<String> downloadingKeys;

    public AudioCacheService() {
    }

    /**
     * A null or empty filename is ignored. A null map removes that filename's entry, and any other
     * map replaces the entry. For example, putCacheMap("a", m) followed by putCacheMap("a", null)
     * leaves no map for "a".
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * The map reports the result of deleting a file through this callback, which turns it into a
     * DELETED broadcast or an ERROR broadcast carrying a localized message.
     */
    private  AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String filename, String absolutePath, boolean success) {
            if (success) {
                broadcastDeleted(filename, absolutePath);
            } else {
                broadcastErrorFor(filename,
                        getString(R.string.unable_to_delete_file, absolutePath));

            }
        }
    };

    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * finished save. With no current file, startSaver ignores the empty name and nothing happens.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long savedAt = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Stores a per-name flag in the service's private preferences, which load() reads to skip that
     * file from then on. apply() updates the in-memory preferences at once and writes them to disk
     * in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Allows one save per filename at a time: savingFileName is set before the saver starts and
     * cleared only by AudioCacheSaverReceiver. The map is registered first because the intent
     * carries only the filename. ContextCompat starts the saver as a foreground service on
     * platform versions that require it.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null) return;
        if (filename.equals(savingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        intent.putExtra("com.mivorio.dev914781.app1048481.extra.FILENAME", filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, intent);

    }

    /**
     * When the registry has no map for the name, the service starts over with an empty map,
     * registers it and asks the loader to fill it; the LOADED result later calls back here with
     * load=true. When a map is registered, the service rebinds its callbacks, and with load=true
     * it merges the map in use into it, so items added while the load ran are kept. Example: items
     * {u1} in use, loaded map {u2} gives {u2 plus u1}.
     */
    private void setCurrentFile(String filename, boolean load) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusCallback;
            if (load && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * True only after a status change that no finished save has followed.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * The channel ID must match the channel created in onCreate, or on API 26 and later the
     * notification is not shown.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Always saves the map currently in use, whatever name it is saved under.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The set is created lazily. Adding a URL that is already present changes nothing.
     */
    private void addDownloadingKey(String key) {
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<String>();
        }
        downloadingKeys.add(key);
    }

    /**
     * False for a null key or when nothing is in flight.
     */
    final boolean isDownloading(String key) {
        return downloadingKeys != null && key != null && downloadingKeys.contains(key);
    }

    /// Download file located at a URL
    @Override
    public final boolean queueDownload(String url) {
        // Plain queueing: no overwrite, no autoplay and no callback intent.
        return download(url, false, false, null);
    }

    /// Download file located at a URL
    @Override
    public final boolean download(final String url,
                            boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a URL already in flight reports success without starting another
        // downloader or raising activeDownloads.
        if (isDownloading(url)) return true;

        // Same settings as getNotificationBuilder(), so both paths share one builder.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        Notification notification;
        // The content text is cleared because progress updates write a file name into this shared
        // builder.
        notification = notificationBuilder
                .setContentText("")
                .build();

        // With no map or an empty URL, nothing is queued and the method returns false.
        if (cacheMap != null && url != null && url.length() > 0) {
            // Shortcut: unless overwrite is asked for, a URL the map already lists is marked READY
            // and announced as ALREADY_IN_CACHE without downloading. If the listed file is gone
            // from disk, the code falls through and downloads it again.
            if (!overwrite && cacheMap.isCached(url)) {
                final String filePath2 = cacheMap.getFilePath(url);
                if (new File(filePath2).exists()) {
                    cacheMap.setState(url, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev914781.app1048481.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev914781.app1048481.extra.TO_PATH", filePath2);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // With caching turned off, the item is never queued and the method returns false.
            if (CacheSettings.isCachingEnabled()) {
                // Setting the state fires statusCallback, which also stamps lastChangeTime, so
                // this new item counts as an unsaved change.
                cacheMap.setState(url, CacheItem.CacheState.QUEUED);
                // The directory comes from the static path set in onCreate. mkdirs() does nothing
                // if it already exists, and its result is not checked.
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                // The target path is stored before the download starts, so getFilePath() already
                // returns it while the download runs.
                String newFilePath = cacheMap.makeFilePath(url);
                cacheMap.setPath(url, newFilePath);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", url);
                downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TO_PATH", cacheMap.getFilePath(url));
                downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file in use now, so FileDownloaderReceiver can
                // tell whether a later result belongs to the current map even if the current file
                // has changed since.
                downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.OVERWRITE", false);
                // Listed for the downloader as a MIME type it should not accept as the downloaded
                // file.
                ArrayList<String> unnacceptableMimeTypes = new ArrayList<String>();
                unnacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev914781.app1048481.extra.UNACCEPTABLE_MIME_TYPES",
                        unnacceptableMimeTypes);
                // Every download started raises the count and keeps the service in the foreground.
                // The receivers lower it when a download finishes, is cancelled or fails, and
                // leave the foreground once it reaches zero.
                activeDownloads += 1;
                // Each download calls startForeground with the same ID, so repeated calls replace
                // the one notification instead of adding more.
                startForeground(R.id.audio_download_notification,
                        notification);
                startService(downloadIntent);
                // Recorded after the downloader is started; a repeat request for this URL then
                // returns early, and the receivers use it to decide whether to lower
                // activeDownloads.
                addDownloadingKey(url);
                return true;
            }
        }
        return false;
    }

    /**
     * All three setters do nothing once onDestroy has cleared cacheMap.
     */
    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(key, status);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean isFlagged) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, isFlagged);
        }
    }

    /// Asks the downloader to cancel a queued or running download of the given URL
    public final void cancelDownload(String url) {
        // Only a QUEUED or DOWNLOADING item is cancelled; other states are ignored.
        // activeDownloads is lowered later, when the downloader broadcasts CANCELLED.
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(url);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev914781.app1048481.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev914781.app1048481.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev914781.app1048481.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(String key) {
        // Returns false when there is nothing to delete: no map, an empty key, caching off, or the
        // key not cached. Returns true when the request is handled, even if the delete that runs
        // later fails; that failure arrives as an ERROR broadcast.
        if (cacheMap == null || key == null || key.length() == 0) {
            return false;
        }
        if (!CacheSettings.isCachingEnabled()) {
            return false;
        }
        if (!cacheMap.isCached(key)) {
            return false;
        }
        final String filePath = cacheMap.getFilePath(key);
        // A cached item without a path is reported as handled and left unchanged.
        if (filePath == null || filePath.length() == 0) {
            return true;
        }
        // The file is already gone, so the item is reset at once and no DELETED broadcast is sent.
        if (!new File(filePath).exists()) {
            cacheMap.setFlag(key, false);
            cacheMap.setState(key, CacheItem.CacheState.READY);
            return true;
        }
        final String fromUri = key;
        // The map is updated only from the result callback, so until then the item still shows as
        // cached.
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onFileDeleted(boolean result) {
                if (result == true) {
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fromUri, filePath);
                } else {
                    broadcastErrorFor(fromUri,
                            getString(R.string.unable_to_delete_file, filePath));
                }
            }
        }).execute(filePath);
        return true;
    }

    @Override
    public final CacheItem getItem(String key) {
        // After onDestroy clears the map, an empty item is returned instead of null.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /// Gets absolute pathname to the file where item downloaded using given URL is stored
    @Override
    public final String getFilePath(String key) {
        // Returns an empty string, not null, when there is no map.
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    final void startLoader(String filename) {
        // Nothing starts for an empty name or one already loading; loadingFileName is cleared by
        // the loader receiver when that load ends.
        if (filename == null || filename.length() == 0 || filename.equals(loadingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev914781.app1048481.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);
        // Starting the load satisfies any deferred request for the same name.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Switches the service to another cache file. The filename must not be null; an empty one is
     * ignored, and the current name does nothing. With no current file, the map in use is kept and
     * merged into any map registered for the new name. Otherwise the map in use is registered and
     * saved under the old name first, then the new name's map is picked up or loaded without
     * merging.
     */
    public final void save(String filename) {
        if (filename.length() == 0) return;
        if (cacheMap != null) {
            if (filename.equals(currentFileName)) {
                return;
            } else if (currentFileName == null || currentFileName.length() == 0) {
                setCurrentFile(filename, true);
                return;
            } else {
                putCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
        }
        setCurrentFile(filename, false);
    }

    /**
     * Merges another cache file into the current one: the loader is asked to load it with
     * MERGE_AND_DELETE, and AudioCacheLoaderReceiver does the merge. The filename must not be
     * null. A file flagged by markNotFound, or the current file itself, is skipped.
     */
    public final void load(String filename) {
        if (filename.length() <= 0) return;
        boolean cacheMissing = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (preferences != null) {
                cacheMissing = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        // Unlike startLoader, this path does not set loadingFileName, so merge loads are not
        // tracked by that guard.
        if (!cacheMissing && !filename.equals(currentFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Announces a finished download with the source URL and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev914781.app1048481.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev914781.app1048481.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a removed file with the source URL and the path that was deleted.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev914781.app1048481.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev914781.app1048481.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a loaded map is adopted or merged; it names the cache file that was read.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev914781.app1048481.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev914781.app1048481.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations; the FILENAME extra says which file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev914781.app1048481.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev914781.app1048481.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message; broadcastErrorFor below adds both.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev914781.app1048481.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev914781.app1048481.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String filename, String message) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev914781.app1048481.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev914781.app1048481.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev914781.app1048481.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    /***
     * Called when the Service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receivers below are registered with it, and every broadcast method
        // uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the static directory for all maps before any map computes a file path.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Low importance, lights and vibration off, hidden on the
        // lock screen and no badge keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel used for download notifications
            NotificationChannel notChan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notChan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notChan.setShowBadge(false);
            notChan.enableLights(false);
            notChan.enableVibration(false);
            notificationManager.createNotificationChannel(notChan);
        }


        // Keeps the map built by the field initializer; a new one is made only if the field is
        // null or holds the shared empty map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered at most once; the null checks guard against registering it
        // twice.
        if (downloaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev914781.app1048481.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev914781.app1048481.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev914781.app1048481.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale name so the first save is not blocked by the startSaver guard.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev914781.app1048481.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev914781.app1048481.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev914781.app1048481.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev914781.app1048481.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any stale name so the first load is not blocked by the startLoader guard.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev914781.app1048481.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev914781.app1048481.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev914781.app1048481.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /***
     * Called when the Service is Terminated
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result from a helper service reaches this
        // instance while it is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a final save of the current file if it has unsaved changes; the save runs in the
        // saver's own service.
        saveIfChanged();
        // The map may still be reachable through the static registry, so its callbacks into this
        // service are detached.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /***
     * Called when the OS is low on memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /***
     * Called by the OS every time another application tries to start the current Service.
     * Basically, when someone calls "startService()", that method calls this one.
     *
     * @param intent The Intent that was used to start the service.
     * @param flags Additional data about the start request.
     * @param startId A unique ID given to this start command (used by stopSelf(), for example).
     * @return Specify how the OS shall deal with killing and restoring this service due to memory
     *      constraints.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The intent is expected to carry an action. START and SET_ITEM only make sure the service
        // is running. START_NOT_STICKY means the system does not restart the service after killing
        // it.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev914781.app1048481.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev914781.app1048481.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FILENAME");
            // A missing name falls back to the current file. If both are empty, startSaver ignores
            // the request.
            if ((filename == null || filename.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.mivorio.dev914781.app1048481.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when no status change has come since
            // the last finished save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev914781.app1048481.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FILENAME");
            // Same fallback as for saves; startLoader ignores an empty result.
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev914781.app1048481.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev914781.app1048481.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", false);
            // The optional PendingIntent is passed on to the downloader, which returns it with the
            // result for autoplay.
            Parcelable autoplayParcel = intent.getParcelableExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY_INTENT");
            PendingIntent autoplayIntent = null;
            if (autoplayParcel != null) {
                autoplayIntent = (PendingIntent) autoplayParcel;
            }
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev914781.app1048481.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI");
            deleteItem(key);
        }

        return START_NOT_STICKY;
    }

    /***
     * Called when the Activity belonging to the Service is removed from the Recently-Run Activities
     * list.
     * @param rootIntent The original root Intent that was used to launch the task that is being
     *      removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Every state change in the current map passes through here: it marks an unsaved change,
     * broadcasts STATUS_CHANGE with the enum constant's name, and then notifies statusListener.
     */
    private CacheBinding.StatusListener statusCallback = new CacheBinding.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev914781.app1048481.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Receives broadcasts from AudioCacheSaver indicating that the job is finished or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev914781.app1048481.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                // Stamping the save time makes hasUnsavedChanges() false until the next status
                // change.
                lastSavedTime = System.currentTimeMillis();

                Intent intent2 = new Intent();
                intent2.setAction("com.mivorio.dev914781.app1048481.AudioCache.broadcast.SAVED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra("com.mivorio.dev914781.app1048481.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent2);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.mivorio.dev914781.app1048481.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;

                broadcastCancelled(filename);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.mivorio.dev914781.app1048481.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;

                broadcastError();
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheLoader indicating that the job is finished or failed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev914781.app1048481.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FILENAME");
                if (filename == null || filename.length() == 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev914781.app1048481.extra.MERGE_AND_DELETE", false);
                // Merge path, example: current file "a", load("b"). The map for "b" absorbs a's
                // items and is registered under "a". The file "b" is deleted, flagged not found
                // and dropped from the registry, so load("b") will not merge it again.
                if (mergeAndDelete) {
                    boolean deleted = false;
                    if (filename.length() > 0 && !filename.equals(currentFileName)) {
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            map.deleteCallback = deleteCallback;
                            map.statusListener = statusCallback;
                            if (map != cacheMap && cacheMap != null) {
                                map.mergeFrom(cacheMap);
                            }
                            cacheMap = map;
                            putCacheMap(currentFileName, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File cacheFile = getFileStreamPath(filename);
                            String absolutePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onFileDeleted(boolean result) {
                                        // The result of deleting the merged file is ignored
                                    }
                                }).execute(absolutePath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            deleted = true;
                        }
                    }
                    // LOADED is broadcast only when a merge actually took place; a merge result
                    // with no registered map is silently dropped.
                    if (deleted) {
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFileName)) {
                    setCurrentFile(filename, true);
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The adopted map differs from what was last saved, so it is marked as
                    // changed.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev914781.app1048481.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) return;
                broadcastCancelled(filename);
                loadingFileName = "";
            } else if ("com.mivorio.dev914781.app1048481.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev914781.app1048481.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so later load() calls skip it; it causes no
                // error broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFileName)) return;
                broadcastError();
                loadingFileName = "";
            } else if ("com.mivorio.dev914781.app1048481.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev914781.app1048481.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are dropped; only a failed load in progress is reported.
                if (!mergeAndDelete) {
                    if (filename == null || !filename.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheUpdater indicating that the job is finished or failed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev914781.app1048481.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.KEY");
                if (filename == null || filename.length() == 0) return;
                String path = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY",
                        false);
                // The autoplay intent is fired only after the updater has recorded the file.
                if (autoplay) {
                    Parcelable autoplayParcel = intent.getParcelableExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY_INTENT");
                    PendingIntent autoplayIntent = null;
                    if (autoplayParcel != null) {
                        autoplayIntent = (PendingIntent) autoplayParcel;
                    }
                    if (autoplayIntent != null) {
                        try {
                            // A cancelled PendingIntent is ignored, so autoplay is skipped.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                }
                // activeDownloads is lowered only for a URL this service counted; once the last
                // one ends, a pending save starts and the foreground notification is removed.
                if (isDownloading(filename)) {
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(filename);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                    }
                    broadcastDownloaded(filename, path);
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // Downloads this service did not count are still announced.
                    broadcastDownloaded(filename, path);
                }
            } else if ("com.mivorio.dev914781.app1048481.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.KEY");
                if (filename == null || filename.length() == 0) return;
                // A cancelled or failed update only undoes the counting; no broadcast is sent.
                if (isDownloading(filename)) {
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(filename);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev914781.app1048481.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.KEY");
                if (filename == null || filename.length() == 0) return;
                if (isDownloading(filename)) {
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(filename);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from FileDownloader containing the status of download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(
                    "com.mivorio.dev914781.app1048481.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (filename != null && filename.equals(currentFileName));
            if ("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI");
                if (key == null || key.length() == 0) {
                    return;
                }
                if (!isCurrentFile && !cacheMap.contains(key)) {
                    return;
                }
                String path = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.TO_PATH");
                // The key is re-added, so download() calls for this URL return early while it
                // runs.
                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                addDownloadingKey(key);
                Intent intent2 = new Intent();
                intent2.setAction("com.mivorio.dev914781.app1048481.AudioCache.broadcast.DOWNLOADING");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", key);
                intent2.putExtra("com.mivorio.dev914781.app1048481.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent2);
            }

            if ("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.TO_PATH");

                    // Flag and state are set before the broadcast, so receivers of DOWNLOADED
                    // already see the item as downloaded.
                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        Parcelable autoplayParcel = intent.getParcelableExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY_INTENT");
                        PendingIntent autoplayIntent = null;
                        if (autoplayParcel != null) {
                            autoplayIntent = (PendingIntent) autoplayParcel;
                        }
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // Only a download tagged for the current file or listed as in flight lowers
                    // the counter; the key is removed from the set either way.
                    boolean countedDownload = false;
                    if (isCurrentFile || isDownloading(fromUri)) {
                        countedDownload = true;
                    }
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(fromUri);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (countedDownload) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Also runs when the block above has handled the URL because the current map holds
                // it too. The updater gets every downloader extra plus the target cache file, the
                // URL as KEY and the local path as PATH.
                if (!isCurrentFile) {
                    // The download belongs to another cache file, so let the updater record it there
                    String downloadedFile = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.TO_PATH");
                    if (filename != null && filename.length() > 0 &&
                            downloadedFile != null && downloadedFile.length() > 0) {

                        Intent updaterIntent = new Intent(AudioCacheService.this,
                                AudioCacheUpdater.class);
                        updaterIntent.setAction(
                                "com.mivorio.dev914781.app1048481.AudioCacheUpdater.action.SET_DOWNLOADED");
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.mivorio.dev914781.app1048481.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PATH", downloadedFile);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI");
                if (key == null || key.length() == 0) {
                    return;
                }
                if (!isCurrentFile && !cacheMap.contains(key)) {
                    return;
                }
                long progress = intent.getLongExtra("com.mivorio.dev914781.app1048481.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev914781.app1048481.extra.TOTAL_BYTES", 0);
                String fileName = "";
                String path = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.TO_PATH");
                if (path != null) {
                    // Takes the part after the last '/', or after the last '\' if there is no '/'.
                    // Example: "/files/audio_cache/song.mp3" gives "song.mp3"; a path with neither
                    // character is used whole.
                    int pos = path.lastIndexOf('/');
                    if (pos < 0) {
                        pos = path.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        fileName = path.substring(pos + 1);
                    } else {
                        fileName = path;
                    }
                }
                // Casting to int keeps only the low 32 bits, so byte counts above 2,147,483,647
                // wrap. Example: 1,250,000 of 5,000,000 bytes shows a quarter-full bar.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Uses the foreground notification's ID, so the shown notification is updated in
                // place.
                notificationManager.notify(R.id.audio_download_notification,
                        notification);
            } else if ("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI");
                if (key == null || key.length() == 0) {
                    return;
                }
                if (!isCurrentFile && !cacheMap.contains(key)) {
                    return;
                }
                // The item is marked cancelled even when this service did not count the download.
                cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                if (isCurrentFile || isDownloading(key)) {
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(key);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev914781.app1048481.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI");
                if (key == null || key.length() == 0) {
                    return;
                }
                if (!isCurrentFile && !cacheMap.contains(key)) {
                    return;
                }
                // The downloader's message is forwarded with the URL when one is given; otherwise
                // the generic error is sent.
                cacheMap.setState(key, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.mivorio.dev914781.app1048481.AudioCache.broadcast.ERROR");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.mivorio.dev914781.app1048481.extra.ERROR_MESSAGE", errorMessage);
                    intent2.putExtra("com.mivorio.dev914781.app1048481.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent2);
                } else {
                    broadcastError();
                }
                // Same counting rule as for cancellations: only downloads for the current file or
                // listed as in flight lower activeDownloads.
                if (isCurrentFile || isDownloading(key)) {
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(key);
                        if (downloadingKeys.isEmpty()) {
                            downloadingKeys = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
