/*
 * A background IntentService that loads, expands and saves a single playlist, handling one intent
 * at a time on a worker thread and reporting each outcome as a local broadcast under a shared
 * action prefix. Each step records a PlaylistStatus in a volatile field and also in private shared
 * preferences, so the static query methods can read progress from any context. The loaded or
 * expanded playlist lives in a static field shared through getCurrentPlaylist and
 * setCurrentPlaylist. Expand and save act on whatever that field holds, so a load or a set call
 * normally comes first. Cancel intents are intercepted in onStartCommand on the main thread, which
 * flags the loader and expander the worker may be using.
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

public class Audio609151_PlaylistManager
  extends IntentService
{
  /**
   * Set by a successful load, replaced by the expanded result, and read by the expand and save
   * actions.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the main thread cancels it in onStartCommand and onDestroy while the worker
   * thread uses it.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent and never cleared, so later load and expand intents handled by
   * this instance report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Also replaced during saving, so a cancel may reach the save loader rather than a load loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio609151_PlaylistManager()
  {
    super("Audio609151_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check, because loadPlaylist compares age only when
   * maxAge > 0. An intent without this extra falls back to the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio609151_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  }
  
  /**
   * Returns null on cancel, loader failure, staleness, a missing file or an IOException, and
   * leaves the reason in status. Only the success path notifies AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before the read, so read time is not counted in the age.
        long now = System.currentTimeMillis();
        loader.read(this, filename);
        // A cancelled read returns without changing status, which stays LOADING.
        if (loader.isCancelled()) {
          return playlist;
        }
        if (loader.isFailed()) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        // For example, with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge
        // and the result is STALE. A negative age, meaning a timestamp in the future, is also
        // stale.
        long age = now - loader.timestamp;
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        {
          updateStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.createPlaylist(this);
        updateStatus(PlaylistStatus.FRESH);
        
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e)
      {
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the persisted value rather than the field, so callers without the service instance see
   * the last status written, even after the service has stopped.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
   * broadcast. Success returns early after the PLAYLIST_SAVED broadcast, so the trailing lines run
   * only on bad input or an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null)
    {
      if (filename != null)
      {
        if (!"".equals(filename))
        {
          updateStatus(PlaylistStatus.SAVING);
          loader = new Playlist.PlaylistLoader(playlist);
          if (loader == null) {
            return;
          }
          try
          {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so the stored status is current by the time the next step runs.
   */
  private void updateStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status so receivers can tell which stage failed. Filename and playlist ID
   * are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Both checks read the stored status, so they report a step as still in progress if the process
   * ended before a final status was written.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this manager. IntentService runs onCreate before handing any
    // intent to onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The loader is left alone during a save, so destroying the service does not cancel a save in
    // progress. The expander is cancelled in any state.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      String filename;
      // Each action first persists an in-progress status, then replaces it with a final one before
      // broadcasting.
      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        updateStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // Rejected before loading, so loadPlaylist always receives a non-empty name.
        if ((filename == null) || ("".equals(filename)))
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Checked after loading because a cancel can arrive on the main thread while loadPlaylist
        // is running.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist see
            // the new playlist.
            currentPlaylist = playlist;
            broadcast.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
          Intent broadcast = new Intent();
          broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells receivers why loading stopped: STALE, NOT_FOUND or ERROR_LOADING, or
          // still LOADING when the loader was cancelled.
          broadcast.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS", status.name());
          broadcast.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        // Works on a snapshot, so a concurrent setCurrentPlaylist does not change which playlist
        // is expanded.
        Playlist playlist = currentPlaylist;
        if (playlist == null)
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        Playlist expanded = null;
        // The four resource IDs pick parallel string arrays; each defaults to 0 when the extra is
        // missing.
        int filesResId = intent.getIntExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME");
        // A null filename passes the empty-string test here, and savePlaylist then rejects it with
        // ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (cancelled)
        {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources res = getResources();
          if (res != null)
          {
            // The expander takes its ID, title and metadata from the current playlist and builds
            // the expanded playlist from the four arrays.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              
              expander.description = playlist.description;
              expander.album = playlist.album;
              expander.artist = playlist.artist;
              expander.artwork = playlist.artwork;
              expanded = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation takes precedence over a null result, so a cancelled expansion reports
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        if ((expander != null) && (expander.isCancelled()))
        {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded == null)
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        updateStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the playlist as it was before expansion, while the static field
        // below receives the expanded one.
        AudioService.onPlaylistExpanded(playlist);
        if (expanded != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          broadcast.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          broadcastManager.sendBroadcast(broadcast);
        }
        // Runs after the EXPANDED broadcast, so status moves on to SAVING and then SAVED or
        // ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(expanded, filename);
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        updateStatus(PlaylistStatus.SAVING);
        filename = intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME");
        // Saves whatever the static field holds, whether it came from a load, an expansion or
        // setCurrentPlaylist.
        savePlaylist(currentPlaylist, filename);
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
    // while the worker is still busy with an earlier intent. The intent is still passed to super,
    // which queues it, and onHandleIntent then does nothing with it.
    if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping the service triggers onDestroy, which cancels the loader and expander again if
      // they are still running or pending.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
