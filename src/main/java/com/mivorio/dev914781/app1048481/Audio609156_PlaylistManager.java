/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so the static helpers can answer from any
 * component even when no service instance exists. The static currentPlaylist links the actions: a
 * successful load or expand, or a caller using setCurrentPlaylist, sets it, and expand and save
 * read it, so one of these must happen first. Cancel requests are caught in onStartCommand on the
 * main thread, which sets the volatile flag and the loader or expander state that the worker
 * checks after its step returns.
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

public class Audio609156_PlaylistManager extends IntentService {
	
	// Broadcast actions
	
	public static final String
	
	ACTION_PLAYLIST_LOADED = Audio609156_PlaylistManager.getPrefix()
		+ "broadcast.PLAYLIST_LOADED",

	ACTION_PLAYLIST_NOT_LOADED = Audio609156_PlaylistManager.getPrefix()
		+ "broadcast.PLAYLIST_NOT_LOADED",

	ACTION_PLAYLIST_EXPANDED = Audio609156_PlaylistManager.getPrefix()
		+ "broadcast.PLAYLIST_EXPANDED",

	ACTION_PLAYLIST_SAVED = Audio609156_PlaylistManager.getPrefix()
		+ "broadcast.PLAYLIST_SAVED",

	// Broadcast an error.
	//
	ACTION_PLAYLIST_ERROR = Audio609156_PlaylistManager.getPrefix()
		+ "broadcast.ERROR";

	
	// Extras
	
	static final String
	
	// Filename (string)	
	
	EXTRA_FILENAME = 
		"com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME",
	
	EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev914781.app1048481.PlaylistManager.extra.PLAYLIST_ID",
	
	EXTRA_STATUS = 
		"com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS",
	
	// Resource IDs of the string arrays to expand (int)
	
	EXTRA_FILES_RES_ID = 
		"com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID", 
		
	EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID", 
		
	EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
		
	EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID", 

	// Whether to save the playlist after expanding (boolean)
	EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Optional long extra for load intents. A value of zero or below turns off the age check in
	 * loadPlaylist, and when the extra is absent a one-day limit applies.
	 */
	public static final String
	
	EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Actions (IntentService Intent)
	//
	// Load a playlist from a file
	static final String ACTION_LOAD = 
			Audio609156_PlaylistManager.getPrefix() + "action.LOAD";
	
	// Expand the current playlist
	static final String ACTION_EXPAND = 
			Audio609156_PlaylistManager.getPrefix() + "action.EXPAND";	

	// Cancel loading or expanding the playlist 
	static final String ACTION_CANCEL = 
			Audio609156_PlaylistManager.getPrefix() + "action.CANCEL";
	
	static final String ACTION_SAVE =
			Audio609156_PlaylistManager.getPrefix() + "action.SAVE";
	
	/**
	 * Name of the private preferences file whose only key written here is PREFS_STATUS.
	 */
	static final String PREFS = 
			"com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager";
	
	// Preferences

	static final String PREFS_STATUS = "STATUS";

	/**
	 * In-memory copy of the last saved status. broadcastError and the NOT_LOADED broadcast read
	 * it, so saveStatus has to run before either.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile. savePlaylist reuses the loader field, so after a save it holds the saving
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives the service instance, which stops when its queue empties;
	 * callers reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * Falls back to UNKNOWN when the key is absent; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get preferences
		SharedPreferences prefs = 
				ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = 
				PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio609156_PlaylistManager() {
		// name is used for worker thread name (used for debugging)
		super("Audio609156_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist
				saveStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeInMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name records ERROR_LOADING first so the error broadcast carries
				// that status. An empty name is still attached as the filename extra, while a null
				// one is left out.
				if (filename == null || "".equals(filename)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Checked only after loadPlaylist returns, so a cancel that lands after the
					// read finished still discards the playlist, even though
					// AudioService.onPlaylistLoaded has already received it.
					if (cancelled || // Cancel takes precedence over anything else
						loader != null && loader.isCancelled() ||
						expander != null && expander.isCancelled()) {
						// Cancelled
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast playlist loaded intent.
						if (playlist != null) {
							// Broadcast the PLAYLIST_LOADED intent.
							Intent loadedIntent = 
									new Intent();
							loadedIntent.setAction(
							Audio609156_PlaylistManager.ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers calling
							// getCurrentPlaylist get the playlist named by the PLAYLIST_ID extra.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Broadcast PLAYLIST_NOT_LOADED intent.
						Intent loadedIntent = 
								new Intent();
						loadedIntent.setAction(
						Audio609156_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadedIntent);
					}			
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				// Expand the playlist.
				//
				Playlist playlist = null;
				// Local snapshot of the static field, so the whole expand works on one playlist
				// even if setCurrentPlaylist is called meanwhile.
				final Playlist currPlaylist = currentPlaylist;
				String playlistId = null;
				if (currPlaylist != null) {
					playlistId = currPlaylist.id;
					Resources res = null;
					// Parse the intent extras
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =	
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null one does not, and savePlaylist
					// then records ERROR_SAVING.
					final boolean saveAfterExpand = 
							"".equals(filename) ? false
									: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Cancel takes precedence over anything else.
					if (cancelled) {
						// Broadcast error
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					} else if (currPlaylist != null && 
							(res = getResources()) != null &&
							(expander = new Playlist.PlaylistExpander(
									currPlaylist.id, 
									currPlaylist.title)) != null) {
						
						// Get the expandable arrays
						String[] files = 
								res.getStringArray(filesResId);
						String[] titles = 
								res.getStringArray(titlesResId);
						String[] descriptions = 
								res.getStringArray(descriptionsResId);
						String[] trackTypes =
								res.getStringArray(trackTypesResId);
								
						// Configure this expander
						expander.artist = currPlaylist.artist;
						expander.album = currPlaylist.album;
						expander.playerState = currPlaylist.playerState;
						expander.artwork = currPlaylist.artwork;
						
						// Do the expand
						playlist = expander.expand(files, titles, 
								descriptions, trackTypes).build();
						
					}
					
					// Catches a cancel that arrived through onStartCommand while expand was
					// running, which the earlier cancelled check could not see.
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						
						// Hand the original playlist to the AudioService.
						AudioService.onPlaylistExpanded(currPlaylist);
						
						if (playlist != null) {
							// Broadcast the PLAYLIST_EXPANDED intent.
							Intent loadedIntent = 
									new Intent();
							loadedIntent.setAction(
							Audio609156_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
 							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						// Runs after the EXPANDED broadcast. savePlaylist then moves the stored
						// status to SAVING and on to SAVED or ERROR_SAVING, so EXPANDED does not
						// remain the final status.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no playlist is current; playlistId is still null, so the error
					// broadcast carries only the status.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				final String filename =	intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load, expand or setCurrentPlaylist left current; a null
				// playlist ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
		
	}
	
	/**
	 * Runs on the main thread as each start request arrives, before the intent is queued, so a
	 * cancel takes effect while the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or expander still pending or
			// running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING. savePlaylist reuses the loader field,
		// and this keeps an unfinished save from being marked cancelled.
		if (status != 
				PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning())) {
			// Cancel an unfinished load
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * These checks read the persisted status, so they work without a running service but report
	 * whatever was last written.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus currStatus = readStatus(ctx);
		return 
			currStatus == PlaylistStatus.LOADING ||
			currStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus currStatus = readStatus(ctx);
		return 
			currStatus == PlaylistStatus.SAVING ||
			currStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 switches off the staleness check, so a playlist saved at any time is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent loadIntent = new Intent(Audio609156_PlaylistManager.ACTION_LOAD,
				null, ctx, Audio609156_PlaylistManager.class); 
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Invalid input fails before the loader field is replaced. Otherwise a new loader wrapping the
	 * playlist writes it, ending in SAVED plus a PLAYLIST_SAVED broadcast or, on IOException, in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		saveStatus(PlaylistStatus.SAVING);
		// Do the save
		if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
			try {
				loader.save(this, filename);
				saveStatus(PlaylistStatus.SAVED);
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(Audio609156_PlaylistManager.ACTION_PLAYLIST_SAVED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(loadedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Returns null on every failure and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		Playlist playlist = null;
		// Do the load
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// The current time is taken before the read, so time spent reading is not counted
				// in the age.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);
				// Returns null. A failed read records ERROR_LOADING; after a cancel the status stays
				// LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						saveStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				final long age = now - loader.timestamp;
				// A future timestamp gives a negative age and also counts as stale. For example,
				// with the one-day default of 86400000 ms, a file saved 25 hours earlier has an
				// age of 90000000 and records STALE.
				if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
					saveStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				saveStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnf) {
				// Listed ahead of IOException, its superclass, so a missing file records NOT_FOUND
				// instead of ERROR_LOADING.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The status extra comes from the status field, not a parameter, so callers must set it with
	 * saveStatus beforehand; a null filename or id is left out of the extras.
	 */
	private void broadcastError(final String filename, 
			final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(
				Audio609156_PlaylistManager.ACTION_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio609156_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio609156_PlaylistManager.EXTRA_FILENAME, 
					filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio609156_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * commit writes synchronously, so once this returns, readStatus from any component sees the
	 * new value.
	 */
	private void saveStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = 
				this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

}
