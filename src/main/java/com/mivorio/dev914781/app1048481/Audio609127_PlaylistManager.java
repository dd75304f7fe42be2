/*
 * Runs playlist load, expand and save requests, chosen by intent action, on the IntentService
 * worker thread and reports each outcome to in-process receivers through LocalBroadcastManager.
 * Each step records a PlaylistStatus with setStatus, which also persists it to private shared
 * preferences, so other components can read it through the static getStatus and isXxx helpers
 * without a service instance. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which expand and save use as their input, so a load or setCurrentPlaylist must come first.
 * CANCEL intents act in onStartCommand by flagging the running loader or expander.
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

/**
 * Intents are handled one at a time on one worker thread, so load, expand and save never overlap
 * here. Fields that onStartCommand and onDestroy touch from the main thread are volatile.
 */
public class Audio609127_PlaylistManager extends IntentService {
  // Broadcasts this class sends.
  private static final String PLAYLIST_SAVED_BROADCAST =
      "com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_LOADED_BROADCAST =
      "com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_EXPANDED_BROADCAST =
      "com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_NOT_LOADED_BROADCAST =
      "com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Sent for every failure and cancellation, and its STATUS extra tells them apart. It carries
   * whatever status was set just before.
   */
  private static final String ERROR_BROADCAST =
      "com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.ERROR";
  
  private volatile PlaylistStatus status; // Latest status; setStatus() also stores it in the shared preferences.
  /**
   * Replaced on every load and save, and kept in a field so onStartCommand and onDestroy can mark
   * it cancelled from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and never cleared in this class, so later load or expand requests on
   * the same instance also end as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Static, so it outlives any one service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  public Audio609127_PlaylistManager() {
    super("Audio609127_PlaylistManager");
    // In memory only: preferences keep the last status any instance persisted until setStatus runs
    // again.
    status = PlaylistStatus.UNKNOWN;
  }
	
  static Intent createLoadIntent(Context context, String filename) {
    Intent serviceIntent = new Intent("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.action.LOAD",
        null, context, Audio609127_PlaylistManager.class);
    serviceIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check, so the file is accepted whatever its
    // timestamp. Without this extra, onHandleIntent uses one day.
    serviceIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return serviceIntent;
  }
  
  /**
   * Returns a playlist only when the read finishes neither cancelled nor failed and the stored
   * timestamp is recent enough. Otherwise it returns null with NOT_FOUND, STALE or ERROR_LOADING
   * set. A cancelled read returns null and leaves the status at LOADING for the caller to detect
   * through the loader.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before the file, so the time the read takes does not count toward the
        // playlist's age.
        long currentDate = System.currentTimeMillis();
        loader.read(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          long playlistAge = currentDate - loader.timestamp;
          // Example: a max age of 86400000 and a timestamp 90000000 ms old gives STALE. A
          // timestamp in the future gives a negative age and is also STALE.
          if (maxAgeMillisecs > 0
              && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sets currentPlaylist and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the status last persisted by setStatus in any instance. It returns UNKNOWN if none has
   * been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  /**
   * Every action and broadcast string this class uses begins with this prefix.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Needs a non-null playlist and a non-empty filename, or it sets ERROR_SAVING and broadcasts an
   * error. On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // While the status is SAVING, onDestroy leaves this loader alone, so a save in progress is
      // not marked cancelled at shutdown.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * commit writes synchronously on the worker thread. A status stored here is therefore visible to
   * getStatus before any broadcast sent after this call.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status field, so callers set the status first. The filename and playlist id
   * extras are added only when not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return PlaylistStatus.EXPANDING.equals(getStatus(contextWrapper)); 
  }
  
  /**
   * True while the persisted status is LOADING or EXPANDING.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (PlaylistStatus.LOADING.equals(status) ||
            PlaylistStatus.EXPANDING.equals(status));
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (PlaylistStatus.SAVING.equals(status) ||
            PlaylistStatus.EXPANDING.equals(status));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must exist before onHandleIntent runs, because every result is sent through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Cancels the loader at shutdown only if it is not saving and is still pending or running.
    if (!PlaylistStatus.SAVING.equals(status)
        && loader != null
        && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null
        && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Actions other than LOAD, EXPAND and SAVE fall through with no status change.
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        Playlist playlist = null;
        final String filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME");
        // Defaults to one day.
        long maxAgeMillisecs = intent.getLongExtra(
            "com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);
        if (filename == null || "".equals(filename)) {
          // Bad parameters.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked before the result. A playlist read just before CANCEL arrived
          // is discarded and reported as CANCELLED_LOADING.
          if (cancelled
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              String playlistId = playlist.id;
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on a successful load. After a failure, the previous
                // playlist stays.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status lets receivers tell causes apart, for example STALE versus NOT_FOUND.
              broadcastIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      } else if ("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Uses the playlist from the last load, expand or setCurrentPlaylist. With none, the
        // request ends as ERROR_EXPANDING.
        Playlist inputPlaylist = currentPlaylist;
        
        Playlist expandedPlaylist = null;
        String playlistId = null;
        boolean saveAfterExpanding = false;
        if (inputPlaylist != null) {
          playlistId = inputPlaylist.id;
          // The four string-array resources give the expander parallel per-track lists: files,
          // titles, descriptions and types.
          int filesResId = intent.getIntExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFilename = intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME");
          // SAVE_AFTER_EXPANDING counts only when FILENAME is not empty. savePlaylist reads the
          // filename again and rejects null or empty values.
          if (!"".equals(saveFilename)) {
            saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inputPlaylist.id);
            return;
          } else if (inputPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Starts from the input's id and title and copies its artist, artwork, description
              // and album, so the expanded playlist keeps them.
              expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] types = resources.getStringArray(typesResId);
                expander.artist = inputPlaylist.artist;
                expander.artwork = inputPlaylist.artwork;
                expander.description = inputPlaylist.description;
                expander.album = inputPlaylist.album;
                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
              }
            }
          }
        }
        // An expander cancellation wins, giving CANCELLED_EXPANDING even when build returned a
        // playlist.
        if (inputPlaylist != null && expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the input playlist. currentPlaylist switches to the expanded one
          // only afterwards.
          AudioService.onPlaylistExpanded(inputPlaylist);
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // Runs after the EXPANDED broadcast, so SAVING and then SAVED or ERROR_SAVING replaces
          // EXPANDED as the persisted status.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME"));
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist, savePlaylist ends in ERROR_SAVING and an error broadcast.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME"));
      } else if ("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }
  
  /**
   * Runs on the main thread when the intent arrives, before it is queued, so CANCEL reaches a step
   * already running on the worker thread. The intent is still passed on and queued, and
   * onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
