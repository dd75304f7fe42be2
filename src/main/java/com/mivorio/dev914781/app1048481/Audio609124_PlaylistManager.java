/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with the broadcast prefix.
 * Every state change goes through setStatus, which keeps the status in a volatile field and also
 * persists it to private shared preferences. Because of that, the static readStatus and is...
 * helpers can answer from any component without a service instance. EXPAND and SAVE work on the
 * static currentPlaylist, which a successful load or expand, or setCurrentPlaylist, replaces.
 * CANCEL requests are caught in onStartCommand on the main thread, which sets the cancelled flag
 * and cancels the current loader or expander; the worker checks these after each long step.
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

public class Audio609124_PlaylistManager extends IntentService {

    /**
     * Action names (prefix + "action.") and broadcast names (prefix + "broadcast.") both derive
     * from this, e.g. LOAD becomes ACTION_PREFIX + "action.LOAD"; getActionPrefix hands the prefix
     * to receivers.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev914781.app1048481.Audio609124.PlaylistManager.";

    private static final String ACTION_BASE = ACTION_PREFIX + "action.";

    private static final String BROADCAST_BASE = ACTION_PREFIX + "broadcast.";

    /**
     * Extra keys use their own prefix, not ACTION_PREFIX, and the same keys serve request intents
     * and outgoing broadcasts, e.g. EXTRA_BASE + "FILENAME".
     */
    private static final String EXTRA_BASE = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.";

    private static final String SHARED_PREFS_KEY = "com.mivorio.dev914781.app1048481.Audio609124.PlaylistManager";

    private static final String SHARED_PREF_STATUS_KEY = "STATUS";

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used as the staleness limit only when a LOAD
     * intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Creates an Intent with the LOAD action for the specified playlist file.
     * The maximum age is set to 0, so the loaded file is never treated as
     * stale.
     *
     * @param context  An application context.
     * @param filename The name of the text file containing the playlist.
     * @return An Intent with the LOAD action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_BASE + "LOAD", null, context,
                Audio609124_PlaylistManager.class);
        intent.putExtra(EXTRA_BASE + "FILENAME", filename);
        intent.putExtra(EXTRA_BASE + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status stored in the shared preferences and returns it. If no
     * status is stored, UNKNOWN is returned.
     *
     * @param contextWrapper An application context.
     * @return the stored status, or UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS_KEY)) {
            // The stored string is a constant name written by setStatus; valueOf throws
            // IllegalArgumentException for any string that is not a PlaylistStatus name.
            status = PlaylistStatus.valueOf(prefs.getString(
                    SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix used for PlaylistManager actions and broadcasts.
     *
     * @return the prefix used for PlaylistManager actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static so the playlist outlives this service instance and is visible to the static getter;
     * it is written on the worker thread and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * error and PLAYLIST_NOT_LOADED broadcasts copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only in onStartCommand and never reset, so once a CANCEL arrives, every later request
     * handled by this instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced at the start of each load and each save, so cancel and onDestroy act on the most
     * recent loader; volatile because they run on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio609124_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio609124_PlaylistManager");
    }

    /**
     * Sets the playlist held by the PlaylistManager.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method that reads the stored status and returns true if
     * expanding is in progress.
     *
     * @param contextWrapper
     * @return true if expanding is in progress.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method that reads the stored status and returns true if
     * loading or expanding is in progress.
     *
     * @param contextWrapper
     * @return true if loading or expanding is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method that reads the stored status and returns true if
     * saving or expanding is in progress.
     *
     * @param contextWrapper
     * @return true if saving or expanding is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every outcome is sent through it, so only
        // receivers in this app process get the broadcasts.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created for a save is not marked cancelled, so a save still writing when the
        // service is destroyed is left to run; an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Playlist playlist;
        String action = intent.getAction();
        if ((ACTION_BASE + "LOAD").equals(action)) {
            // LOADING is stored before the filename is checked, so readStatus reports a load in
            // progress while the file is read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
            long maxAge = intent.getLongExtra(EXTRA_BASE
                    + "MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty name fails at once; broadcastError leaves out the FILENAME extra
            // when the name is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Blocks this worker thread. On return the status is FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, or still LOADING if the loader was cancelled.
            playlist = loadPlaylist(filename, maxAge);
            // Any cancellation wins over the load result, even when a playlist was built;
            // currentPlaylist is then left unchanged.
            if (cancelled || loader != null && loader.isCancelled()
                    || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_BASE
                            + "PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, so a receiver that calls getCurrentPlaylist sees the new
                    // playlist.
                    currentPlaylist = playlist;
                    broadcastIntent
                            .putExtra(EXTRA_BASE + "FILENAME", filename);
                    broadcastIntent.putExtra(EXTRA_BASE
                            + "PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // A null result without cancellation; the STATUS extra tells receivers why, e.g.
                // STALE when the file is older than maxAge, or NOT_FOUND when the file does not
                // exist.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_BASE
                        + "PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_BASE + "STATUS",
                        status.name());
                broadcastIntent.putExtra(EXTRA_BASE + "FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ((ACTION_BASE + "EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept because playlist is replaced by the expansion result. The original goes to
            // AudioService.onPlaylistExpanded, and its id goes to error broadcasts even when the
            // expansion returns null.
            Playlist sourcePlaylist = playlist;
            String playlistId = playlist.id;
            // Missing ids default to 0; expandPlaylist passes them to getStringArray, so callers
            // must supply ids of existing string-array resources.
            int filesResId = intent.getIntExtra(EXTRA_BASE
                    + "FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(EXTRA_BASE
                    + "TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_BASE
                    + "DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_BASE
                    + "TRACK_TYPES_RES_ID", 0);
            String expandedFilename = intent.getStringExtra(EXTRA_BASE
                    + "FILENAME");
            // Saving needs both the flag and a non-empty name. A null name passes this test, and
            // savePlaylist then records ERROR_SAVING and broadcasts an error.
            boolean saveExpanded = (!"".equals(expandedFilename) && intent
                    .getBooleanExtra(EXTRA_BASE + "SAVE_AFTER_EXPANDING",
                            false));
            playlist = expandPlaylist(playlist, filesResId, titlesResId,
                    descriptionsResId, trackTypesResId);
            // Only the expander's own flag is checked here. A cancelled flag set before expansion
            // starts is handled inside expandPlaylist, which has already broadcast the error; the
            // !cancelled test below therefore avoids a second error.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(sourcePlaylist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_BASE
                            + "PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_BASE
                            + "PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving runs after the EXPANDED broadcast, so receivers see the expansion first,
                // then PLAYLIST_SAVED or ERROR.
                if (saveExpanded) {
                    savePlaylist(playlist, expandedFilename);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((ACTION_BASE + "SAVE").equals(action)) {
            // currentPlaylist may be null; savePlaylist then stores ERROR_SAVING and broadcasts an
            // ERROR.
            setStatus(PlaylistStatus.SAVING);
            playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
            savePlaylist(playlist, filename);
        }
        // CANCEL is handled in onStartCommand.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null
                && (ACTION_BASE + "CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still handed to IntentService, so it is also queued and reaches
        // onHandleIntent, where no branch matches it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is this time minus the loader's timestamp. For example, with maxAge 86400000
                // and a timestamp 90000000 ms earlier, age is 90000000, which is more than maxAge,
                // so the status is STALE. maxAge 0 skips the check, and a timestamp later than now
                // also counts as stale.
                long fileDate = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAge = fileDate - loader.timestamp;
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Reached only for a fresh, uncancelled, unfailed load. Cancelled loads return
                    // null without setting a status here; failed loads record ERROR_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId,
                                    int titlesResId, int descriptionsResId, int trackTypesResId) {
        // A CANCEL received before expansion starts ends it here, with its own error broadcast.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return null;
        }
        Resources resources = null;
        if (playlist != null) {
            resources = getResources();
        }
        // resources stays null only when playlist is null; the null result is then reported by the
        // caller as ERROR_EXPANDING.
        if (resources == null) {
            return null;
        }
        // Stored in the field before expanding, so onStartCommand and onDestroy can cancel it
        // while expand runs on this thread.
        expander = new Playlist.PlaylistExpander(playlist.id,
                playlist.title);
        if (expander == null) {
            return null;
        }

        String[] tmpFilenames = resources.getStringArray(filesResId);
        String[] tmpTitles = resources.getStringArray(titlesResId);
        String[] tmpDescriptions = resources.getStringArray(descriptionsResId);
        String[] tmpTrackTypes = resources.getStringArray(trackTypesResId);

        // Playlist-level metadata is copied onto the expander so the built playlist keeps it; only
        // id and title go through the constructor.
        expander.description = playlist.description;
        expander.album = playlist.album;
        expander.artist = playlist.artist;
        expander.artwork = playlist.artwork;
        return expander.expand(tmpFilenames, tmpTitles,
                tmpDescriptions, tmpTrackTypes).build();
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is rejected without replacing the loader
        // field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Also set here because the expand-then-save path arrives with status EXPANDED; SAVING
        // stops onDestroy from marking this loader cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED and PLAYLIST_SAVED are reached only when save returns without an
                // IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_BASE + "PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_BASE + "FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is written first, so a broadcastError call made right after reports this
        // status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY,
                Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(SHARED_PREF_STATUS_KEY, status.name());
        // commit writes synchronously, so a readStatus call made as soon as this returns sees the
        // new value.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_BASE + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the status just before calling, so STATUS names the outcome being
        // reported, e.g. CANCELLED_EXPANDING or ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_BASE + "STATUS", status.name());
        // A null filename or id leaves the extra out rather than sending a null value.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_BASE + "FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_BASE + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
