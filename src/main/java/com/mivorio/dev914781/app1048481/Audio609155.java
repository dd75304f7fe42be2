package com.mivorio.dev914781.app1048481;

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
import android.content.res.AssetFileDescriptor;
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

public class Audio609155 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes 1 to 3 serve two roles: they are the request codes for the storage permission
     * prompt, and ensureStoragePermission and onRequestPermissionsResult use them to pick which
     * RingtoneManager type to set.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    /**
     * Kept apart from 1 to 3 so onActivityResult can recognise the return from the system
     * write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each
     * id and onPrepareDialog fills it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Static, so all instances share it; in the code here only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Assigned in playerConnection.onServiceConnected and cleared in onDestroy, not in onStop. It
     * stays null until the first bind completes, so callers check it before use.
     */
    private AudioService audioService;

    /**
     * The cache binding state: cacheBound and audioCacheService are set on connect, and all three
     * fields are cleared on disconnect.
     */
    private CacheBinding cacheHandle;
    private AudioCacheService audioCacheService;

    private boolean cacheBound;
    /**
     * True while the track info dialog should be on screen. It goes into the saved state, so after
     * recreation onPrepareDialog refills the dialog and onCreate loads the playlist with a maximum
     * age of 0.
     */
    boolean showingTrackInfo;
    /**
     * When false, onCreateOptionsMenuExt removes the refresh item, and with it the spinner slot
     * used by start/stopRefreshSpinner.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether the
     * playlist goes through the manager service, whether onStop saves it, and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistIsExpandable;

	/**
	 * Vertical scroll offset of the track info scroll view. onSaveInstanceState captures it,
	 * onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
    /**
     * -1 is the not-yet-set marker; onCreate replaces it with AppNames.getAppNameResId, and the
     * share actions pass it to AppNames.getAppName.
     */
    int accentColor = -1;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when a refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenuExt starts the spinner once it finds the refresh item.
     */
    private boolean progressPending;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean configRetained;
    /**
     * True on a fresh launch that did not come from the notification. It is consumed once the
     * service and playlist are both available, in refreshList or onServiceConnected, and then
     * plays track 0 if the player is idle.
     */
    private boolean autoPlayPending;
    /**
     * This and pendingTrackIndex carry the ringtone action and the target row across the
     * write-settings screen and the permission prompt. A value of -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The refresh action item, or null before the menu is created or when refresh is not offered.
	 */
	private MenuItem refreshMenuItem;
    /**
     * Row to start from the "AutoPlayTrack" intent extra. -1 means none, and when set it takes
     * precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * These strings are the text of the track info dialog. showTrackInfo fills them, and they go
     * into the saved state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; non-null means a fetch is in progress. It is
     * parcelled into the saved state and counts as a restoring-track-info case in onCreate.
     */
    AudioItem gettingTrackInfo;

    /**
     * The running metadata fetch; it is cancelled in onDestroy or when the progress dialog is
     * cancelled.
     */
    MetadataTask metadataTask;
    /**
     * Compared against a live stream's uri by isNewPage: a match skips the Shoutcast query. Being
     * volatile, a write from another thread is visible to the UI thread.
     */
    volatile String lastBadPage;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;

    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * These views are cached after the first findViewById. onStop clears seekBar and
	 * trackTitleView so the next lookup finds views from the current layout.
	 */
	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

	/**
	 * Replaced in onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    private Playlist playlist;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already
     * shown instead of queuing another.
     */
    private Toast toast = null;
    /**
     * These are placeholder colours until applyTint derives them from the toolbar theme or the
     * palette foreground.
     */
    private int tintColor = 0xDFFFFFFF;
    private int inactiveTintColor = 0xDFFFFFFF;
    /**
     * The last text passed to setTrackTitle. It is kept even when no title view exists, and is
     * saved and restored with the instance state.
     */
    private String statusText;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The running cache reconciliation task; onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored rather than
        // moving the playlist cursor.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String key = getEventKey();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each item added here uses its group id to pick the action in onContextItemSelected and
        // its item id to carry the row position. Nothing is added for invalid rows.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a null item gets a generic
                // header and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, checked by
            // hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Walks the playlist off the UI thread and brings each track's cache record into line with the
     * files on disk and, when the player is bound, with playback state. It returns whether any
     * record changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Must be assigned before execute(); cacheConnection does this right after creating the
         * task.
         */
        Audio609155 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            // Set whenever a record is rewritten; it becomes the Boolean passed to onPostExecute.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // When caching is disabled, exists stays false below, so saved flags are cleared
                // and DOWNLOADED records drop to NONE.
                boolean savePlaylists = CacheSettings.isCachingEnabled();
                boolean download = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Whether the service is playing this same playlist. If not, activeItem is
                    // AudioItem.empty(), so no row counts as active and the playing-state writes
                    // at the end of the loop never run.
                    boolean activePlaylist = playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem activeItem = activePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked per row, so cancel(true) from onStop ends the walk early and
                        // onPostExecute then skips the redraw.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        // True only for the row the service is currently on, in the active
                        // playlist.
                        boolean isActive = item.matches(activeItem);
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.saved) {
                                // Saved item: drop the flag if the local file is gone.
                                boolean exists = false;
                                // The file check runs only for a non-empty file name; an empty or
                                // null name counts as missing.
                                if (savePlaylists
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    File f = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                    exists = f.exists();
                                }
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                            else {
                                // Downloaded item: mark as saved if the local file exists, else reset.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (savePlaylists &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = f.exists();
                                    }

                                    // A DOWNLOADED record whose file exists is promoted to saved;
                                    // otherwise its state is reset to NONE.
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    // Set in both branches, so any DOWNLOADED record triggers a
                                    // list redraw.
                                    changed = true;
                                }
                            }

                            // Restart queued downloads.
                            if (download && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                // Live streams and non-cacheable items stay QUEUED and are not
                                // re-queued.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else {
                                // Playing or streaming but not the active item.
                                if ((cacheItem.state == CacheItem.CacheState.PLAYING
                                        || cacheItem.state == CacheItem.CacheState.STREAMING)
                                             && (!activePlaylist || !isActive)) {
                                    // Example: a record left PLAYING from an earlier session,
                                    // whose track is no longer current, becomes STOPPED here.
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // This runs whether or not the row had a cache record. The current row
                        // becomes STREAMING or PLAYING while playing, PAUSED while paused, and
                        // gets no write while the player is stopped.
                        if (activePlaylist && isActive) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no bound player, only the file checks run; PLAYING, STREAMING and
                    // QUEUED records are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.saved) {
                                boolean exists = false;
                                if (savePlaylists
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    File f = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                    exists = f.exists();
                                }
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (savePlaylists &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        exists = f.exists();
                                    }

                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            // No redraw when the task was cancelled, nothing changed, or the list has no adapter
            // yet.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests sent to
     * Audio609155_PlaylistManager. The new playlist is read from the manager's static current
     * playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist. It is also true when the service has no playlist yet.
                boolean playerPlaylistActive = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Shuffle and repeat are taken from preferences, so the user's last choice
                // overrides whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio609155_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new playlist to the service, carrying over the current track when
                    // the service plays the same source.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back through the manager's SAVE action straight
                    // away.
                    savePlaylist();
                    // Sets the service's playlist again when the old playlist was active, and
                    // resets the retry count.
                    if (playerPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
					// Redraws the controls against the new playlist object, then restarts the
					// paused-state blink that refreshPlayerUi may have stopped.
					refreshPlayerUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
            	// No saved copy could be used, so the playlist is rebuilt from resources. The
            	// manager answers with PLAYLIST_EXPANDED or ERROR.
            	expandPlaylist();
            }
            else if ("com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as PLAYLIST_LOADED, but with no save and no player UI refresh; the
                // manager was asked to save after expanding.
                boolean playerPlaylistActive = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio609155_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            	// Nothing to do.
            }
            else if ("com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus.
                    PlaylistStatus status1 = PlaylistStatus.valueOf(status);
                    switch (status1) {
                        // Only an expansion failure has an effect: it ends the refresh spinner
                        // that expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * onReceive takes no action on any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * when the service plays the same source.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service has no
        // playlist, the new one is handed over without further checks.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                // This compares against the playlist field, which both callers set to newPlaylist
                // first. For that same object, no index is copied and only the player state is
                // taken.
                if (!audioPlaylist.isSameInstance(playlist)) {
                    // When the service plays a different source, the method returns early and the
                    // service keeps its playlist.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the track being played.
                    // Otherwise the played item is searched for in newPlaylist, first by item and
                    // then by uri. Example: the service index points at track 3 but the item
                    // playing sits at 5 in newPlaylist, so index becomes 5.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(
                            audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Look up by item first, then by uri.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so savePlaybackState records the service's actual state
                // for this playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Asks the manager service to load the JSON copy, passing age as the maximum age in
     * milliseconds. onCreate passes 86400000 (one day) or 0, and onRestart passes one day. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager.action.LOAD", null,
                this, Audio609155_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME",
                "Audio609155_playlist.json");
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Each tick toggles the elapsed-time label between visible and invisible, so the time flashes
     * while playback is paused; stopBlink ends it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the label.
     */
    private boolean blinkVisible = false;

    void stopBlink() {
        // Does nothing until setCurrentTime or a tick has a currentTimeView; until then the timer
        // is left running.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called when a metadata fetch finishes. It clears the in-progress markers, then on the UI
     * thread replaces the progress dialog with the track info dialog. Null or empty info shows
     * only the item's title; otherwise the Shoutcast section is built from the stream status.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared first so onSaveInstanceState no longer records a pending fetch.
        metadataTask = null;
        gettingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog so the next request builds
                    // a fresh one.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Empty info is recognised by identity with the TrackInfo2.empty() value.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        StringBuilder sb = new StringBuilder();
                        // Example: item title "A" with song title "B" gives "A", a blank line,
                        // then "B"; an empty song title leaves just "A".
                        trackInfoTitle = info.getSongTitle().length() > 0
								? item.title + lineSeparator
                                        + lineSeparator + info.getSongTitle()
								: item.title;
                        // A non-zero status selects the online text; listener counts, peak, max
                        // and bitrate follow, one per line.
                        sb.append(getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }

                    // Artist, album and year are blanked on every call, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset resets so new content opens at the top; showDialog then
                    // triggers onPrepareDialog to fill the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewPage(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri other than lastBadPage; while lastBadPage is null, every non-null
     * uri counts as new.
     */
    private boolean isNewPage(String uri) {
        return uri != null && !uri.equals(lastBadPage);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id is the action, matching the pairs set
        // up by onCreateContextMenu.
        int trackIndex = item.getItemId();
        // An item id of -1 means no row, so the event goes to the superclass.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Without WRITE_SETTINGS access, the user is sent to the system screen
                        // first, and onActivityResult resumes with the stored request code and
                        // row. With access, the storage permission check follows.
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_RINGTONE_PERMISSION, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, trackIndex);
                        }
                    }
                    return true;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, trackIndex);
                        }
                    }
                    return true;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_ALARM_SOUND_PERMISSION, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, trackIndex);
                        }
                    }
                    return true;

                // Sharing builds a plain-text ACTION_SEND from the row's formatted text; a missing
                // playlist or item gives a toast instead.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // formatNowPlaying wraps the text in listening_to; the fallback
                                // below uses the app name when that result is empty.
                                String audioStatus = formatNowPlaying(audioItem);
                                if (audioStatus.length() == 0) {
                                    String appName = AppNames.getAppName(this, accentColor);
                                    String message = getString(R.string.listening_to, appName);
                                    audioStatus = message;
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, audioStatus);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;

                // Records the row and shows the progress dialog; onPrepareDialog then starts the
                // metadata fetch for gettingTrackInfo.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    return true;

                // Download-then-play: builds a PLAY intent for AudioService, wraps it in a
                // PendingIntent and gives it to the cache service with the download, so the track
                // can start once the file arrives.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator;
                            // PendingIntents with the same request code and equal intents would
                            // share one token.
                            int requestCode = IdGenerator.next();
                            Playlist playlistCopy = playlist;
                            String itemTitle = audioItem.title;
                            Intent resultIntent = new Intent("com.mivorio.dev914781.app1048481.audio.action.PLAY", null,
                                    this, AudioService.class);
                            resultIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", trackIndex);
                            resultIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null) {
                                resultIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_ID",
                                        playlistCopy.id);
                            }
                            resultIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio609155_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                resultIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TITLE", itemTitle);
                            }
                            // The PLAY intent also carries a PendingIntent for a manager LOAD of
                            // this screen's playlist file.
                            Intent serviceIntent = Audio609155_PlaylistManager.createLoadIntent(this,
                                    "Audio609155_playlist.json");
                            PendingIntent pendingServiceIntent = PendingIntent.getService(this,
                                    IdGenerator.next(),
                                    serviceIntent, 0);
                            resultIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_LOAD_INTENT",
                                    pendingServiceIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, resultIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true starts the cache service.
                                if (audioCacheService != null) {
                                    // Download, then play when complete.
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent serviceIntent1 = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent1.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent1.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", true);
                                    serviceIntent1.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(serviceIntent1);
                                }
                                // break, unlike return, goes on to the shared tail below, which
                                // returns true.
                                break;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    return true;

                // Queues a download without autoplay, for cacheable non-live rows only.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                // Both ids play the row and then reach the shared tail.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    break;

                // Pause applies only when the row is the current track of the playlist the service
                // plays; autoplay is switched off first.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;

                // Rewind: for the playing row it seeks to 0 and clears the saved progress; for
                // another row it only clears the saved progress, and only with a bound cache
                // service. The list is redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (changed) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                            }
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Deletes the row's cached copy, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;

                // Unknown groups go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            String key = getEventKey();
            String activityTitle = getActivityTitleForAnalytics();
            return true;
        }
        // Reached only for item id -1.
        return super.onContextItemSelected(item);
    }

    /**
     * Dispatches the controls bar by view id. Playback commands go to AudioService as
     * started-service intents, using action strings that the service supplies.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is handed to the service before Play, so Play
                    // switches playback to this list. Example: with no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    audioIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    // Analytics
                    String key = getEventKey();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When this playlist is the one playing, the service moves. Otherwise only the
                // local cursor moves and the list is redrawn, so the next Play starts from there.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast stating the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Set the player's playback [repeat] mode.
     *
     * @param repeatMode the RepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service, the playlist and the indicator, then stores it under
        // REPEAT_MODE. getRepeatMode reads that key, so the stored value is what later reads see.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call straight after sees the new
                // value.
                editor.commit();
            }
        }
        // A null or empty message, as the options menu passes, shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon with the inactive tint; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter set here is replaced by the SRC_IN tint on the next line.
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the playback [shuffle] mode.
     *
     * @param playlistMode the shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // Choosing SHUFFLE reshuffles the local playlist every time, even when shuffle was
            // already on.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = playlistMode;
            // The service's playlist is reshuffled only when its order differs from the local one.
            // When both fields hold the same object, just shuffled above, its order already
            // matches and it is not shuffled twice.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets to the shuffle icon with the inactive tint; SHUFFLE keeps the current icon
     * and switches only to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * On the first call it attaches a PlaylistAdapter with this activity as click and context-menu
     * listener; later calls swap the playlist into the existing adapter. It then scrolls to the
     * saved row and consumes any pending auto-play.
     */
    protected void refreshList() {
    	if (recyclerView == null) {
    		return;
    	}

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio609155));
        }
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState into the activity's own preferences file, not
        // the getPrefs file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist or a bound service, the auto-play flags stay set for
        // onServiceConnected to use.
        if (playlist != null && audioService != null) {
            boolean playlistActive = false;
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                playlistActive = playlist.isSamePlaylist(audioPlaylist);
                // Plays only when the player is stopped, or paused on another playlist, so a
                // session already under way here is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared so the requested track is started at most once; it then falls through to
                // clear autoPlayPending too.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist audioPlaylist = audioService.getPlaylist();
                playlistActive = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending, it returns before clearing autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6 (API 23), write-settings access is granted at install, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony not available (probably WiFi only).
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Moves the playlist cursor, then, if the adapter has an item at that position and the service
     * is bound, hands the playlist over and sends a PLAY intent with the index. The cursor moves
     * even when no service is bound.
     */
    protected void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so setTrackTitle and refreshPlayerUi look up the title view again.
            trackTitleView = null;
            // If the service is not bound yet, it binds with the same intent; playerConnection
            // refreshes the controls on connect.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
              	refreshPlayerUi();
            }
        }
    }

    /**
     * Example: title "T" with artist "A", no album, genre "G" and a remote uri "U" gives "T (A, G)
     * U". With no title, the uri alone is used; a null item gives an empty string. The result is
     * always wrapped in listening_to.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String result = "";

        if (audioItem != null) {
            // Build title (artist, album, genre) string.
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String addedText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String genre = audioItem.genre;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // The parentheses appear only when at least one of artist, album or genre is
                // non-empty, and the present values are joined by commas.
                if (hasArtist || hasAlbum || hasGenre) {
                    addedText = title +
							" (";
                    if (hasArtist) {
                        addedText += artist;
                        if (hasAlbum) {
                            addedText += ", " + album;
                        }
                        if (hasGenre) {
                            addedText += ", " + genre;
                        }
                    }
                    else if (hasAlbum) {
                        addedText += album;
                        if (hasGenre) {
                            addedText += ", " + genre;
                        }
                    }
                    else if (hasGenre) {
                        addedText += genre;
                    }
                    addedText += ")";
                }

                // Remote items get their uri appended after a space.
                if (audioItem.isRemote()) {
                    if (addedText.length() > 0) {
                        addedText += " ";
                    }
                    addedText += audioItem.uri;
                }
                title = addedText;

                result = title;
            }
            else {
                String desc = audioItem.uri;
                boolean hasDescription = (desc != null && desc.length() > 0);
                if (hasDescription) {
                    result = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The private preferences file holding PLAYLIST_MODE and REPEAT_MODE for this screen.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev914781.app1048481.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL is the default when nothing is stored; valueOf throws
            // IllegalArgumentException on an unrecognised stored name. It never returns null, so
            // the fallbacks below apply only when getPrefs returns null.
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Fall back to the playlist, the service or the default.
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // OFF is the default; an unrecognised stored name throws, and the fallbacks run only
            // without preferences.
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Fall back to the playlist, the service or the default.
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

    private void savePlaybackState() {
        // Save the list position and the playback state.
        if (layoutManager != null) {
        	// NO_POSITION (-1) when no row is fully visible is stored as 0.
        	int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (firstVisiblePos == RecyclerView.NO_POSITION) {
        		firstVisiblePos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
                    // Player state and current track are stored only when a playlist exists.
                    if (playlist != null) {
                    	editor.putString("playerState", playlist.playerState.name());
                    	editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so refreshList can scroll back to it later.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the current instance is being retained across a configuration change.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here mirror the reads in onCreate.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadPage);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog's scroll view; otherwise the last stored
        // trackInfoScrollY is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

	/**
	 * Binds to the service if not bound.
	 * Adds receivers for audio service, ringtone and playlist manager events.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bind while one is in progress; playTrack may also start a
		// bind.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev914781.app1048481.audio.action.START", null,
					this, AudioService.class);
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Each receiver is created and registered only if absent; onStop unregisters and clears it
		// so the next start registers a new one. localBroadcastManager must already be set, which
		// onCreate does.
		if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev914781.app1048481.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
        }

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

        if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
                    "com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
                    "com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
                    "com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
        }

		// Draws the controls from whatever service reference is held; with none, the idle state is
		// shown.
		refreshPlayerUi();
	}

	/**
	 * Unbinds from the service if bound.
	 * Removes the receivers.
	 * Does NOT stop the service (if started).
	 */
	@Override
	protected void onStop() {
		super.onStop();

    	// Saves the playlist unless the manager is busy saving or expanding.
    	if (playlistIsExpandable && !Audio609155_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
    	}

        // Cancelling the sync task stops its loop and skips its redraw, so it does not redraw
        // after the activity has stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		unbindService(cacheConnection);

		// Unbinds both while bound and mid-bind, so a bind started in onStart or playTrack is
		// always released.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

        if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Ends the refresh spinner and clears progressPending.
        stopRefreshSpinner();
	}

    @Override
	protected void onDestroy() {
        // Cancels any metadata fetch so its callback does not post dialog work to a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
    	public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder, or the cast throws ClassCastException;
			// serviceReference.get() supplies the service object.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// The first refresh after binding, with a live service.
			refreshPlayerUi();

			// A player already paused on this playlist gets the flashing time label straight away.
			if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // When the service holds a non-empty copy of the same playlist, the activity adopts
            // that object so both share one cursor. A missing or empty service playlist gets the
            // activity's playlist. A non-empty different playlist leaves both sides unchanged.
            if (playlist != null && audioService != null) {
    			Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Prefer the service's copy of the same playlist.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
            	}
    			else {
    				audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only when the player is stopped, or paused on another
                // playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioPlaylist));
                // An explicit track from the intent wins over the default first-track auto-play;
                // both flags are cleared whether or not playback started.
                if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
            }

            // Indicators are redrawn from preferences after the playlist may have been swapped.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is looked up through the same ServiceBinder pattern as the player.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Saves the service's current records to audio_cache.dat, then loads this screen's own
            // file before the sync task reads them.
            audioCacheService.save("audio_cache.dat");
            audioCacheService.load("Audio609155_cache.dat");
            // A new task starts on each connect; onStop cancels the previous one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio609155.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
            audioCacheService = null;
        }
    };

	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
        // A background of -1 means the palette gave no colour, so the bar keeps its current
        // background.
        if (background != -1) {
			toolbarColor = background;

            // The music controls bar takes the toolbar color.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
            }
        }

       	// A foreground of -1 makes applyTint fall back to the toolbar theme colour.
       	applyTint(foreground);
	}

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    @Override
	protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected boolean isDetailActivity() {
        return false;
    }

    @Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio609155_activity_title);

        // Inflates the controls bar from its stub; NO_ID makes the inflated root keep the id from
        // its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler, since it is used without a null check.
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Sets accentColor only while it still holds the -1 marker.
        if (accentColor == -1) {
            accentColor = AppNames.getAppNameResId(this);
        }

		// Becomes true when the info dialog was open or a metadata fetch was in progress, which
		// forces a fresh playlist load below.
		boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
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
            // Restores the title bar text from the saved status.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Brings back the spinner request, refresh availability and expandability from the
            // last instance.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		boolean fromNotification = false;
        if (intent != null) {
			// -1 when the extra is absent, so no specific track is auto-played.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Default auto-play happens only on a fresh start that did not come from the notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is already loading or expanding, this instance waits for its broadcast
		// rather than starting another request.
		boolean serviceRunning = Audio609155_PlaylistManager.isLoadingOrExpanding(this);
        if (!serviceRunning) {
            playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio609155_track_types,
                    R.array.Audio609155_track_files);
            // An expandable playlist is loaded from the manager's JSON copy: one day is the
            // allowed age, and 0 is used while track info is being restored.
            if (playlistIsExpandable) {
                refreshNeeded = true;
                // Load the saved playlist; force a reload while track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? 86400000L
                        : 0L);
            }
            else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key names this playlist for the expander and manager; expandPlaylist uses
                // the same key.
                expander.key = "Audio609155/playlist_1048481_914781_609155";
                Playlist.PlaylistExpander loaded = expander
                        .addTracks(this, R.array.Audio609155_track_files,
                                 R.array.Audio609155_track_titles,
                                 R.array.Audio609155_track_descriptions,
                                 R.array.Audio609155_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // The built playlist goes straight into the list, and refreshList also consumes
                // any auto-play once the service is bound.
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // A fresh start computes expandability here, while recreation keeps the restored
            // flags.
            if (savedInstanceState == null) {
                refreshNeeded = playlistIsExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio609155_track_types,
                        R.array.Audio609155_track_files);
            }

            // Service is running. Check for expansion.
            if (Audio609155_PlaylistManager.isExpanding(this)) {
                // Shows the spinner, or sets progressPending if the menu is not yet created.
                startRefreshSpinner();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBannerAd(this, linearLayout);

        // The window manager is assumed present, because it is cast and called without a check.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Derives the control tints from the toolbar theme before any palette colour arrives.
        applyTint(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // runs before each show.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch exists: it stops the fetch, clears the
                        // pending item and discards the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, divider and text are shown together when the value is
            // non-empty and hidden together otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, so the scroll runs after layout, when the content height is
                            // known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // The fetch depends on the item kind. Live streams query Shoutcast status unless the
            // uri matches lastBadPage. Assets are read through an AssetFileDescriptor, and
            // anything else goes through the stream metadata task. Each callback then reaches
            // showTrackInfo.
            AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewPage(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(
                                new TrackInfoStreamCallback(this, audioItem));
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A live stream matching lastBadPage skips the query and shows title-only
                    // info.
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }

                gettingTrackInfo = audioItem;
                TrackInfoFileCallback callback = new TrackInfoFileCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    metadataTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e) {
                        // openFd failed, so the fetch state is cleared and a runnable is posted to
                        // report the failure on the UI thread.
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackInfo = null;
                        if (uiHandler != null) {
                            uiHandler.post(new TrackInfoFailedRunnable(this, audioItem));
                        }
                    }
                    return;
                }

                StreamMetadataTask task = new StreamMetadataTask(callback);
                metadataTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // Without an item to fetch, a runnable reporting no track info is posted instead.
            if (uiHandler != null) {
                uiHandler.post(new NoTrackInfoRunnable(this));
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and switches on which button was pressed.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the write-settings screen: with access granted and a request pending,
		// it continues to the storage check; otherwise the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the stored shuffle mode.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(
                        getShuffleMode() ==
                                Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Falls back to the off item for OFF or any other mode.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                    case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                    default:
                    break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

    	return super.onPrepareOptionsMenu(menu);
    }

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Stores the action and row, then asks for confirmation before leaving the app.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings screen for this package; the result returns to
                        // onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION.
                        intent.setData(Uri.parse("package:com.mivorio.dev914781.app1048481"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    default:
                        // Cancel, the negative button or backing out clears the pending request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          listener, cancelListener);
	}


	private void ensureStoragePermission(int requestCode, int trackIndex) {
		// Stores the action and row so onRequestPermissionsResult can finish the request.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without WRITE_EXTERNAL_STORAGE it asks for the permission, first with a rationale dialog
        // when the system suggests one, and returns. The grant comes back through
        // onRequestPermissionsResult with the same request code.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio609155.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
		        		        pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
		        		pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } 
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        
        // When the permission is already held, it sets the matching sound type at once.
        switch (requestCode) {
        	case REQUEST_RINGTONE_PERMISSION:
	            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        	case REQUEST_NOTIFICATION_SOUND_PERMISSION:
	            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        	case REQUEST_ALARM_SOUND_PERMISSION:
	            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
            default:
            break;
		}

		// The request is complete, so the pending fields are cleared.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The result carries no row, so the stored pendingTrackIndex is used. The pending fields
        // are cleared afterwards whatever the code or outcome.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                // An empty grant array, as when the prompt is interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }

    /**
     * Maps the three RingtoneManager types to their labels.
     */
    private String getTypeLabel(int contentType) {
    	int id = -1;
        switch (contentType) {
            case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

            case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

            default:
            // Any other type throws IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " + contentType);
        }
        return getString(id);
    }
    
    private void setRingtone(int trackIndex, int contentType) {
		// Checks run in order: storage mounted, playlist present, row valid, not a live stream,
		// and telephony for ringtones. The first failure shows a toast and nothing is started.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {	        
	        if (playlist == null) {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	        else {
		        AudioItem audioItem = playlist.isValidIndex(trackIndex)
						? playlist.getItem(trackIndex)
						: null;
		        if (audioItem == null) {
		            Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
		        }
		        else if (audioItem.type.isLiveStream()) {
		            Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getTypeLabel(contentType)),
							Toast.LENGTH_LONG).show();
		        }
				else if (!hasTelephony() && contentType == RingtoneManager.TYPE_RINGTONE) {
		            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
		        }
		        else {
					// SetRingtoneService gets the item, the playlist folder and the sound type,
					// and reports back with RINGTONE_SET or ERROR.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
		            intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_TYPE",
                            contentType);
		            startService(intent);
		        }
	        }
		}
        else {
            Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(contentType)),
					Toast.LENGTH_LONG).show();
        }
    }

    void startRefreshSpinner() {
        // Swaps the refresh item's view for the progress layout; when the menu is not created yet,
        // it records the request for onCreateOptionsMenuExt.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any pending spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

	private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager.action.SAVE", null,
                this, Audio609155_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME",
								"Audio609155_playlist.json");
        // The intent carries only the file name, so the playlist goes to the manager through its
        // static slot before the service starts.
        Audio609155_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Puts a playlist built from the expander's settings, with no tracks added, into the manager's
	 * slot. It also passes the four resource array ids and asks for a save after expanding, then
	 * shows the spinner until PLAYLIST_EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		// Expand the new playlist via Playlist Manager.
		Intent expandIntent = new Intent("com.mivorio.dev914781.app1048481.Audio609155.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio609155_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio609155/playlist_1048481_914781_609155";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
        Audio609155_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio609155_track_files);
		expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio609155_track_titles);
		expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio609155_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio609155_track_types);
		expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME",
								"Audio609155_playlist.json");
		expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandIntent);

		startRefreshSpinner();
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609155_activity_title);
    }

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);        
        AdManager.showBannerAd(this, linearLayout);
	}

	private void onCreateOptionsMenuExt(Menu menu) {
        // Share is always shown as an action when enabled and removed otherwise.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } 
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded; a spinner requested earlier starts now
        // that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final int menuId = R.menu.audio_list_options_menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(menuId, menu);

        // The extension runs after inflating so it can find and remove items before the superclass
        // handles the menu.
        onCreateOptionsMenuExt(menu);
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items set result to true; the rest, including the shuffle items that leave it
        // false, go on to the superclass.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share:
            {
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // appending the uri for remote items. Otherwise it uses the current playlist item,
                // and otherwise the app name.
                String audioText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        audioText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (audioText.length() > 0) {
                            audioText += " ";
                        }
                        audioText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    audioText = formatNowPlaying(audioItem);
                }

                if (audioText.length() == 0) {
                    audioText = getString(R.string.listening_to,
                                AppNames.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioText);
                startActivity(intent);
                result = true;
            }
            break;
            case R.id.refresh:
            {
                // Saves the list position before rebuilding, so refreshList can scroll back
                // afterwards.
                savePlaybackState();
                expandPlaylist();

                // Analytics
                String key = getEventKey();
                String activityTitle = getActivityTitleForAnalytics();
                result = true;
            }
            break;

            case R.id.goto_current_track:
            {
                // Only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

            case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

            case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

            case R.id.repeat_mode_off:
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;

            case R.id.repeat_mode_single:
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;

            case R.id.repeat_mode_all:
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;

            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
            }
            break;

            default:
            break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ignores every broadcast unless this playlist is the one the service plays, so another
     * screen's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a null or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                    switch (state) {
                        // Preparing shows the new title, switches to the Pause button and resets
                        // progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            stopBlink();
                            if (seekBar != null) {
                            	seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            refreshPlayerUi();

                            updatePlayPauseButtons(true);

                            stopBlink();
                            break;

                        // Paused switches to the Play button and starts the flashing time label.
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Start blinking.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Stopped resets the seek bar and time, switches to the Play button and
                        // stops the flashing.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            stopBlink();

                            // The title is blanked unless it already shows the no_track
                            // placeholder.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the rows so their per-track states follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates are ignored until the seek bar has been looked up.
                        int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev914781.app1048481.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.mivorio.dev914781.app1048481.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder; a non-empty text is blanked
                    // when the player is stopped and a real title is already shown.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.mivorio.dev914781.app1048481.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev914781.app1048481.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean active) {
        // Exactly one of Play and Pause is visible; Pause shows only when active is true and this
        // playlist is the one playing.
        boolean enabled = active && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                // Hide the button to show only the Pause button.
                playButton.setVisibility(View.GONE);
            }
            else {
                // Show the Play button; hide the Pause button.
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                // Show the Pause button; hide the Play button.
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                // Hide the button to show only the Play button.
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the position once a second while playing, rescheduling itself on the seek bar, and
     * stops once playback ends. A position of -1 is passed to the seek bar and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The service field is read once into a local variable, so a change to the field
            // mid-run does not affect this tick.
            AudioService audioServiceCopy = audioService;
            if (audioServiceCopy != null) {
                if (seekBar != null) {
                    int currentProgress = audioServiceCopy.getPosition();
                    if (currentProgress != -1) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime(TimeFormat.format(currentProgress));
                    }
                    else {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime("0:00");
                    }

                    if (audioServiceCopy.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only with a bound service whose playlist is the same source as this screen's.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	private void applyTint(int color) {
        // -1 takes the primary text colour of the toolbar theme; if that theme is missing,
        // tintColor keeps its previous value.
        if (color == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        }
        else {
			tintColor = color;
        }

		// The inactive tint starts equal to the active one and is lightened through ThemeUtils
		// only when the toolbar theme exists.
		inactiveTintColor = tintColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveTintColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.createThemedContext(this, resId), tintColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
        // Shuffle and repeat start with the inactive tint; the indicator updates switch them when
        // a mode is on.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
			icon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
			icon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

	private void setTrackTitle(String title) {
        // Stored even when the view is missing, so the saved state and later checks still see the
        // text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
		if (trackTitleView != null) {
        	trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
		if (currentTimeView != null) {
        	currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
		if (totalTimeView != null) {
        	totalTimeView.setText(timeText);
		}
	}

    private void refreshPlayerUi() {
        // The seek bar is looked up again on each call because onStop clears it; without one,
        // nothing is drawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        AudioService audioServiceCopy = audioService;
        // When this playlist is active, it enables seeking, sets the maximum to the duration,
        // fills times and title, and starts progressUpdater while playing. Otherwise it resets
        // everything to the idle state.
        if (audioServiceCopy != null && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioServiceCopy.hasTrack()) {
                seekBar.setMax(audioServiceCopy.getDuration());

                // The title is replaced only when no view is cached, no status exists, or the
                // no_track placeholder is shown, so an error message set earlier survives.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioServiceCopy.getNowPlayingText());
                }

                int currentProgress = audioServiceCopy.getPosition();
				String currentProgressText = "0:00";
                if (currentProgress != -1) {
                    seekBar.setProgress(currentProgress);
                    currentProgressText = TimeFormat.format(currentProgress);
                }
				else {
					seekBar.setProgress(0);
                }
				setCurrentTime(currentProgressText);

				// A duration of -1 shows as 0:00.
				int duration = audioServiceCopy.getDuration();
				setTotalTime(duration != -1
						 ? TimeFormat.format(duration)
						 : "0:00");

                if (audioServiceCopy.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // With no track loaded, the bar stays enabled at 0.
                seekBar.setProgress(0);
            }
            // The listener is reinstalled on every refresh. A user drag seeks only while this
            // playlist is active, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    AudioService audioService1 = audioService;
                    if (fromUser && audioService1 != null) {
                        if (isPlaylistActive()) {
                            audioService1.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioServiceCopy.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // The idle state also redraws the rows so none shows as playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

	@Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists pick up work the manager finished while this screen was
        // stopped.
        if (playlistIsExpandable) {
            AdManager.isAdsAllowed();

            PlaylistStatus playlistStatus =
                    Audio609155_PlaylistManager.getStatus(this);

            // EXPANDED starts another expand, and SAVED reloads the copy, accepting one up to a
            // day old.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
				// Load the latest version of the playlist.
				loadPlaylist(86400000L);
            }
        }
    }
}
