/*
 * Runs playlist jobs one at a time on an IntentService worker thread: it loads a saved playlist
 * file, expands the current playlist with track data from string-array resources, and saves the
 * current playlist to a file. Each job records its progress as a PlaylistStatus. The status is
 * also written to private SharedPreferences, so the static queries at the end can be answered from
 * any ContextWrapper. Results go out as LocalBroadcastManager broadcasts that carry only a
 * filename, playlist id or status name. The playlist object itself is handed over through the
 * static currentPlaylist field. A cancel intent is caught in onStartCommand on the main thread and
 * reaches the running loader or expander through volatile fields.
 */
package com.mivorio.dev914781.app1048481;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class Audio609155_PlaylistManager extends IntentService {

	/**
	 * Load the playlist regardless of its age
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio609155_PlaylistManager.ACTION_LOAD,
				null, context, Audio609155_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness test in loadPlaylist, which rejects by age only when maxAge
		// is positive; without this extra the one-day default would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Used when a load intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms, so a file
	 * written more than a day before the load counts as STALE.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; //milliseconds per day
	
	private static final String PACKAGE_NAME = 
			"com.mivorio.dev914781.app1048481.PlaylistManager";
	
	private static final String PREFS_NAME = 
			"com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager";
	
	/**
	 * Key under which setStatus stores the status enum name and getStatus reads it back.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	private static final String MY_ACTION_PREFIX = 
			Audio609155_PlaylistManager.getActionPrefix() + "action.";

	private static final String ACTION_LOAD =
			MY_ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND =
			MY_ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE =
			MY_ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL =
			MY_ACTION_PREFIX + "CANCEL";
	
	private static final String EXTRA_FILENAME	=
			PACKAGE_NAME + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID	=
			PACKAGE_NAME + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			PACKAGE_NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			PACKAGE_NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS	=
			PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS	=
			PACKAGE_NAME + ".extra.STATUS";

	private static final String MY_BROADCAST_PREFIX = 
			Audio609155_PlaylistManager.getActionPrefix() + "broadcast.";
	
	/**
	 * Package-visible, unlike the other broadcasts, so other classes in the package can register
	 * for errors.
	 */
	static final String BROADCAST_ERROR	=
			MY_BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			MY_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			MY_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED	=
			MY_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			MY_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile; once set it stays true for this service instance.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Every broadcast that reports an outcome copies this value by name.
	 */
	private volatile PlaylistStatus status;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Hold the most recent expander and loader created by expandPlaylist, loadPlaylist or
	 * savePlaylist, so onStartCommand and onDestroy can cancel work running on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile com.mivorio.dev914781.app1048481.Playlist.PlaylistLoader loader;
	
	/**
	 * Shared across instances and read by other classes through getCurrentPlaylist, because no
	 * broadcast carries the playlist; LOAD and EXPAND replace it, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	public Audio609155_PlaylistManager() {
		super("Audio609155_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Each error broadcast carries the current status name, such as ERROR_LOADING versus
	 * CANCELLED_LOADING, so one receiver can tell failures apart; filename and id are added only
	 * when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value even from another component; a null preferences object or editor still leaves the
	 * in-memory status updated.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = 
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast path uses this manager, and IntentService calls onCreate before it
		// handles any intent.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			//load asynchronously
			
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A value of 0 or less accepts a playlist of any age.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Checked after loading returns, because a cancel can arrive while read() runs and a
			// cancelled loader also yields null; testing this before the null check reports
			// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
			if (cancelRequested || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, tells the
			// receiver why nothing loaded, and the filename lets it try again.
			if (playlist == null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				//put the filename to use again
				i.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(i);
				
				return;
			}
			
			//only do the following if the playlist was loaded
			if (playlist != null) {
				Intent i = new Intent();
				
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				
				//Note that we don't add the playlist to the intent here.
				//The playlist will be accessed statically.
				currentPlaylist = playlist;

				//save the filename to use again
				i.putExtra(EXTRA_FILENAME, filename);
				// Receivers fetch the playlist itself through getCurrentPlaylist, which already
				// holds it by now.
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				
				localBroadcastManager.sendBroadcast(i);
			}
		} 
		else if (ACTION_EXPAND.equals(action)) {
			//expand asynchronously
			
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// Expansion works on the playlist left by an earlier LOAD, EXPAND or
			// setCurrentPlaylist; without one the job ends in ERROR_EXPANDING.
			final Playlist sourcePlaylist = Audio609155_PlaylistManager.getCurrentPlaylist();
			String playlistId = null;
			if (sourcePlaylist != null) {
				playlistId = sourcePlaylist.id;
				
				// The default 0 is no valid resource id, and getStringArray throws for it, so
				// callers must send all four ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// A save follows only when the SAVE_AFTER_EXPANDING flag is set and the filename
				// is not the empty string; a null filename with the flag set reaches savePlaylist
				// and ends in ERROR_SAVING.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//if the filename is given, save the expanded file after expanding is done
				final boolean doSave = ("".equals(filename) ? 
						false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// A cancel that arrived before this point skips the expansion entirely.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else {
					playlist = (sourcePlaylist == null ? null : expandPlaylist( 
							sourcePlaylist, 
							filesResId, 
							titlesResId, 
							descriptionsResId, 
							trackTypesResId));
				}

				// Checked before the null test, so a cancel made during expansion is reported as
				// CANCELLED_EXPANDING whatever expandPlaylist returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				//only do the following if the playlist was built
				if (playlist != null) {
					// currentPlaylist is replaced before sendBroadcast, so receivers calling
					// getCurrentPlaylist get the expanded playlist.
					Intent i = new Intent();
					
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					//Note that we don't add the playlist to the intent here.
					//The playlist will be accessed statically.
					currentPlaylist = playlist;

					//save the playlist id to use again
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					localBroadcastManager.sendBroadcast(i);
				}
				
				// The save runs after the EXPANDED broadcast, so receivers see that first and then
				// PLAYLIST_SAVED or an error broadcast.
				if (doSave) {
					this.savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} 
		else if (ACTION_SAVE.equals(action)) {
			//save asynchronously
			
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever currentPlaylist holds when this intent is handled, for example
			// the result of a LOAD or EXPAND queued before it.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(playlist, filename);
		} 
		else if (ACTION_CANCEL.equals(action)) {
			//cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so a cancel takes
	 * effect while an earlier job is still running on the worker. stopSelf() leads to onDestroy,
	 * and the cancel intent itself is still passed to super and queued, where onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			
			if (loader != null) {
				loader.state = com.mivorio.dev914781.app1048481.Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so destroying the service does not mark a save
		// in progress as cancelled; a pending or running expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = com.mivorio.dev914781.app1048481.Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when it is read and fresh, after telling AudioService about it.
	 * Cancel, failure, staleness, a missing file or an I/O error each return null; a cancel alone
	 * leaves the status at LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		//this is only called from an IntentService
		//so it's already being executed in a background thread
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// now is taken before read(), so the reading time does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				//a maximum age of 0 or less accepts a playlist of any age
				final long lastModified = loader.timestamp;
				final long age = now - lastModified;
				// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
				// maxAge and the result is STALE; a timestamp later than now gives a negative age
				// and is STALE too.
				if ((maxAge > 0L) && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		
		return playlist;
	}

	/**
	 * Builds a new playlist with PlaylistExpander from four parallel string-array resources,
	 * copying id, title, description, album, artist and artwork from the source; returns null when
	 * there is no playlist or no Resources.
	 */
	private Playlist expandPlaylist(Playlist playlist,
			int filesResId, 
			int titlesResId, 
			int descriptionsResId, 
			int trackTypesResId) {
		//this is only called from an IntentService
		//so it's already being executed in a background thread

		if (playlist == null) {
			return null;
		}
		
		Playlist expanded = null;
		Resources resources = getResources();
		if (resources == null) {
			return null;
		}
		
		// Stored in the field before expanding, so onStartCommand or onDestroy can cancel it
		// mid-run.
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

		if (expander != null) {
			//the track data is stored in string array resources
			final String[] files = resources.getStringArray(filesResId);
			final String[] titles = resources.getStringArray(titlesResId);
			final String[] descriptions = resources.getStringArray(descriptionsResId);
			final String[] trackTypes = resources.getStringArray(trackTypesResId);
			
			Playlist.PlaylistExpander current = expander;
			current.description = playlist.description;
			current.album = playlist.album;
			current.artist = playlist.artist;
			current.artwork = playlist.artwork;
			
			expanded = current.expand(files, titles, descriptions, trackTypes).build();
		}
		
		return expanded;
	}		
	
	/**
	 * Wraps the playlist in a PlaylistLoader to write it; a null playlist or a null or empty
	 * filename reports ERROR_SAVING without writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field while the status is SAVING, so onDestroy will not cancel this
		// write.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}
			
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
				
			//only do the following if the playlist was saved
			Intent i = new Intent();

			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			//put the filename to use again
			i.putExtra(EXTRA_FILENAME, filename);

			localBroadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}			

	//static functions
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted name, so it works from any ContextWrapper even when no service instance
	 * exists, and returns UNKNOWN when nothing was stored; the stored text must be a
	 * PlaylistStatus constant name, since valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = 
				wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				status = 
						PlaylistStatus
						.valueOf(preferences.getString(KEY_STATUS,
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Both the action and the broadcast names are built on this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
