/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, stop, previous, next,
 * shuffle and repeat controls, and keeps that list in step with a bound AudioService for playback
 * and a bound AudioCacheService for downloaded copies. onCreate either builds the playlist
 * directly from resource arrays or asks Audio609123_PlaylistManager to load or expand it. The
 * manager answers with PLAYLIST_LOADED or PLAYLIST_EXPANDED local broadcasts, after which
 * `playlist` is replaced and pushed to the service. onStart binds both services and registers
 * three local receivers, and onStop saves, cancels the cache sync task, unbinds and unregisters,
 * so bindings and receivers exist only between those calls. The row context menu drives the
 * track-info dialogs, the ringtone permission flow, sharing and the cache actions.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Receives button clicks through View.OnClickListener and row taps and long presses from
 * PlaylistAdapter. The playlist, the service references and the control views are fields shared by
 * the lifecycle methods, the receivers and the background task. They are read and written from
 * callbacks in any order, so most methods first check their inputs for null.
 */
public class Audio609123 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog; the info dialog shows the trackInfo* fields once they have been filled.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The wait dialog does more than show progress: onPrepareDialog starts the background metadata
     * fetch for pendingItem each time the dialog is prepared.
     */
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    private static boolean enabledFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the key
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();

    /**
     * Lower-cases "Audio" and appends a suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase()) + "_event";
    }

    /**
     * -1 means not yet set; onCreate replaces it with AppNames.getAppNameResId, and the value is
     * later passed to AppNames.getAppName to build the fallback share text.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True only for a fresh launch that did not come from a notification (see onCreate). It is
     * cleared once the service connection or refreshPlaylistView has acted on it, so auto-play
     * starts at most once.
     */
    private boolean autoPlayOnStart;
    private boolean configChanging;
    private boolean playlistExpandable;
    /**
     * Both are -1 when no ringtone request is pending. They are set together when a ringtone,
     * notification or alarm request begins and are read back after the permission dialog or the
     * settings screen returns. Every path that finishes or abandons the request sets both back to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // Control fields
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType preferredPlayer = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Used until applyColors replaces both colors from the toolbar theme or from the toolbar
     * swatch's text color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Menu fields
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before the options menu existed; onCreateOptionsMenu then
     * starts the spinner once refreshItem is found. needsRefresh decides whether the refresh menu
     * item is kept at all.
     */
    private boolean refreshSpinning;
    private boolean needsRefresh;

    // Audio service fields
    private boolean serviceBound = false;
    /**
     * Becomes non-null when playerConnection connects and is cleared in onDestroy. Almost every
     * control path returns early or falls back to local playlist handling while it is null.
     */
    private AudioService audioService;
    /**
     * Set just before bindService and cleared in onStop, so onStart does not bind a second time
     * while a bind is still in flight.
     */
    private boolean serviceBinding = false;
    /**
     * The playlist this screen shows. When the service already plays the same playlist, the
     * connection callback replaces this with the service's own instance so both share one current
     * index.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;

    // Cache fields
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheBinding pendingLoader;
    /**
     * Created each time the cache service connects and cancelled and cleared in onStop.
     */
    private CacheSyncTask infoTask;
    /**
     * Feature switches checked both when the context menu is built and again when one of its items
     * is selected; shareIconVisible decides whether the share action is kept in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconVisible = true;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and compared against
     * the no_track string to decide whether new now-playing text may replace it.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Content of the track-info dialog. These are filled by the metadata and server-info listeners
     * and saved in onSaveInstanceState, so the dialog can be rebuilt with the same text after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null only while the wait dialog is up. It is saved
     * as a Parcelable, so a recreated activity knows a request was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task; cancelled when the wait dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last live stream whose server returned no info. isHtmlChanged compares against it
     * so the same stream is not queried again. The field is volatile so a write is visible to any
     * thread that reads it next.
     */
    volatile String lastHtml;
    boolean showingTrackInfo;
    private boolean blinkVisible = false;
    /**
     * Created with the no-arg constructor, so it posts to the looper of the thread that constructs
     * the activity. The listeners use it to move dialog changes there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * precedence over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs once the AudioService bind completes. It stores the service, refreshes the controls,
     * and then decides which playlist the service should hold and whether a pending auto-play
     * should start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get the audio player service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerViews();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds nothing, it is given this playlist without starting playback.
            // If it already holds the same playlist, this screen adopts the service's instance and
            // rebinds the adapter, so the highlighted row follows the service. If it holds a
            // different playlist, that one is left alone.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    // New playlist so need to update our adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }

                // Auto-play may replace what the service is doing only when the service is
                // stopped, or paused on some other playlist. For example, if the service is paused
                // on a different playlist, canAutoPlay is true; if it is paused on this playlist,
                // canAutoPlay is false and the paused track is left for the user to resume.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(activePlaylist));
                // An explicit track index wins over the start-of-list auto-play. Both flags are
                // cleared whether or not playback started, so a later reconnect does not trigger
                // auto-play again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service saves its state to one file and then loads the file named for
     * this activity. A CacheSyncTask then reconciles that cache with the playlist in the
     * background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get the audio cache service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The sync task reads cacheService through the activity, so the field must be set
            // before execute() runs.
            cacheBound = true;
            cacheService.save("audio_cache.dat");
            cacheService.load("Audio609123_cache.dat");
            infoTask = new CacheSyncTask();
            infoTask.activity = Audio609123.this;
            infoTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
            cacheService = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. startBlinking runs it
     * while playback is paused, and stopBlinking turns it off and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Brings the cache service's per-URI records into line with the playlist, the files on disk
     * and the current playback state, off the UI thread. doInBackground returns true when any
     * record changed, and onPostExecute then redraws the list. The activity field must be set
     * before execute().
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio609123 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean itemsUpdated = false;

            // Reads the playlist once for the whole pass. With no playlist or no cache service,
            // the task returns false and the list is not redrawn.
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.cacheService == null) {
                return itemsUpdated;
            }

            boolean cachingEnabled = CacheSettings.isCachingEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // With a bound audio service, the pass also corrects playing and streaming marks.
            // Without one, only the saved-flag and downloaded-state checks in the else branch run.
            if (activity.audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());

                // When this playlist is not the one being played, an empty placeholder item is
                // used as "current".
                AudioItem current = playingPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                int count = playlist.size();

                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    boolean isCurrent = item.matches(current);

                    if (activity.cacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        // A saved entry stays saved only while caching is enabled and its file
                        // still exists; otherwise its saved flag is cleared. A DOWNLOADED entry
                        // that was never flagged gets the flag if its file exists, or drops back
                        // to NONE if it does not.
                        if (cacheItem.saved) {
                            boolean keepCached = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);

                            if (!keepCached) {
                                activity.cacheService.setItemFlag(url, false);
                                itemsUpdated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setItemFlag(url, true);
                            } else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }

                            itemsUpdated = true;
                        }

                        // The status comes from the CacheItem fetched before the updates above.
                        CacheItem.CacheState status = cacheItem.state;

                        // With auto-download on, QUEUED entries are handed back to the download
                        // queue, but only for cacheable items that are not live streams.
                        if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.cacheService.queueDownload(item.uri);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            if (!playingPlaylist || !isCurrent) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                itemsUpdated = true;
                            }
                        }
                    }

                    // The current item of the playing playlist is marked from the service's live
                    // state: STREAMING or PLAYING while it plays, PAUSED while it is paused. A
                    // stopped service leaves the mark unchanged.
                    if (playingPlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                            }

                            itemsUpdated = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            itemsUpdated = true;
                        }
                    }
                }
            } else {
                // Without a service, the continue statements skip itemsUpdated for saved entries
                // that are still valid and for entries in any other state. Only entries whose flag
                // or state was changed count as updates.
                int count = playlist.size();

                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;

                    if (activity.cacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        if (cacheItem.saved) {
                            boolean keepCached = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);

                            if (!keepCached) {
                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setItemFlag(url, true);
                            } else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }

                        itemsUpdated = true;
                    }
                }
            }

            return itemsUpdated;
        }

        @Override
        protected void onCancelled() {
            // Nothing to do
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled, at least one record
            // changed, and the view still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar and the elapsed time once, then reposts itself every 1000 ms while the
     * service reports that it is playing. After a pause it stops rescheduling, and
     * updatePlayerViews starts it again. A position of -1 shows "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Handles the stream server's answer for a live stream. If the answer is null or the empty
     * TrackInfo2 instance, the URI is stored in lastHtml, so the next request for that stream
     * skips the query and shows empty info straight away.
     */
    private final class ShoutcastInfoListener implements ShoutcastInfoTask.Listener {
        private final AudioItem item;

        ShoutcastInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(TrackInfo2 info) {
            if (info == null || info == TrackInfo2.empty()) {
                // remember the address so it isn't queried again
                lastHtml = item.uri;
            }

            showTrackInfoDialog(item, info);
        }
    }

    /**
     * Receives tags read from an asset or a stream. A blank title falls back to the item's own
     * title, the server-info section is cleared, and the description comes from the item. The
     * dialog swap is posted to handler because the dialog calls must run on that looper's thread.
     */
    private final class TrackMetadataListener implements MetadataTask.Listener {
        private final AudioItem item;

        TrackMetadataListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(String title, String artist, String album, String year) {
            pendingTask = null;
            pendingItem = null;
            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609123_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names come from a string-array resource; isParentReachable below asks the shared
     * helper with the key "material".
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions (no row) are ignored; any other tap starts that track through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share. The ringtone entry is offered only when hasCellularPhone reports a
     * phone. Invalid indexes produce no menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        int menuKey = index;

        // item info
        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, menuKey, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(1, menuKey, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, menuKey, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, menuKey, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, menuKey, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Request code 50 belongs to the system write-settings screen opened by
     * requestWriteSettingsForRingtone. If writing is now allowed and a request is pending, the
     * flow moves on to the storage-permission step with the saved type and index; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStorageForRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the whole playlist and its current index to the service. Pause and stop only send
     * the service's action. Previous and next go to the service when it is playing this playlist;
     * otherwise they only move the local cursor and redraw the list, and with no playlist they
     * show an error toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        Intent intent;

        // Every service command is sent as an intent to startService rather than as a direct call,
        // with the action name supplied by the bound service.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            // With no playlist, index 0 is sent.
            int index = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            intent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, reading the persisted mode rather than the
            // playlist's field.
            Playlist.ShuffleMode shufMode = loadShuffleMode();
            if (shufMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = loadRepeatMode();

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

    /**
     * The item id is the track index set in onCreateContextMenu, and -1 marks an item that did not
     * come from that menu. Groups 1 to 3 start the ringtone flow: with write-settings permission
     * they go straight to the storage-permission step; otherwise the write-settings rationale is
     * shown first. The group number travels on as the permission request code.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(1, index);
                        return true;
                    }

                    requestWriteSettingsForRingtone(1, index);
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(2, index);
                        return true;
                    }

                    requestWriteSettingsForRingtone(2, index);
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(3, index);
                        return true;
                    }

                    requestWriteSettingsForRingtone(3, index);
                    return true;
                }
                break;

            // Builds a plain-text share from the item's title, tags and stream URI. An error toast
            // is shown when there is no playlist or no item, and nothing is started in that case.
            case 4:
                if (shareEnabled) {
                    Intent share = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem == null) {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            String nowPlayingText = buildNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppNames.getAppName(this, accentColor));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;

            // Only records the item and shows the wait dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingItem = item2;
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
                return true;

            // Downloads the item and then plays it. The play intent carries the track index,
            // playlist id, manager prefix, optional title, and a PendingIntent that reloads the
            // saved playlist file. Each PendingIntent gets a fresh request code from IdGenerator
            // so it is not merged with an earlier one. When the cache service is bound, the
            // download is asked of it directly; otherwise the same request goes out as a DOWNLOAD
            // intent.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        int alarmId = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item2.title;
                        final Intent play = new Intent("com.mivorio.dev914781.app1048481.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        play.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", index);
                        play.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);

                        if (list != null) {
                            play.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_ID", list.id);
                        }

                        play.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609123_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.mivorio.dev914781.app1048481.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio609123_PlaylistManager.createLoadIntent(this, "Audio609123_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                IdGenerator.next(),
                                loadIntent,
                                0);
                        play.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent startTrackIntent = PendingIntent.getService(this,
                                alarmId,
                                play,
                                0);

                        // If the PendingIntent could not be created, an error toast is shown and
                        // no download starts.
                        if (startTrackIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (cacheService != null) {
                            cacheService.download(item2.uri, false, true, startTrackIntent);
                        } else {
                            final Intent download = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", item2.uri);
                            download.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", true);
                            download.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY_INTENT", startTrackIntent);
                            startService(download);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Queues a download without auto-play, either on the bound cache service or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item2.uri);
                        } else {
                            final Intent download = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", item2.uri);
                            download.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; unlike the other cache actions, it has no
            // intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(index);

                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                return true;

            case 14: // fall through
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause, and stop below, act only when the long-pressed row is the current track of
            // the playlist the service is playing; otherwise the item is consumed with no effect.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isPlayingAndActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isPlayingAndActive) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent pause = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pause);
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlayingAndActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isPlayingAndActive) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent stop = new Intent(audioService.getStopAction(),
                                null,
                                this, audioService.getClass());
                        startService(stop);
                    }
                }
                return true;

            // Restart. For the track now playing, the service seeks to 0 and its stored progress
            // is reset. For any other row, only the stored progress in the cache is reset. The
            // list is redrawn only if one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isPlayingAndActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isPlayingAndActive) {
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
                return true;

            // Deletes the cached copy, through the bound service or a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selectedItem.uri);
                        } else {
                            final Intent delete = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", selectedItem.uri);
                            startService(delete);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached through the break statements of groups 1 to 4 when their feature switch is off
        // or no share intent was built; the item still counts as handled.
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state, reads the
     * launch intent's auto-play extras, and then gets a playlist either from the manager service
     * or by building it directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609123_activity_title);

        // The stub is replaced by the music_controls layout. An inflated id of -1 (View.NO_ID)
        // keeps the layout's own root id, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppNames.getAppNameResId(this);
        }

        boolean trackInfoRequested = false;

        // Restores the keys written in onSaveInstanceState. A saved pendingItem means the activity
        // was closed while info was loading, so that also counts as a pending info request.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                // We are re-starting after being closed while the track info was being loaded
                trackInfoRequested = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a fresh launch. Recreation after a configuration change and a
        // launch from the notification both leave playback alone.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved file. The
        // maximum age is 86400000 ms (24 hours), or 0 while a track-info dialog is shown or
        // pending. A non-expandable playlist is built here from the resource arrays and shown at
        // once.
        if (!Audio609123_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio609123_track_types,
                    R.array.Audio609123_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                long maxAgeMillis = !showingTrackInfo && !trackInfoRequested ? 86400000L : 0L;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio609123/playlist_1048481_914781_609123";
                expander = expander.addTracks(this,
                        R.array.Audio609123_track_files,
                        R.array.Audio609123_track_titles,
                        R.array.Audio609123_track_descriptions,
                        R.array.Audio609123_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy. On a fresh start the expandable flag is recomputed here; after
            // recreation the restored value is kept. The spinner starts only for an expansion in
            // progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio609123_track_types,
                        R.array.Audio609123_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio609123_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors derive the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * The wait dialog is an indeterminate progress dialog. Cancelling it aborts the pending fetch.
     * The info dialog inflates a fresh view that is kept in trackInfoView, so onPrepareDialog can
     * fill it in.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_WAIT_FOR_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogMessage) {
                        // User canceled the dialog so cancel the background task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen the dialog.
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
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is pinned to the toolbar or removed, depending on shareIconVisible. The
     * refresh item is kept only when needsRefresh is set, and it is captured as refreshItem so a
     * spinner requested earlier can start now. The final call goes to the superclass's
     * three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that set menuHandled return true here. The rest are passed to the superclass,
     * including the two shuffle items after their mode has been applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuHandled = true;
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
                    menuHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuHandled = true;
                }
                break;
            // Saves the list position and current track before asking the manager to expand the
            // playlist again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                menuHandled = true;
                break;
            // Prefers the service's now-playing text, unless it equals the no_track string, and
            // appends the stream URI for a remote item. Without a service track, the playlist's
            // current item is described instead. If both give nothing, the text names the app. For
            // example, now-playing text "Song" on a remote item becomes the listening_to text for
            // "Song", then a space, then the URI.
            case R.id.share:
                String listeningTo = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackName);
                    }

                    AudioItem streamAudio = audioService.getCurrentItem();

                    if (streamAudio != null && streamAudio.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += streamAudio.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(
                            R.string.listening_to,
                            AppNames.getAppName(this, accentColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(share);
                menuHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stop = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stop);
                }
                menuHandled = true;
                break;

            default:
                break;
        }

        if (!menuHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Every pause records the list position and the playback cursor, which refreshPlaylistView
     * reads back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    /**
     * For the info dialog, each of the artist, album, year, server-info and description rows
     * (heading, divider and text) is shown only when its text is non-empty; the title falls back
     * to a "no title" string. For the wait dialog, preparing it starts the fetch that fits the
     * item: a server query for a live stream, tag reading for an asset, or tag reading over the
     * stream URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and its view was inflated
            // by onCreateDialog.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                textView.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);

                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);

                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);

                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);

                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);

                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted so the saved scroll offset is applied after the text has
                                // been set and laid out; it is 0 for a freshly opened dialog.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_WAIT_FOR_TRACK_INFO) {
            // With no item, removal is posted rather than done now, because the dialog is still
            // being prepared for display.
            final AudioItem audioItem = pendingItem;

            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    });
                }

                return;
            }

            if (audioItem.type.isLiveStream()) {
                // live streams report their info from the stream server
                if (isHtmlChanged(audioItem.uri)) {
                    // The task is kept in pendingTask so cancelling the wait dialog or destroying
                    // the activity can stop it.
                    pendingItem = audioItem;
                    ShoutcastInfoListener listener = new ShoutcastInfoListener(audioItem);
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                    pendingTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // Same URI as the last empty answer, so the dialog opens with empty server info
                // and no new query.
                showTrackInfoDialog(audioItem, TrackInfo2.empty());
                return;
            }

            pendingItem = audioItem;
            TrackMetadataListener listener = new TrackMetadataListener(audioItem);

            // An asset is opened relative to the playlist's asset folder, for example folder
            // "audio" and uri "a.mp3" give "audio/a.mp3". An empty or null folder uses the uri
            // alone.
            if (audioItem.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                pendingTask = assetTask;

                try {
                    String uri = audioItem.uri;
                    String assetPath = playlist != null ? playlist.folder : null;
                    String assetName = assetPath != null && !"".equals(assetPath)
                            ? assetPath + "/" + uri
                            : uri;
                    // If opening the asset throws, the pending task and item are cleared and the
                    // wait dialog is removed.
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                } catch (IOException e) {
                    // unable to open file
                    e.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                            }
                        });
                    }
                }

                return;
            }

            // Any item that is neither a live stream nor an asset has its tags read from its URI.
            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
            pendingTask = streamTask;
            streamTask.execute(new String[]{audioItem.uri});
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the persisted modes, so the menu
     * reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shufMode = loadShuffleMode();
                int menuItemId = shufMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem submenuItem = subMenu.findItem(menuItemId);

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId;

                switch (repeatMode) {
                    case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:menuItemId = R.id.repeat_mode_all; break;
                    default:        menuItemId = R.id.repeat_mode_off; break;
                }

                MenuItem submenuItem = subMenu.findItem(menuItemId);

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from the ringtone, notification and alarm groups. A grant goes
     * straight to startSetRingtoneService with the saved index. A denial, or any other code,
     * leaves the settings untouched, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // request codes 1-3 are the ringtone, notification and alarm context menu groups
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, the manager's status decides what happens on return: EXPANDED
     * triggers another expansion, and SAVED reloads the file if it is under 86400000 ms (24 hours)
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.isAdsAllowed();

            PlaylistStatus playlistStatus = Audio609123_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The dialog's scroll offset is captured only while
     * the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        // onCreateOptionsMenu() starts the progress indicator when refreshItem is assigned
        // only if this flag is set
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a bind is already done or in flight. It binds
     * the cache service and registers the three local receivers, each only if not already
     * registered. updatePlayerViews runs at the end, even though the service may not be connected
     * yet.
     */
    @Override
    protected void onStart() {
        super.onStart();

        preferredPlayer = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startPlayer = new Intent("com.mivorio.dev914781.app1048481.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startPlayer.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
            bindService(startPlayer, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound on every start and unbound on every stop, which keeps the two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev914781.app1048481.Audio609123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609123.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerViews();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding it, then cancels the
     * sync task, unbinds both services and unregisters the receivers. The title and seek bar
     * references are dropped so they are looked up again, and the refresh spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio609123_PlaylistManager.isSavingOrExpanding(this)) {
            // the playlist has been expanded so save it
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        unbindService(cacheConnection);

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * A color of -1 means no swatch color, and the controls' background is left as it was; the
     * text color is passed on to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The active color is the given text color, or the toolbar theme's primary text color when -1
     * is passed. If the theme attribute is 0, the previous active color is kept. The inactive
     * color is derived from the active one by ThemeUtils. Playback buttons and time labels get the
     * active color, and the shuffle and repeat indicators start inactive until their update
     * methods recolor them.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then appends the URI for
     * remote items. For example, title "Song", artist "A" and album "B" give "Song (A, B)". A
     * blank title falls back to the bare URI. The result is always wrapped in the listening_to
     * string, even when the description is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackDescription = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                // Add (artist, album, year) where we have them
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (audioItem.isRemote()) {
                    // Add the stream address
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += audioItem.uri;
                }

                trackDescription = trackTitle;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackDescription = audioItem.uri;
            }
        }

        String nowPlayingText = getString(R.string.listening_to, trackDescription);

        return nowPlayingText;
    }

    /**
     * With server info, the title becomes the item title, two line separators and the current song
     * title, and the server block lists status (online when status is non-zero), current and
     * unique listeners, peak, maximum and bitrate, one per line. Without it, only the item title
     * remains. Artist, album and year are blanked in both cases.
     */
    private void setShoutcastTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;

        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch at once, then swaps the wait dialog for the info dialog on the
     * handler's thread with the scroll offset reset to the top.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastHtml; while lastHtml is null, every non-null
     * URL counts as changed.
     */
    private boolean isHtmlChanged(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise checks for the file
     * at the path the service builds.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Looks the view up only once and keeps it; a missing view is silently ignored.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor first, so the service receives a playlist already on the chosen
     * track. It returns early if the adapter has no item at that index or the service is not
     * connected. titleView is cleared so the next title update looks the view up again. If the
     * service is no longer bound, the play intent is also used to rebind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (track == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);

        Intent play = new Intent(audioService.getPlayAction(),
                null,
                Audio609123.this,
                audioService.getClass());
        play.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", trackIndex);
        startService(play);

        titleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerViews();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by this class; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        String resource = getString(resId);
        return resource;
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev914781.app1048481.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored name defaults to OFF, and valueOf throws IllegalArgumentException for a name that
     * is not a RepeatMode constant. The fallback chain (playlist, then service, then OFF) is used
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's player state and current index. commit() writes synchronously before the activity
     * moves on.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == -1) {
            listIndex = 0;
        }

        // Restore list position when user returns to the activity
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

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

    /**
     * True only when both are present and the service's playlist is the same playlist as this
     * screen's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Re-reads the seek bar each time. When the service is not playing this playlist, every
     * control is reset to an idle state. Otherwise it sets the maximum, the position and both
     * times from the service, replaces the title only while none is shown or it reads no_track,
     * starts the progress updater while playing, and installs the seek listener.
     */
    private void updatePlayerViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
            // Not playing audio items so disable the seek bar etc.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            if (titleView == null
                    || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            String text;

            if (pos != -1){
                seekBar.setProgress(pos);
                text = TimeFormat.format(pos);
            } else {
                seekBar.setProgress(0);
                text = "0:00";
            }

            setCurrentTimeText(text);
            pos = audioService.getDuration();
            text = pos != -1 ? TimeFormat.format(pos) : "0:00";
            setTotalTimeText(text);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar position, int progresValue, boolean fromUser) {
                // Only user drags seek, and only when the service is on this playlist; the time
                // label is updated in either case.
                if (fromUser && audioService != null) {
                    int seekPos = progresValue;
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(seekPos);
                    }
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar position) {}

            @Override
            public void onStopTrackingTouch(SeekBar position) {}
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view has been found; otherwise it stops the timer and forces the
     * label visible, since a blink may have left it hidden.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, then scrolls to
     * the saved row. Auto-play uses the same rule as the service connection: the requested track
     * or track 0 starts only if the service is stopped, or paused on another playlist. With no
     * service yet, auto-play is left for the connection callback.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio609123));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else {
            if (!autoPlayOnStart) {
                return;
            }

            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }

        autoPlayOnStart = false;
    }

    /**
     * Hands the new playlist to the service while keeping the service's position. If the service
     * holds a different instance of the same playlist, the track it is on is looked up in the new
     * list, first by item and then by URI, and the player state is copied over. If the service
     * holds an unrelated playlist, nothing is changed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist activePlaylist = audioService.getPlaylist();

        if (activePlaylist != null) {
            Playlist.checkState();

            if (!activePlaylist.isSameInstance((Object) playlist)) {
                if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // keep the track the service is currently on
                int trackIndex = activePlaylist.getCurrentIndex();

                // The service's own cursor is trusted only if the item at that index is the
                // service's current item; otherwise the track is looked up in the new list.
                if (trackIndex == -1 || !AudioItem.sameTrack(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();

                    if (current != null) {
                        trackIndex = newPlaylist.indexOf(current);

                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOf(current.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }

            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, persists it, updates the
     * icon and shows the optional toast. With a null toast text, as from the options menu, nothing
     * is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // the service playlist is only shuffled here when it isn't the one just shuffled
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode to both the service and this playlist before persisting it, so the next
     * loadRepeatMode returns the same value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sequential and any other value show the plain icon in the inactive color; shuffle keeps the
     * current drawable and recolors it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator == null) {
            return;
        }

        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon inactive. ONE_TRACK uses the single-repeat icon active. ALL_TRACKS
     * uses the plain icon, and its final color filter is the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                        ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The instance is handed over through a static setter on the manager before the SAVE intent is
     * sent, so the service saves this exact object.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev914781.app1048481.Audio609123.PlaylistManager.action.SAVE",
                null,
                this,
                Audio609123_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609123_playlist.json");
        Audio609123_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Gives the manager an expander with no tracks, carrying the playlist key and the current
     * modes, and passes the resource array ids for it to fill in. SAVE_AFTER_EXPANDING makes the
     * result be saved too. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev914781.app1048481.Audio609123.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio609123_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio609123/playlist_1048481_914781_609123";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio609123_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio609123_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio609123_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio609123_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio609123_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME",
                "Audio609123_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshSpin();
    }

    /**
     * Before the options menu exists, only the request is recorded; onCreateOptionsMenu starts the
     * spinner later.
     */
    void startRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshSpinning = false;
    }

    /**
     * Both buttons share one click listener that tells them apart by `which`; dismissing the
     * dialog goes to the cancel listener.
     */
    private void showRationaleDialog(String rationale,
                                     DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request, then checks the storage permission. If it is missing, a rationale dialog
     * is shown when the system says one is needed; otherwise the permission is requested directly
     * with the request type as its code, and onRequestPermissionsResult finishes the job. With the
     * permission already granted, types 1, 2 and 3 map to the ringtone, notification and alarm
     * types and the pending pair is cleared.
     */
    private void requestStorageForRingtone(int requestType, int index) {
        pendingPermissionType = requestType;
        pendingTrackIndex = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int res = ContextCompat.checkSelfPermission(this, permission);

        if (res != PackageManager.PERMISSION_GRANTED) {
            // Check if user has previously denied this permission and, if so, explain why it's needed
            // If it has not been denied, just request it directly
            boolean canRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

            if (canRequest) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // user has OK'd the request so bring up the permission dialog
                                ActivityCompat.requestPermissions(Audio609123.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // user is not OK'ing the request so clear the pending item
                            default:
                                Audio609123.this.pendingPermissionType = -1;
                                Audio609123.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showRationaleDialog(rationale, onClickListener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] {permission }, requestType);
            return;
        }

        switch (requestType) {
            case 1:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and shows the write-settings rationale. OK opens the system screen for
     * this package with request code 50, so onActivityResult continues the flow. Cancel, the
     * negative button or dismissal clears the pending pair.
     */
    private void requestWriteSettingsForRingtone(int requestType, int index) {
        pendingPermissionType = requestType;
        pendingTrackIndex = index;

        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Start an activity so that user can grant permission to this app
                        Intent manageWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri packageUri = Uri.parse("package:com.mivorio.dev914781.app1048481");
                        manageWriteSettings.setData(packageUri);
                        startActivityForResult(manageWriteSettings, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // user is not OK'ing the request so clear the pending item
                    default:
                        Audio609123.this.pendingPermissionType = -1;
                        Audio609123.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showRationaleDialog(rationale, onClickListener, cancelListener);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid item, a non-live item,
     * and a phone for the ringtone type. Each failure shows a toast and stops. Only then is the
     * item sent to SetRingtoneService with the playlist's folder and the type.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Before Android M (API 23), write-settings access is not checked at runtime, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        // Before M the permission is granted at install time
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise only PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony == null) {
            return true;
        }

        return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        final Intent loadPlaylistIntent = new Intent("com.mivorio.dev914781.app1048481.Audio609123.PlaylistManager.action.LOAD",
                null,
                this,
                Audio609123_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME",
                "Audio609123_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Reuses one Toast and replaces its text, so quick repeated taps update the message instead of
     * queuing several toasts.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace `playlist` with the manager's current
     * playlist, reapply the persisted modes, sync it to the service and redraw. LOADED also saves
     * the playlist and refreshes the controls, and EXPANDED stops the spinner. PLAYLIST_NOT_LOADED
     * starts an expansion. An ERROR with status ERROR_EXPANDING also stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev914781.app1048481.Audio609123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the old playlist, before it is replaced. The
                // service's playlist is replaced only if the service holds none or holds the same
                // playlist.
                boolean updateService = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio609123_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerViews();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev914781.app1048481.Audio609123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev914781.app1048481.Audio609123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio609123_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshSpin();
            } else if (!"com.mivorio.dev914781.app1048481.Audio609123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev914781.app1048481.Audio609123.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED
     * updates the buttons, the blinking and the seek bar for each playback state and redraws the
     * list. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED sets the title. ERROR
     * shows the error message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.STATE");
                intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the state string is not a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updatePlayerViews();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop, a real track title is cleared to empty; the no_track
                        // placeholder is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped and a real title is
                // shown, new text blanks the title instead, which matches the Stopped handling
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev914781.app1048481.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
