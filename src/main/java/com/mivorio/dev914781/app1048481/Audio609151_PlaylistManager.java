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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand, on the main thread, because a queued intent would wait until the
 * running job ends. Every status change is stored in SharedPreferences, so the static helpers can
 * read it from other components without a service instance.
 */
public class Audio609151_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist outlives this service, which is destroyed whenever its queue empties.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio609151_PlaylistManager()
  {
    super("Audio609151_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(getActionPrefix() + "action.LOAD", null, paramContext, Audio609151_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns the staleness check off. When the extra is absent, onHandleIntent uses
    // 86400000 ms (24 hours).
    localIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return localIntent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale or throws. Only the stale and
   * exception paths change the status here.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        loader.read(this, paramString);
        if (loader.isCancelled()) {
          return localPlaylist;
        }
        if (loader.isFailed()) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          return localPlaylist;
        }
        // Age of the saved playlist. With a max age of 86400000, a playlist saved 90000000 ms ago
        // is stale. A negative age, from a timestamp later than now, is also treated as stale.
        long l2 = l1 - loader.timestamp;
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
        {
          updateStatus(PlaylistStatus.STALE);
          return null;
        }
        localPlaylist = loader.createPlaylist(this);
        // The status is set to FRESH before AudioService is told, so a status read from that
        // callback already shows FRESH.
        updateStatus(PlaylistStatus.FRESH);
        
        AudioService.onPlaylistLoaded(localPlaylist);
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // If the stored name matches no constant, valueOf throws IllegalArgumentException.
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast. So
   * does an IOException, which falls through to the same lines. Only a successful save returns
   * early.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if (paramPlaylist != null)
    {
      if (paramString != null)
      {
        if (!"".equals(paramString))
        {
          updateStatus(PlaylistStatus.SAVING);
          loader = new Playlist.PlaylistLoader(paramPlaylist);
          if (loader == null) {
            return;
          }
          try
          {
            loader.save(this, paramString);
            updateStatus(PlaylistStatus.SAVED);
            
            Intent localIntent2 = new Intent();
            localIntent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            localIntent2.addCategory("android.intent.category.DEFAULT");
            localIntent2.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", paramString);
            broadcastManager.sendBroadcast(localIntent2);
            return;
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
          }
        }
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  private void updateStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        // commit writes synchronously, so a getStatus call made right after this sees the new
        // value.
        localEditor.commit();
      }
    }
  }
  
  /**
   * Sends the current status, so callers must set the error status before calling this.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The loader is not cancelled while a save is in progress. Any running or pending expander is
    // cancelled.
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
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str2 = paramIntent.getAction();
      String str1;
      if ((getActionPrefix() + "action.LOAD").equals(str2))
      {
        // Set first so that isLoadingOrExpanding reports true for the whole load.
        updateStatus(PlaylistStatus.LOADING);
        str1 = paramIntent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str1 == null) || ("".equals(str1)))
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str1, null);
          return;
        }
        Playlist localPlaylist1 = loadPlaylist(str1, l);
        // Cancellation wins over the result, so a playlist that did load is dropped once a cancel
        // has arrived.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str1, null);
          return;
        }
        if (localPlaylist1 != null)
        {
          if (localPlaylist1 != null)
          {
            Intent localIntent5 = new Intent();
            localIntent5.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            localIntent5.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is replaced before the broadcast goes out, so receivers calling
            // getCurrentPlaylist get the new one.
            currentPlaylist = localPlaylist1;
            localIntent5.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", str1);
            localIntent5.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
            broadcastManager.sendBroadcast(localIntent5);
          }
        }
        else
        {
          Intent localIntent4 = new Intent();
          localIntent4.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          localIntent4.addCategory("android.intent.category.DEFAULT");
          // The status tells receivers why loading stopped: STALE, NOT_FOUND or ERROR_LOADING, or
          // still LOADING when the loader was cancelled.
          localIntent4.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS", status.name());
          localIntent4.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", str1);
          broadcastManager.sendBroadcast(localIntent4);
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(str2))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist2 = currentPlaylist;
        if (localPlaylist2 == null)
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The id is kept so the error broadcasts below can name the playlist even when expansion
        // produces nothing.
        String str3 = localPlaylist2.id;
        Playlist localPlaylist3 = null;
        // These resource ids default to 0. getStringArray throws Resources.NotFoundException for
        // an id that does not exist.
        int i = paramIntent.getIntExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        str1 = paramIntent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME");
        // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
        boolean bool = (!"".equals(str1)) && (paramIntent.getBooleanExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (cancelled)
        {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist2.id);
          return;
        }
        else if (localPlaylist2 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            expander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.title);
            if (expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              
              expander.description = localPlaylist2.description;
              expander.album = localPlaylist2.album;
              expander.artist = localPlaylist2.artist;
              expander.artwork = localPlaylist2.artwork;
              localPlaylist3 = expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        if ((expander != null) && (expander.isCancelled()))
        {
          updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        if (localPlaylist3 == null)
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        updateStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist2);
        if (localPlaylist3 != null)
        {
          Intent localIntent3 = new Intent();
          localIntent3.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist3;
          localIntent3.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
          broadcastManager.sendBroadcast(localIntent3);
        }
        if (bool) {
          savePlaylist(localPlaylist3, str1);
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(str2))
      {
        updateStatus(PlaylistStatus.SAVING);
        str1 = paramIntent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist is current at the moment, which may be null.
        savePlaylist(currentPlaylist, str1);
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(str2)) {
        // cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ((getActionPrefix() + "action.CANCEL").equals(paramIntent.getAction())))
    {
      // This flag is never cleared. Intents still queued in this instance are treated as
      // cancelled.
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued, where onHandleIntent ignores it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
