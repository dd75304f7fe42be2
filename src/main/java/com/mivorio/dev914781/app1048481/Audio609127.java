/*
 * Shows one screen's playlist of audio tracks with transport controls, and keeps that list in step
 * with a separate playback service and a download cache service. onStart binds both services and
 * registers local broadcast receivers, and onStop undoes all of this, so any service reference is
 * only usable between those two calls. The playlist is built in onCreate from resource arrays, or,
 * when those arrays hold expandable entries, loaded or expanded by a playlist manager service that
 * reports back through PlaylistManagerReceiver. Long-pressing a track opens a context menu that
 * can set it as a ringtone, notification or alarm sound, share it, or show its details. Assigning
 * a sound goes through a chain of permission dialogs, kept together by the pendingSoundType and
 * pendingTrackIndex fields. Shuffle and repeat modes are saved in shared preferences and pushed to
 * both the local and the service playlist.
 */
package com.mivorio.dev914781.app1048481;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio609127 extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Returned by getActivityTypeForAnalytics, and lower-cased by getName to make the event name,
	 * so "Audio" becomes "audio_event".
	 */
	private static final String ANALYTICS_CATEGORY = "Audio";

	/**
	 * Request code for the system write-settings screen opened by requestSettingsPermission;
	 * onActivityResult matches it to resume the pending sound assignment once the user returns.
	 */
	private static final int SETTINGS_REQUEST_CODE = 50;

	/**
	 * Ids for the two managed dialogs. The track info dialog shows the result; its content comes
	 * from the trackInfo fields, filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * The progress dialog's onPrepareDialog is what starts the metadata fetch for pendingItem, so
	 * showing this dialog both displays the spinner and begins the load.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int MENU_RINGTONE = 1;
	/**
	 * Context menu groups pick the action in onContextItemSelected, while each item id carries the
	 * track index. The values 1, 2 and 3 of MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM are
	 * also the type codes that requestSoundPermissionThenSet switches on and the permission
	 * request codes that onRequestPermissionsResult checks, so those three numbers must not change
	 * on their own.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	/**
	 * Further groups acted on by onContextItemSelected for play, download, delete, pause, stop and
	 * reset actions; each reads the track index from the menu item id in the same way.
	 */
	private static final int MENU_PLAY_TRACK = 11;
	private static final int MENU_DOWNLOAD_TRACK = 12;
	private static final int MENU_DELETE_TRACK = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_RESUME = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET_TO_START = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;

	private static boolean enabled = true;

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper, passing this activity and the key "material".
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Static, so one helper instance serves every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Set by onToolbarSwatchReady and used as the background color of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * accentColor and iconColor start at a fixed default and are replaced by applyToolbarTheme,
	 * first with the theme colors in onCreate and later with the toolbar swatch color.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
	 * "no track" string to decide whether the title needs refreshing or clearing.
	 */
	private String statusText;
	/**
	 * Resource id resolved through AppNames in onCreate; -1 means not yet resolved. The share
	 * actions use it to name the app when no track text is available.
	 */
	int defaultIconRes = -1;

	/**
	 * audioBound is true between onServiceConnected and a disconnect or onStop. audioBinding is
	 * set as soon as bindService is called, so onStart does not bind a second time while a bind is
	 * in flight; only onStop resets it.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;

	/**
	 * Set while the cache service connection is up; onServiceDisconnected clears it together with
	 * cacheService.
	 */
	private boolean cacheBound;
	/**
	 * These flags decide which sound and share entries onCreateContextMenu adds, and are checked
	 * again in onContextItemSelected before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the toolbar share action or removes it.
	 */
	private boolean shareItemEnabled = true;

	/**
	 * Hold one sound assignment request, a type of 1 to 3 and a track index, across the settings
	 * screen, the rationale dialog and the runtime permission callback. -1 means no request. Each
	 * completion or cancellation path resets both to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Used to register the three receivers in onStart and unregister them in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so rapid mode toggles replace the text on screen instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Flipped by the blinker runnable on each tick to alternate the current-time view between
	 * shown and hidden.
	 */
	private boolean titleVisible = false;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean isRetaining;
	/**
	 * Created on the main thread along with the activity, so work posted to it from background
	 * callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for the track info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;

	/**
	 * Set just before showDialog for the track info dialog and cleared by its OK button or by
	 * cancelling. It is saved across recreation, so a rotated screen shows the dialog again.
	 */
	boolean showingTrackInfo;

	/**
	 * Text shown in the track info dialog. All of it goes into the instance bundle, so a recreated
	 * activity can rebuild the dialog without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * pendingItem is the item whose details are being fetched, saved as "GettingTrackInfo" so the
	 * fetch restarts after recreation. pendingTask is the running fetch, cancelled when the
	 * progress dialog is cancelled or the activity is destroyed.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	/**
	 * Compared by isTrackInfoChanged against a live stream's uri, and kept in the instance bundle
	 * under "LastBad7Html". It is volatile because it may be read off the main thread.
	 */
	volatile String lastUrl;

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Whether the track resource arrays contain expandable entries. If so, the playlist comes from
	 * the playlist manager service; if not, it is built locally in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * A request to start playback when the screen opens. autoPlayTrack asks for a given index, and
	 * -1 means none. Whichever of onServiceConnected and refreshPlaylistView first finds both a
	 * playlist and a service consumes the request.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * When false, onCreateOptionsMenu removes the refresh item. It is set in onCreate and saved in
	 * the instance state.
	 */
	private boolean needsRefresh;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding pendingAction;
	/**
	 * refreshMenuItem is null until the options menu keeps a refresh item. progressShowing records
	 * a spinner request made before that, so onCreateOptionsMenu can apply it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressShowing;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to the audio service; get the service instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			// The service instance is read through the binder's reference. The steps below check
			// audioService for null before using it.
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;

			// Runs before the playlist checks below, so the controls first reflect whatever the
			// service was already doing.
			updatePlayerControls();

			// A service paused on this playlist gets the blinking time display again, which is how
			// the paused state is shown after reconnecting.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				// Check to see if the service is playing our playlist
				Playlist servicePlaylist = audioService.getPlaylist();

				// Three cases. If the service has no playlist, it takes ours without autoplay. If
				// it holds the same playlist, we adopt the service's instance, so its current
				// index and state show in the list. If it holds a different playlist, it is left
				// alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service is not configured; set our playlist on it
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Use the service playlist, so we pick up any modifications
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Autoplay may start only when the service is stopped, or paused on another
				// playlist. A service paused on this playlist keeps its position. servicePlaylist
				// was read before any setPlaylist call above.
				boolean canAutoPlay = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));

				// A specific track request wins over the general autoplay. Both flags are cleared
				// whether or not playback started, so the request is used only once.
				if (autoPlayTrack >= 0) {
					// User asked to play a certain track
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// The icons come from the stored preferences, so they are correct even when the
			// service or playlist held something else.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to the cache service; get the service instance from the binder
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The current cache state is saved to the common file before this screen's own cache
			// file is loaded. The sync task then starts, because it reconciles the cache entries
			// that were just loaded against the playlist.
			cacheService.save("audio_cache.dat");
			cacheService.load("Audio609127_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio609127.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Dropping cacheService makes the menu actions fall back to starting the cache service
			// with intents instead of calling it directly.
			cacheBound = false;
			pendingAction = null;
			cacheService = null;
		}
	};

	/**
	 * Each tick flips the current-time view's visibility. Started when playback pauses on this
	 * playlist and stopped by stopTitleBlink, this is the paused indicator.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});


	/**
	 * Polls the service once a second while it is playing. It stops rescheduling itself as soon as
	 * isPlaying is false, and updatePlayerControls starts it again. A position of -1 means none is
	 * available and shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the event name from the category; for "Audio" this gives "audio_event".
	 */
	private static String getName()
	{
		return ANALYTICS_CATEGORY.toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one track. For example, title "Song", artist "A", no album and
	 * year "1999" gives "Song (A, 1999)". For a remote item a space and the uri follow. The result
	 * is passed through the listening_to string, and a null item gives that string with empty
	 * text.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String title = "";

		if (item != null) {
			title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one of artist, album or year is
				// non-empty. Those present are joined with ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}
			} else {
				title = "";

				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Second step of a sound assignment, reached once write-settings access is known. If external
	 * storage write permission is missing, a rationale dialog or a direct request follows, and
	 * onRequestPermissionsResult finishes the job. If it is granted, the track is assigned right
	 * away and the pending fields are cleared.
	 */
	private void requestSoundPermissionThenSet(int type, int trackIndex)
	{
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;

		int permission = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);

				showPermissionDialog(msg,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The pending type, 1 to 3, is the request code, and
									// onRequestPermissionsResult maps it back to a RingtoneManager
									// type.
									ActivityCompat.requestPermissions(Audio609127.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingSoundType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingSoundType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingSoundType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// Maps the menu type to the RingtoneManager constant: 1 to ringtone, 2 to notification
			// and 3 to alarm. Any other value assigns nothing.
			switch (type) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this screen's saved playlist file if it is no
	 * older than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.action.LOAD",
			null, this, Audio609127_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609127_playlist.json");
		intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * This is called from the live-stream callback. The dialog work is posted to handler, which was
	 * created with the activity on the main thread, so it runs on the UI thread whatever thread
	 * calls in. pendingTask and pendingItem are cleared first, so onSaveInstanceState no longer
	 * saves a request in flight. Artist, album and year are always reset to empty here, so those
	 * sections stay hidden.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 result)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			final AudioItem _item = item;

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// With no result, only the station title is shown. The empty status text makes
					// onPrepareDialog hide that section.
					if (result == null || result == TrackInfo2.empty()) {
						trackInfoTitle = _item.title;
						trackInfoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");

						String trackTitle1 = result.getSongTitle();
						String trackTitle2 = "";

						// If the stream reports a current song, it goes two line breaks below the
						// item title. For example, "Radio X" and "Tune" become "Radio X", a blank
						// line, then "Tune".
						if (trackTitle1.length() > 0) {
							trackTitle2 = _item.title + eol + eol + trackTitle1;
						} else {
							trackTitle2 = _item.title;
						}

						trackInfoTitle = trackTitle2;
						// Status lines: online or offline, depending on whether status is
						// non-zero, then current and unique listeners, peak listeners, maximum
						// listeners and bitrate, one per line.
						trackInfoShoutcast =
							getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ eol
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ eol
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ eol
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ eol
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = _item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isTrackInfoChanged(_item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle drawable with the muted icon color. SHUFFLE keeps the current
	 * drawable and tints it with the accent color. Any other mode resets and mutes it, then
	 * returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color = accentColor;

			switch (mode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;

				case SHUFFLE:
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and then to the service's playlist. A service
	 * playlist that already has the local order is not shuffled a second time, so the two can stay
	 * aligned.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Stored under PLAYLIST_MODE, which getShuffleMode reads back. commit writes
		// synchronously, so an immediate read sees the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF uses the muted icon color. ONE_TRACK shows the repeat-one drawable. For ALL_TRACKS and
	 * ONE_TRACK, the final tint applied after the switch is the accent color. An unknown mode
	 * resets and mutes the icon, then returns early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = accentColor;

			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then the local playlist, the icon and the stored REPEAT_MODE
	 * value. Passing null or empty toast text, as the options menu does, skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The one click listener handles both buttons and tells them apart by the which argument. The
	 * cancel listener covers dismissal by back press or outside touch, so every exit clears the
	 * pending request.
	 */
	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * A playing state counts only when the service holds this playlist. Exactly one of play and
	 * pause is visible. The buttons are looked up lazily because the controls come from a view
	 * stub.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing) {
			playing = isPlayingThisPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null url that differs from lastUrl. A null url gives false, so such an item
	 * takes the path that shows info without fetching.
	 */
	private boolean isTrackInfoChanged(String url)
	{
		return url != null && !url.equals(lastUrl);
	}

	/**
	 * First step when the app cannot write system settings. On confirmation it opens the system
	 * screen for this package, and onActivityResult continues with SETTINGS_REQUEST_CODE.
	 * Declining or cancelling clears the pending request.
	 */
	private void requestSettingsPermission(int type, int trackIndex)
	{
		pendingSoundType = type;
		pendingTrackIndex = trackIndex;

		String msg = getString(R.string.write_settings_permission_request);

		showPermissionDialog(msg,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev914781.app1048481"));
							startActivityForResult(intent, SETTINGS_REQUEST_CODE);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily and cached, because the controls come from a view stub inflated
	 * in onCreate.
	 */
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * A swatch of -1 means none is available, so the accent color becomes the toolbar theme's
	 * primary text color. iconColor is then a muted variant of the accent used for inactive
	 * toggles. Transport controls and times take the accent, and shuffle and repeat take the muted
	 * color.
	 */
	private void applyToolbarTheme(int swatchColor)
	{
		if (swatchColor == -1) {
			// No swatch color. Use the default color for the theme.
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
				accentColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
			}
		} else {
			accentColor = swatchColor;
		}

		iconColor = accentColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
			iconColor = ThemeUtils.getInactiveColor(toolbarContext, accentColor);
		}

		// Recolor accent items
		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Set the given track as a sound (ringtone, etc) for the phone
	 */
	private void setTrackAsSound(int index, int type)
	{
		// Checks in order: external storage is mounted, a playlist exists, the index is valid, the
		// item is not a live stream, and a ringtone needs telephony. Each failed check shows its
		// own toast. Only after all of them is the item handed to SetRingtoneService with its
		// folder and type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() &&
							type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							// Start service to download track and set as ringtone, notification sound, etc
							Intent intent = new Intent(this, SetRingtoneService.class);

							// The item, playlist folder and RingtoneManager type travel as extras;
							// SetRingtoneService reports back with RINGTONE_SET or ERROR
							// broadcasts.
							intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Start playback for the specified track
	 *
	 * @param trackIndex Track to start playback for
	 */
	private void playTrack(int trackIndex)
	{
		// Moves the local current index, then hands the playlist to the service with retries reset
		// and autoplay off, and starts the play action for the index. Clearing titleView makes the
		// next updatePlayerControls read the new title. If the service is not bound yet, it binds,
		// and onServiceConnected refreshes the controls.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item comes from the adapter, not the playlist. With no adapter, or no bound service,
		// nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			titleView = null;

			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlayerControls();
		}
	}

	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (trackIndex < 0) return;

		playTrack(trackIndex);

		getName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
	{
		// Each entry's group is its action and its item id is the track index, which
		// onContextItemSelected reads back. The ringtone entry appears only on devices with
		// telephony, and an item with no data gets a generic header and no info entry.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio609127_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_CATEGORY;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the settings screen, access is checked again. If granted, the flow
		// continues to the storage permission step with the saved type and index; if not, the
		// request is dropped.
		if (requestCode == SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					requestSoundPermissionThenSet(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Called when a view has been clicked.
	 *
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		int id = v.getId();

		// Starts the current local index on the service, or 0 when there is no playlist, after
		// giving the service this playlist. This switches the service to this screen's list even
		// if it was playing another.
		if (id == R.id.play) {
			// Start playback
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
				startService(intent);

				getName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Pause playback
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			// Stop the service
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, the previous and next buttons send it
			// commands. Otherwise they only move the local current index and redraw the list, so
			// the selection changes without playback starting.
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the playlist's
			// field.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
			Playlist.RepeatMode mode = getRepeatMode();

			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		AudioItem _item;

		// An item id of -1 carries no track index, so the superclass handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Sound entries need write-settings access first, on Android 6.0 and later, and then
			// storage permission. Both steps carry the group value as the type.
			case MENU_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermissionThenSet(MENU_RINGTONE, index);
					} else {
						requestSettingsPermission(MENU_RINGTONE, index);
					}
				}
				break;

			case MENU_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermissionThenSet(MENU_NOTIFICATION, index);
					} else {
						requestSettingsPermission(MENU_NOTIFICATION, index);
					}
				}
				break;

			case MENU_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermissionThenSet(MENU_ALARM, index);
					} else {
						requestSettingsPermission(MENU_ALARM, index);
					}
				}
				break;

			// Builds plain-text share content from the selected track. If the built text is empty,
			// it falls back to the app name.
			case MENU_SHARE:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem itemToShare = playlist.getItem(index);

						if (itemToShare != null) {
							String msg = getNowPlayingText(itemToShare);

							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppNames.getAppName(this, defaultIconRes));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Only records the item and shows the progress dialog; onPrepareDialog reads
			// pendingItem and starts the fetch.
			case MENU_TRACK_INFO:
				if (playlist != null) {
					_item = playlist.getItem(index);
					if (_item != null) {
						_item.type.isLiveStream();
						pendingItem = _item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case MENU_PLAY:
			case MENU_RESUME:
				playTrack(index);
				getName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service holds this playlist and the selected row is
			// its current track; on any other row they do nothing.
			case MENU_PAUSE:
				if (audioService != null &&
					playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_STOP:
				if (audioService != null &&
					playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// For the track now playing, playback seeks to 0 and any stored progress is zeroed.
			// For another track, only the stored progress is zeroed, which needs a bound cache
			// service. The list is redrawn only if something changed.
			case MENU_RESET_TO_START:
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemKey(index), 0);
						}

						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemKey(index), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_DOWNLOAD_TRACK:
				if (playlist != null) {
					_item = playlist.getItem(index);
					if (_item != null) {
						// Only cacheable, non-live items are downloaded. A bound cache service
						// queues the download directly; otherwise the cache service is started
						// with a DOWNLOAD intent and autoplay off.
						if (_item.isCacheable() && !_item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.queueDownload(_item.uri);
							} else {
								// Start download
								Intent intent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", _item.uri);
								intent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			case MENU_DELETE_TRACK:
				if (playlist != null && cacheService != null) {
					_item = playlist.getItem(index);
					if (_item != null) {
						cacheService.cancelDownload(_item.uri);
					}
				}
				break;

			case MENU_DELETE_DOWNLOAD:
				if (playlist != null) {
					_item = playlist.getItem(index);
					if (_item != null) {
						if (cacheService != null) {
							cacheService.deleteItem(_item.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", _item.uri);
							startService(intent);
						}
					}
				}
				break;

			// Downloads the track and plays it when done. The play intent is wrapped in a
			// PendingIntent for the cache service to fire. It carries the playlist id, the
			// manager's action prefix, the title and a second PendingIntent that reloads this
			// screen's playlist file, so the player can rebuild the list.
			case MENU_PLAY_TRACK:
				if (playlist != null) {
					_item = playlist.getItem(index);
					if (_item != null) {
						if (_item.isCacheable() && !_item.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator.
							// Intents that differ only in extras would otherwise match an earlier
							// PendingIntent, and the system would reuse it.
							final int intentCode = IdGenerator.next();
							final Playlist _playlist = playlist;
							final String title = _item.title;

							Intent intent = new Intent("com.mivorio.dev914781.app1048481.audio.action.PLAY",
								null, Audio609127.this, AudioService.class);

							intent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", index);
							intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);

							if (_playlist != null) {
								intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_ID", _playlist.id);
							}

							intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_MANAGER_PREFIX",
								Audio609127_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev914781.app1048481.extra.TITLE", title);
							}

							Intent loadIntent = Audio609127_PlaylistManager
								.createLoadIntent(Audio609127.this, "Audio609127_playlist.json");

							intent.putExtra(
								"com.mivorio.dev914781.app1048481.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
									Audio609127.this,
									IdGenerator.next(),
									loadIntent,
									0));

							PendingIntent playIntent = PendingIntent.getService(this, intentCode, intent, 0);

							if (playIntent != null) {
								if (cacheService != null) {
									cacheService.download(_item.uri, false, true, playIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

									downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", _item.uri);
									downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}

								getName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								// With no PendingIntent, the error toast is shown and the
								// selection still counts as handled.
								return true;
							}
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Bundle info:
	 * LastBad7Html - The last URL the user tried to get info on.
	 * ShowingTrackInfo - A flag indicating whether the track info dialog was showing.
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio609127_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		// The controls layout is inflated in place of the stub. NO_ID leaves the inflated root's
		// own id unchanged. The lookups below depend on this inflation having happened.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Initialize the list of tracks

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultIconRes == -1) {
			defaultIconRes = AppNames.getAppNameResId(this);
		}

		boolean restoringTrackInfo = false;

		// A restored dialog, or a fetch still pending, sets restoringTrackInfo. The playlist then
		// loads with a maximum age of 0, forcing a fresh load instead of reusing a saved file.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Don't resume on screen rotate
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, expandable lists are loaded from the saved file, accepting one
		// of up to 86,400,000 ms (24 × 60 × 60 × 1000) old. Non-expandable lists are built right
		// here from the resource arrays.
		if (!Audio609127_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Audio609127_track_types,
					R.array.Audio609127_track_files);

			if (playlistExpandable) {
				needsRefresh = true;

				long maxAgeMillis = 86400000; // One day

				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMillis = 0;
				}

				loadPlaylist(maxAgeMillis);
			} else {
				// Build the playlist from local item definitions
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A playlist with no expandable entries is built synchronously from the resource
				// arrays. Its key and ownerClassName (the class name) are the same values
				// expandPlaylist uses.
				expander.key = "Audio609127/playlist_1048481_914781_609127";

				// The four arrays are read together, so the same position in each describes one
				// track.
				expander = expander.addTracks(this,
					R.array.Audio609127_track_files,
					R.array.Audio609127_track_titles,
					R.array.Audio609127_track_descriptions,
					R.array.Audio609127_track_types);

				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				// Refresh the UI and the player using the newly built playlist
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, a first launch recomputes whether the list is expandable.
			// A recreated activity keeps the values restored from the bundle. The spinner is shown
			// only while expanding.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Audio609127_track_types,
						R.array.Audio609127_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Audio609127_PlaylistManager.isExpanding(this)) {
				showRefreshMenuItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBannerAd(this, contentAdLayout);

		// Rotation is read once here.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Applies the theme's default colors; onToolbarSwatchReady applies swatch colors later.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Cancelling the spinner cancels the fetch and removes the dialog, so the next
				// showDialog builds and prepares a new one and starts a new fetch.
				final ProgressDialog dialog = new ProgressDialog(this);
				String msg = getString(R.string.getting_track_info);

				dialog.setMessage(msg);
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}

			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field, because onPrepareDialog and onSaveInstanceState both work on
				// this view after creation.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set the share item
		if (shareItemEnabled) {
			// The share item stays visible as a toolbar action with its icon.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the list can be refreshed. A spinner requested before
		// the menu existed is applied now.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressShowing) {
				showRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBannerAd(this, contentAdLayout);
	}

	/**
	 * A fetch still running is cancelled and the service reference dropped before the activity
	 * goes away.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean used = false;

		// The shuffle items leave used false, so they also go to the superclass. The repeat items
		// count as handled only when a playlist exists.
		if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				used = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				used = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				used = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		} else if (id == R.id.goto_current_track) {
			used = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			// The list position is saved before a refresh starts, so the refreshed list can scroll
			// back to it.
			savePlaybackState();
			expandPlaylist();

			getName();
			getActivityTitleForAnalytics();

			used = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			used = true;
		} else if (id == R.id.share) {
			AudioItem itemToShare = null;
			String msg = "";

			// Uses the service's now-playing text unless it is empty or the "no track" string. A
			// remote current item adds its uri. Without a service track, it uses the local current
			// item, and with no text at all, the app name.
			if (audioService != null && audioService.hasTrack()) {
				String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0 &&
					!currentTitle.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, currentTitle);
				}

				itemToShare = audioService.getCurrentItem();
				if (itemToShare != null && itemToShare.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}

					msg += itemToShare.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				itemToShare = playlist.getCurrentItem();
				msg = getNowPlayingText(itemToShare);
			}

			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, AppNames.getAppName(this, defaultIconRes));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);

			used = true;
		}

		if (!used) {
			return super.onOptionsItemSelected(item);
		}

		return used;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll position, player state and current index on every pause.
		savePlaybackState();

		isRetaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Fills each section of the track info dialog. A section whose text is null or empty has
		// its heading, divider line and text hidden, so only data that exists is shown.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				// showingTrackInfo is set prior to calling showDialog

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the view is laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams whose uri differs from lastUrl start a stream info task. An unchanged
			// uri shows the dialog with an empty result without fetching. Other items read tag
			// metadata, from an asset file descriptor or from the uri.
			AudioItem audioItem = pendingItem;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isTrackInfoChanged(audioItem.uri)) {
						pendingItem = audioItem;

						ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener()
						{
							@Override
							public void onTrackInfoLoaded(final TrackInfo2 result)
							{
								showTrackInfo(audioItem, result);
							}
						};

						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						pendingTask = task;
						task.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					pendingItem = audioItem;

					MetadataTask.Listener callback = new MetadataTask.Listener()
					{
						@Override
						public void onMetadataLoaded(String title, String artist, String album, String year)
						{
							// Metadata results replace all the dialog fields. An empty title falls
							// back to the item title.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							pendingTask = null;
							pendingItem = null;
							trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (audioItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						pendingTask = task;

						try {
							String assetFile = audioItem.uri;
							// Asset paths are relative to the playlist folder, so folder "audio"
							// and uri "a.mp3" open "audio/a.mp3".
							String assetFolder = playlist != null ? playlist.folder : null;

							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFile = assetFolder + "/" + assetFile;
							}

							task.execute(getAssets().openFd(assetFile));
						} catch (IOException ex) {
							// If the asset cannot be opened, the fetch state is cleared and an
							// error is posted. This path leaves the track info dialog unshown.
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Audio609127.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamMetadataTask task = new StreamMetadataTask(callback);
						pendingTask = task;
						task.execute(audioItem.uri);
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the spinner is removed and
				// an error toast is shown.
				if (handler != null) {
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio609127.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null) {
				// Checks the submenu entries that match the stored modes, so the menu reflects
				// what was last saved.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = R.id.shuffle_mode_off;

				switch (shuffleMode) {
					case SEQUENTIAL:
						itemId = R.id.shuffle_mode_off;
						break;

					case SHUFFLE:
						itemId = R.id.shuffle_mode_on;
						break;
				}

				menuItem = submenu.findItem(itemId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				menuItem = submenu.findItem(itemId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from requestSoundPermissionThenSet and map to ringtone, notification
		// and alarm. A cancelled request delivers empty arrays, which the length check treats as
		// denied. The pending fields are cleared after any request code.
		int soundType = -1;

		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					soundType = RingtoneManager.TYPE_RINGTONE;
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					soundType = RingtoneManager.TYPE_NOTIFICATION;
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					soundType = RingtoneManager.TYPE_ALARM;
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		if (soundType != -1) {
			setTrackAsSound(pendingTrackIndex, soundType);
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are reloaded. If the manager has an expanded list, it is expanded
		// again; if it has a saved one, that file is loaded with a one-day maximum age of
		// 86,400,000 ms.
		if (playlistExpandable) {
			AdManager.isAdsAllowed();

			PlaylistStatus status = Audio609127_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24); // One day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change before delegating; onPause clears the flag.
		isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a fetch in progress is saved. onCreate treats its presence as a reason to restore
		// the track info dialog.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is showing.
		// Otherwise no value is written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressShowing);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read again each time the screen becomes visible.
		streamType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound with its START action unless a bind is already in place or in
		// flight. onServiceConnected then finishes setup.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev914781.app1048481.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so each visible period has exactly one registration.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev914781.app1048481.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Sets the controls from whatever state is known now; the service connection updates them
		// again once bound.
		updatePlayerControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is written to its file when leaving, unless the manager is already
		// saving or expanding it.
		if (playlistExpandable && !Audio609127_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbound without a check, because onStart binds it every time.
		unbindService(cacheConnection);

		// Unbinding covers a bind still in flight, and resetting both flags lets the next onStart
		// bind again.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear UI references
		titleView = null;
		// The seek bar reference is dropped along with titleView, so the next update looks both
		// views up again.
		seekBar = null;

		// Any refresh spinner is removed when the screen stops.
		hideRefreshMenuItem();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor)
	{
		// A toolbar color of -1 leaves the controls background unchanged; the swatch color is
		// applied either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(swatchColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	void showRefreshMenuItem()
	{
		// With the menu built, the spinner replaces the refresh icon right away. Without it, the
		// request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressShowing = false;
		} else {
			// Show it once the options menu is created
			progressShowing = true;
		}
	}

	private void hideRefreshMenuItem()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		progressShowing = false;
	}

	/**
	 * Makes the controls match the service. When the service holds this playlist, it sets the
	 * duration, position and title, starts the one-second poll if playing, and allows user
	 * seeking. Otherwise it disables seeking, zeroes the times, shows "no track", stops blinking
	 * and redraws the list.
	 */
	private void updatePlayerControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed when its view reference was cleared, by playTrack or
					// onStop, or when nothing meaningful is shown yet.
					if (titleView == null ||
						statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getPosition();

					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormat.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A user seek is sent to the service only while it holds this playlist. The time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();

				// Redrawing the list clears any row still marked as playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist object goes to the manager through its static setCurrentPlaylist before the
	 * SAVE intent starts. The service writes it to this screen's playlist file and reports with
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylistFile()
	{
		// Save the main list
		Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.action.SAVE",
			null, this, Audio609127_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609127_playlist.json");
		Audio609127_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Records the text in statusText before showing it, so a missing view still leaves the value
	 * for onSaveInstanceState.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Only the ringtone, notification and alarm constants are valid; any other type throws. The
	 * callers here pass only those three.
	 */
	private String getSoundTypeName(int type)
	{
		int resId = 0;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Hands the manager an empty playlist with this screen's key, modes and owner class, plus the
	 * ids of the four track arrays to expand. The manager saves the result to the playlist file
	 * afterwards. The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio609127_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio609127/playlist_1048481_914781_609127";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio609127_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609127_track_files);
		intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609127_track_titles);
		intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609127_track_descriptions);
		intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609127_track_types);

		// Save it once expanded
		intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609127_playlist.json");
		intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshMenuItem();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist. It scrolls to the list position
	 * saved by savePlaybackState, then consumes any autoplay request. If the service or playlist
	 * is missing, the request stays for onServiceConnected.
	 */
	void refreshPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio609127));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// The requested track starts when the service is stopped, or when it is paused on a
				// different playlist. A service paused on this playlist stays paused.
				// autoPlayTrack is consumed either way.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					// User asked to play a certain track
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				// General autoplay starts from the first track, under the same
				// stopped-or-paused-elsewhere rule as a specific track.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file shared by anything that opens the same name. It holds the
		// shuffle and repeat modes; the list position goes to getPreferences(0), which is private
		// to this activity.
		return getSharedPreferences("com.mivorio.dev914781.app1048481.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name, defaulting to OFF. The playlist, service and OFF fallbacks apply
	 * only if the preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (result == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}

			if (audioService != null) {
				return audioService.getRepeatMode();
			}

			result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	/**
	 * Works like getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when none is fully visible. Player state and
			// current index are added only when a playlist exists.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both references exist and the service's playlist is the same playlist as
		// ours. Most control paths use this check to decide whether to act on the service.
		return
			audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	void stopTitleBlink()
	{
		if (blinker != null) {
			// Blinking stops only once the time view has been found, and the view is left visible
			// so it does not stay hidden mid-blink.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Before Android 6.0 (API 23) there is no separate write-settings permission, so the
		// result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean hasPhoneService()
	{
		boolean result = true;

		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A device without telephony reports PHONE_TYPE_NONE. A missing manager counts as having
		// phone service.
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}

		return result;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Runs off the main thread against the activity's fields. It reconciles each cache entry with
	 * the files on disk and with what the player is doing, and returns whether anything changed.
	 * onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio609127 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean modifiedCache = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				boolean keepCached = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingThisList = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty()
					// instead of the service's item; isSameTrack is then ignored, because
					// playingThisList is false.
					AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isSameTrack = item.matches(currentItem);

							if (activity.cacheService.hasItem(uri)) {
								boolean updateCache = false;
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// A saved entry whose file is missing loses its saved flag. With
								// caching disabled, keepCached is false, so the flag is cleared
								// too. A downloaded entry whose file exists is marked saved;
								// otherwise its state drops to NONE.
								if (cacheItem.saved) {
									boolean fileExists = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

									if (!fileExists) {
										activity.cacheService.setItemFlag(uri, false);
										updateCache = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

									if (fileExists) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									updateCache = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, queued entries are queued again, limited
								// to cacheable non-live items.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingThisList || !isSameTrack) {
										// The track is no longer the one being played and must be stopped
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										updateCache = true;
									}
								}

								if (updateCache) {
									modifiedCache = true;
								}
							}

							// The current track's entry copies the service's state: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playingThisList) {
								// Set the status on this item to whatever the playback service
								// is doing
								if (isSameTrack) {
									if (activity.audioService.isPlaying()) {
										activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
										modifiedCache = true;
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										modifiedCache = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound playback service, only the file checks run, and no play
					// state is changed.
					int trackCount = playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri)) {
								boolean updateCache = false;
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.saved) {
									boolean fileExists = keepCached
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

									if (!fileExists) {
										activity.cacheService.setItemFlag(uri, false);
										updateCache = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepCached
										&& activity.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

									if (fileExists) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									updateCache = true;
								}

								if (updateCache) {
									modifiedCache = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return new Boolean(modifiedCache);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// The list is redrawn only when an entry changed and the task was not cancelled in
			// onStop.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// same is computed before the playlist is replaced. It is true when the service
				// holds no playlist, or the same playlist as the old one, and it decides whether
				// the service gets the new one below.
				boolean same = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Adopts the manager's playlist with the stored modes. It is synced to the
				// service, shown, and saved to the file. The paused blink restarts when the
				// service is paused on it.
				Playlist newPlaylist = Audio609127_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylistFile();

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlayerControls();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Refresh the main list
				expandPlaylist();
			} else if ("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, but without saving, because the expand request already
				// asked the manager to save afterwards. The refresh spinner is hidden at the end.
				boolean same = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio609127_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshMenuItem();
			} else if ("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev914781.app1048481.Audio609127.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING acts, and it stops
				// the refresh spinner.
				action = intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS");

				if (action != null) {
					switch (PlaylistStatus.valueOf(action)) {
						case ERROR_EXPANDING:
							// Stop the "Refresh" spinner
							hideRefreshMenuItem();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}

		/**
		 * Hands the new playlist to the audio service, keeping the playing track current
		 */
		private void updateServicePlaylist(Playlist newPlaylist)
		{
			// Both callers assign newPlaylist to the playlist field first, so this check asks
			// whether the service already holds the new object. If it holds a different list, the
			// service is left untouched.
			if (audioService != null && newPlaylist != null) {
				// Check to see if the service is playing our playlist
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null) {
					Playlist.checkState();

					// Compares against the activity's current playlist object
					if (!servicePlaylist.isSameInstance((Object) playlist)) {
						if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}

						// The current index is kept when it still points at the service's current
						// item. Otherwise the playing item is looked up in the new list, first as
						// an item and then by uri. For example, if it sits at index 4 in the new
						// list, index 4 becomes current.
						int servicePlaylistIndex = servicePlaylist.getCurrentIndex();

						if (servicePlaylistIndex == -1 ||
							!AudioItem.sameTrack(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
							AudioItem playingItem = audioService.getCurrentItem();

							if (playingItem != null) {
								servicePlaylistIndex = newPlaylist.indexOf(playingItem);

								if (servicePlaylistIndex == -1) {
									servicePlaylistIndex = newPlaylist.indexOf(playingItem.uri);
								}
							} else {
								servicePlaylistIndex = -1;
							}
						}

						if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
							newPlaylist.setCurrentIndex(servicePlaylistIndex);
						}
					}

					// The new list takes the service's playback state before being handed over.
					newPlaylist.playerState = audioService.getState();
				}

				// Reached when the service holds no playlist, the same object, or the same
				// playlist; retries reset with the handover.
				audioService.setPlaylist(newPlaylist);
				audioService.retryCount = 0;
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist, so another screen's
			// playback never changes these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.STATE");
				intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the new title and the pause button, stops blinking and
					// zeroes the position before any progress arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					// Playing rereads everything from the service, which also restarts the
					// one-second position poll.
					case Playing:
						updatePlayerControls();

						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// Paused shows the play button and starts the blinking time display.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;

					// Stopped resets the position and buttons. Any shown title other than "no
					// track" is cleared to empty text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopTitleBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// The list is redrawn after every state change so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position extra defaults to 0 and updates both the bar and the time
					// label.
					int progress = intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.SEEK_POSITION", 0);

					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
			} else if ("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now Playing

				String title = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.NOW_PLAYING_TEXT");

				// Empty text shows "no track". While the service is stopped, a real title already
				// on screen is cleared instead of replaced.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}

				setTrackTitle(title);
			} else if ("com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev914781.app1048481.broadcast.ERROR".equals(action)) {
				// An error message from the service replaces the title; a missing message leaves
				// the title unchanged.
				String msg = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
}
