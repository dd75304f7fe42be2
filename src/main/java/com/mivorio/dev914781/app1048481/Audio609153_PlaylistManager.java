/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request takes effect at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus in the volatile field and in private SharedPreferences, so the static
 * readers can query it from any context. Each step also reports its outcome in a local broadcast.
 * A LOAD puts the read playlist in the static currentPlaylist, EXPAND builds a fuller playlist
 * from it using four string-array resources and replaces it, and SAVE writes currentPlaylist to a
 * file. The loader and expander fields hold the job in progress so that a cancel and onDestroy can
 * stop it.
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
 * An {@link IntentService} subclass for managing playlists asynchronously
 *
 */
public class Audio609153_PlaylistManager extends IntentService {
  /**
   * Delivers broadcasts only to receivers registered in this app's process. It is set in onCreate,
   * so it is null until then.
   */
  private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the last value given to setStatus. broadcastError and the NOT_LOADED broadcast read
	 * it, so each must come after the setStatus call for its outcome. It is volatile because the
	 * worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Written on the worker thread in loadPlaylist and savePlaylist, and read on the main thread in
   * onStartCommand and onDestroy, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent. Nothing here clears it, so for the rest of this instance every later
   * LOAD is reported as cancelled and every EXPAND stops at its check.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives a single service instance and is shared through getCurrentPlaylist and
   * setCurrentPlaylist. It is written only after a successful load or expand, or by
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audio609153_PlaylistManager() {
    super(Audio609153_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }

        // Stopping leads to onDestroy, which also cancels a loader or expander that is still
        // pending or running.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
      	setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without this extra, a stored playlist older than one day is treated as STALE.
        // createLoadIntent passes 0, which turns the age check off.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
        // A null or empty filename skips reading and is reported as ERROR_LOADING with the
        // filename extra.
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation can arrive three ways: the cancelled flag, the loader state set in
          // onStartCommand, or a cancelled expander. Any of them makes the load count as
          // cancelled, even if a playlist was read.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          	setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              // send Broadcast Intent to notify UI that it finished loading the playlist
              final Intent intentPlaylistLoaded = new Intent();
              intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
              intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist changes only on a load that was neither cancelled nor empty, so
              // later EXPAND and SAVE intents work on this playlist.
              currentPlaylist = playlist;
              intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
              intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(intentPlaylistLoaded);
            }
          } else {
            // Reached when loadPlaylist returned null. EXTRA_STATUS carries the STALE, NOT_FOUND
            // or ERROR_LOADING that it set, so a receiver can tell an old file from a missing or
            // unreadable one.
            final Intent intentPlaylistNotLoaded = new Intent();
            intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
            intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
          }
        } else {
        	setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
      	setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist from the last successful load or from
        // setCurrentPlaylist. With none, it is reported as ERROR_EXPANDING with no id.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String extraPlaylistId = playlist.id;
          Playlist tmpPlaylist = null;
          // Each id defaults to 0 when its extra is missing. getStringArray throws
          // Resources.NotFoundException for an id it cannot resolve, so callers must supply all
          // four.
          final int extraFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int extraTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int extraDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int extraTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, and savePlaylist then reports ERROR_SAVING instead
          // of writing.
          final boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that arrived before this point ends the request here, with
          // CANCELLED_EXPANDING and the current playlist's id.
          if (!cancelled) {
	          if (playlist != null) {
	            final Resources resources = getResources();
	            if (resources != null) {
	              // The expander takes the id and title in its constructor and artist, artwork,
	              // description and album from the loaded playlist. It then builds a new playlist
	              // from the four resource arrays.
	              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	              if (expander != null) {
	                final String[] files = resources.getStringArray(extraFilesResId);
	                final String[] titles = resources.getStringArray(extraTitlesResId);
	                final String[] descriptions = resources.getStringArray(extraDescriptionsResId);
	                final String[] trackTypes = resources.getStringArray(extraTrackTypesResId);
	                expander.artist = playlist.artist;
	                expander.artwork = playlist.artwork;
	                expander.description = playlist.description;
	                expander.album = playlist.album;
	                tmpPlaylist = expander
	                  .expand(files, titles, descriptions, trackTypes)
	                  .build();
	              }
	            }
	          }
          } else {
          	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, extraPlaylistId);
            return;
          }

          // Checked after expand returns, since a cancel from onStartCommand or onDestroy can
          // reach the expander while it runs.
          if (expander != null && expander.isCancelled()) {
          	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, extraPlaylistId);
          } else if (tmpPlaylist != null) {
          	setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the playlist as it was before expansion; currentPlaylist switches
            // to the expanded one just below.
            AudioService.onPlaylistExpanded(playlist);
            if (tmpPlaylist != null) {
              final Intent intentPlaylistExpanded = new Intent();
              intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = tmpPlaylist;
              intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, tmpPlaylist.id);
              broadcastManager.sendBroadcast(intentPlaylistExpanded);
            }
            
            // Saving starts after the EXPANDED broadcast, so the status then moves to SAVING and
            // on to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(tmpPlaylist, filename);
            }
          } else {
          	setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, extraPlaylistId);
          }
        } else {
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
      	setStatus(PlaylistStatus.SAVING);
        // Writes whatever currentPlaylist holds. If it is null, or the filename is null or empty,
        // savePlaylist reports ERROR_SAVING.
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // "cancel" is handled in onStartCommand().
      }
    }
  }

  /**
   * Writes through a new PlaylistLoader stored in the loader field, so a CANCEL can mark it
   * cancelled, while onDestroy leaves it alone as long as the status is SAVING. Only IOException
   * is caught; it gives ERROR_SAVING and an error broadcast carrying the filename.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
  	if (playlist == null || filename == null || "".equals(filename)) {
  		setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
  	} else {
  		// Set again here because the expand path calls this after setting EXPANDED.
  		setStatus(PlaylistStatus.SAVING);
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader == null) {
	    	return;
	    }
	    
	    try {
	      loader.save(Audio609153_PlaylistManager.this, filename);
	      setStatus(PlaylistStatus.SAVED);
	      
	      // send Broadcast Intent to notify UI that it finished saving the playlist
	      final Intent intentPlaylistSaved = new Intent();
	      intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
	      intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
	      intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
	      broadcastManager.sendBroadcast(intentPlaylistSaved);
	    } catch (final IOException e) {
	      e.printStackTrace();
	      setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
	    }
  	}
  }

  /**
   * Returns null when no playlist is produced and sets status to STALE, NOT_FOUND or
   * ERROR_LOADING. A loader that ends with an error but no exception also gives ERROR_LOADING; a
   * cancelled one leaves the status as the caller left it (LOADING).
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;
    PlaylistStatus statusToSet = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the read, so the time spent reading is not counted in the file's age.
        final long currentTimeMillis = System.currentTimeMillis();
        loader.read(Audio609153_PlaylistManager.this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          final long ageMillis = currentTimeMillis - loader.timestamp;
          // With the one-day default, a timestamp two hours old gives ageMillis 7,200,000, which
          // is within 86,400,000, so the result is FRESH. A timestamp later than now gives a
          // negative age and STALE. A maxAgeMillis of 0 or less accepts any age.
          if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
            playlist = loader.createPlaylist(Audio609153_PlaylistManager.this);
            // FRESH is written at once, while the other outcomes are collected in statusToSet and
            // written once after the try.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
          	statusToSet = PlaylistStatus.STALE;
          }
        } else if (loader.isFailed()) {
          statusToSet = PlaylistStatus.ERROR_LOADING;
        }
      } catch (final FileNotFoundException e) {
      	statusToSet = PlaylistStatus.NOT_FOUND;
      } catch (final IOException e) {
        e.printStackTrace();
        statusToSet = PlaylistStatus.ERROR_LOADING;
      }
      if (statusToSet != null) {
      	setStatus(statusToSet);
      }
    }
    return playlist;
  }

  /**
   * commit writes synchronously, so a readStatus call made right after sees the new value.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    this.status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE_NAME,
			Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
  }

  /**
   * The status extra comes from the status field, so callers must set the failure status first.
   * The filename and id are added only when they are non-null; expansion errors, for example, send
   * only the id.
   */
  private void broadcastError(final String filename, final String playlistId) {
    // send Broadcast Intent to notify UI of the error
    final Intent intentError = new Intent();
    intentError.setAction(BROADCAST_ERROR);
    intentError.addCategory(Intent.CATEGORY_DEFAULT);
    intentError.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intentError.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intentError);
  }

  @Override
  public void onDestroy() {
  	// A save in progress is not cancelled when the service is destroyed, but a pending or running
  	// load is.
  	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  	}
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  static Playlist getCurrentPlaylist() {
  	return currentPlaylist;
  }

	/**
	 * This and the two checks below read the persisted status rather than the field, so they work
	 * from any ContextWrapper even when no service instance exists. The value stays at whatever
	 * was last written.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static	boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
	 * for a name that is not a PlaylistStatus constant; setStatus writes only name() values.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus statusLocal = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME,
			Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			statusLocal = PlaylistStatus.valueOf(sharedPreferences.getString(
				KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusLocal;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Targets this service explicitly with the LOAD action. A maximum age of 0 means the file is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intentLoad = new Intent(ACTION_LOAD, null, context,
			Audio609153_PlaylistManager.class);
		intentLoad.putExtra(EXTRA_FILENAME, filename);
		intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intentLoad;
	}

  private static final String ACTION_LOAD = "com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.action.LOAD";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_EXPAND = "com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.action.EXPAND";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_SAVE = "com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.action.SAVE";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String ACTION_CANCEL = "com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.action.CANCEL";
  
  
  /**
   * BROADCAST_ERROR and PREF_FILE_NAME are derived from this. The other action and broadcast
   * constants spell out the same prefix literally.
   */
  public static final String getActionPrefix() {
  	return "com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.";
  }
  
  private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

  /**
   * The extras use a shorter prefix, without the Audio609153 segment that the actions and
   * broadcasts carry.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_STATUS = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS";

  /**
   * The prefix without its trailing dot, e.g.
   * "com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager".
   */
  private static final String PREF_FILE_NAME = getActionPrefix().replaceAll("\\.$", "");
  private static final String KEY_STATUS = "STATUS";

  /**
   * 24 × 60 × 60 × 1000 milliseconds, the default maximum age for LOAD.
   */
  private static final long MILLISECS_IN_DAY = 86400000;
}
