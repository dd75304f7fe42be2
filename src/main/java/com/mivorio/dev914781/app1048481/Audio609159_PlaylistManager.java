/*
 * Runs playlist loading, expansion and saving as queued background work inside an Android
 * IntentService, and reports each outcome through local broadcasts. Callers send ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intents, which onHandleIntent handles one at a time on the worker
 * thread. onStartCommand catches ACTION_CANCEL on the main thread, so it can flag work that is
 * already running. A successful load stores its result in the static currentPlaylist, which later
 * expand and save requests read and replace. Progress is kept in a PlaylistStatus that setStatus
 * also writes to shared preferences, so the static isLoading, isExpanding and isSaving checks can
 * answer without a service instance.
 */
package com.mivorio.dev914781.app1048481;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio609159_PlaylistManager
        extends
            IntentService {
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; once set it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    // Also persisted in preferences so that the static status checks can read it.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String ACTION_PREFIX = "com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager";
    public static final String ACTION_LOAD = "com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.ERROR";
    /**
     * Same text as ACTION_PREFIX, but used as the name of the shared preferences file that holds
     * the persisted status.
     */
    private static final String PREFIX = "com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager";
    public static final String EXTRA_FILENAME = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Replaced on each load or save and read from onStartCommand and onDestroy on another thread,
     * so it may be null before the first request.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    // The most recently loaded or expanded playlist.
    static private Playlist currentPlaylist;

    public Audio609159_PlaylistManager() {
        super("Audio609159_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running during a save is left alone, so the save is not marked cancelled;
        // an expander is cancelled whatever the status.
        if ((status != PlaylistStatus.SAVING)) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    public static String getActionPrefix() {
        // Appends a dot so callers can match action strings by prefix, e.g. the prefix followed by
        // "action.LOAD".
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist contentList) {
        currentPlaylist = contentList;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a playlist built from
     * this intent is never reported STALE; without the extra, onHandleIntent would default to one
     * day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio609159_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving, because an expand may be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored value is always an enum name
     * written by setStatus, which is what valueOf needs to succeed.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String status_string = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(status_string);
            }
        }
        return status;
    }

    /**
     * The field update serves this instance and broadcastError, and the synchronous commit makes
     * the new value visible to readStatus before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable, failed, cancelled or stale; the status
     * set along the way tells the caller which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxage_milliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long loadTimeMillis = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Worked example: with a max age of 86,400,000 ms and a timestamp 90,000,000
                    // ms old, age exceeds the limit and the playlist is STALE; a negative age
                    // means the timestamp lies in the future and is treated the same way.
                    long age = loadTimeMillis - playlistLoader.timestamp;
                    PlaylistStatus status = PlaylistStatus.FRESH;
                    boolean skipRefresh = false;
                    if (maxage_milliseconds > 0) {
						/*
						 * Playlists older than the maximum age are reported
						 * as stale and not loaded.
						 */
                        if ((age < 0) || (age > maxage_milliseconds)) {
                            skipRefresh = true;
                            status = PlaylistStatus.STALE;
                        }
                    }
                    if (!skipRefresh) {
                        playlist = playlistLoader.createPlaylist(this);
                    }
                    // The status is written before AudioService is told, so anything that checks
                    // the status in response sees the final state rather than LOADING.
                    setStatus(status);
                    if (!skipRefresh) {
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only a completed save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null)) {
            if (!"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the status field rather than taking it as a parameter, so every caller sets the
     * failure status first; null filename or id extras are simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent i) {
        if (i != null) {
            Intent broadcastIntent;
            String action = i.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = i.getStringExtra(EXTRA_FILENAME);
                long maxage_milliseconds =
                        i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxage_milliseconds);
                    // Checked after the load returns, so a cancel that arrives mid-read replaces
                    // whatever status loadPlaylist set with CANCELLED_LOADING and sends no loaded
                    // broadcast.
                    if (cancelled ||
                            ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast goes out, so receivers
                        // that call getCurrentPlaylist on the broadcast get the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
					/*
					 * Playlist wasn't loaded or was stale
					 */
                    broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS tells receivers why nothing loaded, e.g. STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion needs a playlist from an earlier load or expand; with none, the
                // request ends in ERROR_EXPANDING with no playlist id.
                Playlist originalPlaylist = getCurrentPlaylist();
                String originalPlaylistId = (originalPlaylist != null) ? originalPlaylist.id : null;
                if (originalPlaylist != null) {
                    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    // Each resource ID defaults to 0, so callers must supply all four;
                    // getStringArray throws Resources.NotFoundException for an ID it cannot
                    // resolve, and nothing here catches it.
                    filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId =
                            i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameOverride = i.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the boolean extra and a non-empty filename; a missing
                    // filename gives null, which still passes this test, so savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save = "".equals(filenameOverride) == false;
                    if (i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == false) {
                        save = false;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(
                                        originalPlaylist.id, originalPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files, titles, descriptions, trackTypes;
                                    files = res.getStringArray(filesResId);
                                    titles = res.getStringArray(titlesResId);
                                    descriptions = res.getStringArray(descriptionsResId);
                                    trackTypes = res
                                            .getStringArray(trackTypesResId);
                                    // The expander copies these fields from the original so the
                                    // built playlist keeps its artist, artwork, description and
                                    // album next to the new tracks.
                                    playlistExpander.artist = originalPlaylist.artist;
                                    playlistExpander.artwork = originalPlaylist.artwork;
                                    playlistExpander.description = originalPlaylist.description;
                                    playlistExpander.album = originalPlaylist.album;
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
					/*
					 * Bail out if the expander was cancelled
					 */
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion, while the
                        // current playlist and the broadcast id switch to the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filenameOverride);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here first makes the status
                // visible even if the save fails at once on a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filenameOverride = i.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filenameOverride);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && (ACTION_CANCEL.equals(intent.getAction()))
                ) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf ends the service once the queue empties, and the cancel intent still goes
            // to super, where it is queued and later ignored by onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
