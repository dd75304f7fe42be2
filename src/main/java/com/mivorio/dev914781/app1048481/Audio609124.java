/*
 * Runs an audio playlist screen: it builds a playlist from resource arrays or has
 * Audio609124_PlaylistManager load or expand one, shows it in a RecyclerView, and drives playback
 * through a bound AudioService by sending it start intents. A second bound AudioCacheService
 * tracks downloaded copies of tracks, and CacheSyncTask reconciles those entries with files on
 * disk and with what the player is doing. Results flow back through local broadcasts:
 * AudioServiceReceiver turns player events into seek bar, time label, title and play/pause
 * updates, and PlaylistManagerReceiver swaps in playlists the manager has finished loading or
 * expanding. The activity's playlist field and the service's playlist are kept in step, and when
 * both describe the same playlist the activity takes the service's instance. Services are bound
 * and receivers registered in onStart and released in onStop, so the service references are only
 * usable between those two calls.
 */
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

/**
 * Acts as the click listener for the transport buttons and as the row click and row context-menu
 * listener for PlaylistAdapter, so all playlist interaction is routed back into this activity.
 */
public class Audio609124 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance and used only by isParentReachable to decide whether the parent
     * screen can be navigated to.
     */
    private static final MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog, title text and refresh spinner survive recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Preference keys in two separate stores: SAVED_ITEM_INDEX, PLAYER_STATE and LIST_INDEX go
     * into this activity's getPreferences file, while MODE and REPEAT go into the named file
     * returned by getPrefs.
     */
    private static final String SAVED_ITEM_INDEX = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String MODE = "PLAYLIST_MODE";
    private static final String REPEAT = "REPEAT_MODE";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the selector in
     * requestRingtonePermission; 50 marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_PERMISSION_SETTINGS = 50;

    /**
     * Context menu group ids; each menu item's own id holds the track index, so
     * onContextItemSelected reads the action from the group and the row from the item id.
     */
    private static final int CONTEXTGROUP_RINGTONE = 1;
    private static final int CONTEXTGROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXTGROUP_ALARM_SOUND = 3;
    private static final int CONTEXTGROUP_SHARE = 4;
    private static final int CONTEXTGROUP_TRACK_INFO = 6;

    /**
     * Name of the JSON file the playlist manager saves to and loads from; it is passed in every
     * load, expand and save intent so all three operate on the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio609124_playlist.json";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev914781.app1048481.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev914781.app1048481.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev914781.app1048481.extra.AUTOPLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD";

    /**
     * Actions that AudioServiceReceiver registers for on the LocalBroadcastManager in onStart.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev914781.app1048481.broadcast.ERROR";

    /**
     * Actions sent back after SetRingtoneService finishes or fails.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR";

    /**
     * Outcomes announced by the playlist manager service; PlaylistManagerReceiver maps each to
     * loading, expanding or stopping the refresh spinner.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev914781.app1048481.Audio609124.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev914781.app1048481.Audio609124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev914781.app1048481.Audio609124.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev914781.app1048481.Audio609124.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev914781.app1048481.Audio609124.PlaylistManager.broadcast.ERROR";

    private int toolbarColor;
    /**
     * Last text put into the title view; it is saved in the bundle and compared against the
     * no_track string to decide whether the service's now-playing text may replace it.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still hold a reference
     * after the service disconnects; serviceBound is the flag that tracks the live connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated layout of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Fields shown by the track info dialog; they are filled by the metadata callbacks or the
     * fallback paths and saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null only while the progress dialog is up, and
     * saved so a recreated activity can resume the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Compared by isNewBadHtml against a stream URI; it is read and written from callbacks, hence
     * volatile.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe an expandable playlist; this selects the manager-driven
     * load and expand path instead of building the list in place.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from the notification; whichever of
     * onServiceConnected and refreshTrackList runs with both a playlist and a service first plays
     * track 0 and clears it.
     */
    private boolean autoPlayPending;
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null until the options menu is created or when refreshing is not
     * offered.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can start
     * it later.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheServiceHost;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNames.getAppNameResId and it is later
     * passed to AppNames.getAppName to build the fallback share text.
     */
    int defaultColor = -1;
    /**
     * A ringtone request waiting on a permission step; both are -1 when nothing is pending and are
     * cleared together on every exit path of the permission flow.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors in onCreate replaces them when a toolbar theme is
     * found or an explicit color is passed.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceStarting is set when a bind is requested and serviceBound when it completes; onStart
     * binds only when both are false, and onStop unbinds when either is true, so a bind still in
     * progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionShown = true;
    /**
     * Phase of the paused-time blink; each timer tick uses the current value and then flips it.
     */
    private boolean progressVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 after one play attempt.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the later checks treat the service
            // read from its reference as possibly null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before any playlist syncing so it first shows whatever the
            // service is currently doing.
            updatePlayerUi();

            // A service that is paused on this playlist resumes the blinking time label, as it
            // does after a Paused broadcast.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Synchronize activity playlist and audio service playlist
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the service already plays the same playlist, the activity adopts the
                    // service's instance so the current index and shuffle order on screen match
                    // the track being played, and the adapter is pointed at it.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // Each hand-off of a playlist to the service resets its retry count and
                        // turns off its auto-play flag.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // Audio service playlist is uninitialized
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A track from the launching intent takes precedence over the fresh-launch
                // default; both markers are cleared so the auto-play happens at most once per
                // launch, and this only runs when a playlist already exists.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are set from the stored preferences rather than from the service, so the UI
            // reflects the user's last choice.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, so audioService still points at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Both service fields are set before any cache call so cachedFileExists and
            // CacheSyncTask see a bound service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.save("audio_cache.dat");
            audioCacheService.load("Audio609124_cache.dat");
            // A new task is made per connection because an AsyncTask can run only once; its
            // activity field lets the background pass read this activity's playlist and services.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio609124.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheServiceHost = null;
            audioCacheService = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer progressHider = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label when progressVisible is true and hides it otherwise, then
            // flips the flag; starting from false, the ticks go hidden, visible, hidden, and so
            // on.
            if (currentTimeView != null) {
                if (progressVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service position and reschedules itself after 1000
     * ms while the service reports playing; once playback stops it stops posting, and
     * updatePlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is handed -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the three receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio609124_activity_title);
        // The transport controls are inflated into the stub at runtime, so all of the button
        // lookups that follow must run after this step.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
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

        // The layout must contain this RecyclerView; the following lines call it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppNames.getAppNameResId(this);
        }

        // The local flag also becomes true when a fetch was in progress, and it is used only to
        // choose the playlist's maximum age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending item means the progress dialog was up, so the activity treats track
            // info as being shown.
            if (pendingItem != null) showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored title is put back at once so the control bar does not flash the default
            // text.
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An intent can name a track to start and can mark a launch from the notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is only requested on a fresh launch that did not come from the notification;
        // rotations and notification taps leave playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the playlist is either loaded from the saved file (expandable
        // lists) or built in place from the resource arrays; when it is busy, this activity waits
        // for its broadcast instead of starting a second job.
        if (!Audio609124_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio609124_track_types,
                    R.array.Audio609124_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, and drops to 0
                // while track info was being shown.
                long maxAge = showingTrackInfo ? 0 : 24 * 60 * 60 * 1000; // 1 day
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built synchronously from the files, titles,
                // descriptions and types arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio609124/playlist_1048481_914781_609124";
                expander = expander.addTracks(this,
                        R.array.Audio609124_track_files,
                        R.array.Audio609124_track_titles,
                        R.array.Audio609124_track_descriptions,
                        R.array.Audio609124_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // The expandable flag is recomputed only on a fresh start, because after recreation it
            // was already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio609124_track_types,
                        R.array.Audio609124_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A manager still expanding from a previous instance keeps the spinner going until
            // PLAYLIST_EXPANDED or an expansion error arrives.
            if (Audio609124_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBannerAd(this, layout);

        // The rotation is read once here.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both clear the flag, so onPrepareDialog and
                        // onSaveInstanceState stop treating the dialog as shown.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and drops its state; removeDialog discards
                        // the dialog instance, so the next request builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView labelView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (labelView != null) {
                    // An empty or null title falls back to the track_has_no_title string, while
                    // empty optional fields hide their heading, divider and text entirely.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    labelView.setText(title);
                }

                View labelIndicator = trackInfoView.findViewById(R.id.artist_heading);
                View labelLine = trackInfoView.findViewById(R.id.artist_line);
                labelView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelIndicator != null) labelIndicator.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (labelView != null) {
                        labelView.setText(trackInfoArtist);
                        labelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelIndicator != null) labelIndicator.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (labelView != null) labelView.setVisibility(View.GONE);
                }

                labelIndicator = trackInfoView.findViewById(R.id.album_heading);
                labelLine = trackInfoView.findViewById(R.id.album_line);
                labelView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelIndicator != null) labelIndicator.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (labelView != null) {
                        labelView.setText(trackInfoAlbum);
                        labelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelIndicator != null) labelIndicator.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (labelView != null) labelView.setVisibility(View.GONE);
                }

                labelIndicator = trackInfoView.findViewById(R.id.year_heading);
                labelLine = trackInfoView.findViewById(R.id.year_line);
                labelView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelIndicator != null) labelIndicator.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (labelView != null) {
                        labelView.setText(trackInfoYear);
                        labelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelIndicator != null) labelIndicator.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (labelView != null) labelView.setVisibility(View.GONE);
                }

                labelIndicator = trackInfoView.findViewById(R.id.shoutcast_heading);
                labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
                labelView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelIndicator != null) labelIndicator.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (labelView != null) {
                        labelView.setText(trackInfoShoutcast);
                        labelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelIndicator != null) labelIndicator.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (labelView != null) labelView.setVisibility(View.GONE);
                }

                labelIndicator = trackInfoView.findViewById(R.id.description_heading);
                labelLine = trackInfoView.findViewById(R.id.description_line);
                labelView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelIndicator != null) labelIndicator.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (labelView != null) {
                        labelView.setText(trackInfoDescription);
                        labelView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the view has not been laid out yet, and a
                        // scroll applied before layout would be clamped to zero; trackInfoScrollY
                        // comes from the bundle or is 0 for new data.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelIndicator != null) labelIndicator.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (labelView != null) labelView.setVisibility(View.GONE);
                }
            }
            return;
        }

        if (id == 3) {
            // A copy is taken so the callbacks keep the item even after pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams get a network lookup only when isNewBadHtml passes for the URI;
                    // otherwise the dialog is filled at once from the empty info.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 info) {
                                showShoutcastInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showShoutcastInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Non-live items go through a metadata task whose callback closes the progress
                    // dialog, stores the fields and opens the track info dialog, falling back to
                    // the item's own title when the metadata has none.
                    pendingItem = item;
                    MetadataTask.Listener callback = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(String title, String artist, String album, String year) {
                            removeDialog(3);
                            pendingTask = null;
                            pendingItem = null;
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Bundled tracks are opened from the APK's assets, with the playlist folder
                    // prefixed: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }
                            // openFd throws for assets stored compressed, which sends this case to
                            // the catch block.
                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            // The fallback is posted so the swap from the progress dialog to the
                            // info dialog happens after the current showDialog call has finished;
                            // it shows the item's own title and description with the other fields
                            // blank.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote tracks have their metadata read from the URI itself.
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next pass of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called from the stream info callback and directly with empty info; the pending state is
     * cleared at once, while the view work is posted to the main thread's handler.
     */
    void showShoutcastInfo(final AudioItem item, final TrackInfo2 result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;
                    if (result != null && result != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is appended below the item title after a blank
                        // line, so "Radio" and "Song" give "Radio", an empty line, then "Song".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;

                        // The stream block has five lines: online or offline depending on whether
                        // status is non-zero, current and unique listeners, peak listeners,
                        // maximum listeners, then bitrate.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                                + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                                + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                                + newline + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, and false for null.
     */
    private boolean isNewBadHtml(String title) {
        return title != null && !title.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * path comes from the service and the file's existence is checked.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The activity's playlist is handed over on every press so the service plays this
                // list, starting at its current index or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist it does the stepping; otherwise only the local
            // current index moves and the rows are redrawn, and with no playlist a toast is shown.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE using the stored mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();

        if (group == CONTEXTGROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    // The progress dialog's onPrepareDialog reads pendingItem and starts the
                    // lookup.
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Each sound-setting group first needs permission to write system settings, then storage
        // permission; both paths remember the code and index for later.
        switch (group) {
            case CONTEXTGROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
                    }
                }
                return true;

            case CONTEXTGROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                    }
                }
                return true;

            case CONTEXTGROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, index);
                    }
                }
                return true;

            case CONTEXTGROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // An empty result falls back to a message naming the app.
                            String msg = buildNowPlayingText(selectedItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppNames.getAppName(this, defaultColor));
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
                return true;

            case 11: {
                // Download the track and play it once the download completes
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching any earlier
                        // one, since intents that compare equal with the same code would otherwise
                        // share one PendingIntent.
                        int reqCode = IdGenerator.next();
                        Playlist targetPlaylist = playlist;
                        String trackTitle = selectedItem.title;

                        // This play intent is not sent now; it is wrapped in a PendingIntent
                        // carrying the track index, the playlist id, the manager's action prefix,
                        // the title and a PendingIntent that reloads the playlist file, and it
                        // travels with the download request.
                        Intent intent = new Intent("com.mivorio.dev914781.app1048481.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, index);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (targetPlaylist != null) {
                            intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_ID", targetPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609124_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev914781.app1048481.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio609124_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound the download is requested directly;
                        // otherwise the service is started with the download action, the URI and
                        // the wrapped play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                            downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case 12: {
                // Download the track only
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // When bound, the track is queued directly, otherwise a download intent is
                        // started with auto-play turned off.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                        intent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(intent);
                    }
                }
                return true;
            }

            case 13: {
                // Cancel a download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            }

            // Both groups play the chosen row.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause the selected track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            // Same checks as pause, but it sends the stop action.
            case 17:
                // Stop the selected track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // If the row is the service's current track, it is sought to 0. In either branch the
            // cache service rewinds the row's stored position to 0. The list is redrawn only when
            // something was done.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // When bound the cache service deletes the entry itself; otherwise it is started with
            // the delete action and the URI.
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                        startService(intent);
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PERMISSION_SETTINGS) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // The system setting check exists from API 23; earlier versions need no grant, so true is
        // returned.
        boolean retval;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        } else {
            retval = true;
        }
        return retval;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_CODE_SET_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case REQUEST_CODE_SET_ALARM_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending codes are cleared after every result, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as a phone; only a reported phone type of NONE is
        // treated as no telephony.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types have labels, and any other value throws.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Background pass over the playlist that reconciles each cache entry's saved flag and state
     * with the files on disk and with the player, returning a Boolean that says whether anything
     * changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio609124 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is done without both a playlist and a bound cache service, and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Player connection exists
                    boolean sameUrl = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = sameUrl ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks isCancelled on each pass so onStop can end it early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsCurrentAudioItem = item.matches(currentAudioItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An entry marked saved is unmarked when caching is off or its
                                // file is gone.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                // With auto-download on, QUEUED entries for cacheable, non-live
                                // items are queued again.
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING)
                                        && (!sameUrl || !itemIsCurrentAudioItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's state follows the service: streaming gives
                            // STREAMING, local playback gives PLAYING, paused gives PAUSED, and
                            // any other state leaves the entry as it was.
                            if (sameUrl && itemIsCurrentAudioItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player connection
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the manager service to load the JSON file under the given age limit; the answer comes
     * back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent broadcaster = new Intent("com.mivorio.dev914781.app1048481.Audio609124.PlaylistManager.action.LOAD",
                null, this, Audio609124_PlaylistManager.class);
        broadcaster.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        broadcaster.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(broadcaster);
    }

    /**
     * Publishes an empty playlist carrying only the key, load mode, modes and owner (no addTracks
     * call), then has the manager expand it from the four resource arrays and save the result to
     * the playlist file.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev914781.app1048481.Audio609124.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio609124_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio609124/playlist_1048481_914781_609124";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio609124_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio609124_track_files);
        expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio609124_track_titles);
        expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio609124_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio609124_track_types);
        expandIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on each pause means the list position is there for refreshTrackList the next time
        // the list is shown.
        savePlaybackPosition();
        activityRetained = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the player state and
     * current index when a playlist exists, using a synchronous commit.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == RecyclerView.NO_POSITION)
                lastIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(LIST_INDEX, lastIndex);
                    if (playlist != null) {
                        edit.putString(PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(SAVED_ITEM_INDEX, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Parses the stored name, defaulting to SEQUENTIAL; an unknown stored name makes valueOf
     * throw, and the fallback below runs only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retval = Playlist.ShuffleMode.valueOf(prefs.getString(MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (retval == null) {
            // No preference stored
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;
    }

    /**
     * Updates the activity's list and reshuffles it when turning shuffle on, then does the same
     * for the service's list, persists the mode and shows the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from the activity's
            // list, or when the activity has no list.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(MODE, mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sequential shows the plain shuffle icon in the tint color; shuffle keeps the current
     * drawable and uses the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the tint color, while ONE_TRACK (its own icon) and ALL_TRACKS end with the accent
     * color applied last.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing several messages.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True only when the service is known and its playlist describes the same playlist as the
     * activity's; most player events and controls depend on this check.
     */
    boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The named file is not tied to this activity class, so any code that opens the same name sees
     * the same shuffle and repeat choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev914781.app1048481.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Same pattern as getShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retval = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (retval == null) {
            // No preference stored
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }
        return retval;
    }

    /**
     * The mode goes to the service, the activity's list, the icon and the preferences, in that
     * order.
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
                edit.putString(REPEAT, mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem selectedItem = playlist.getItem(trackIndex);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(CONTEXTGROUP_TRACK_INFO,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXTGROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXTGROUP_NOTIFICATION_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXTGROUP_ALARM_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXTGROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action only when not already bound or binding avoids a second
        // connection; onStop clears both flags.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev914781.app1048481.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start to match the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once per start on the local broadcast manager and released
        // in onStop, which sets the fields back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the idle state until the service connects and calls this again.
        updatePlayerUi();
    }

    private void updatePlayerUi() {
        // Looked up again on each call because onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // When nothing of this playlist is playing, the controls reset to a disabled bar, zero
            // times, the no_track title and a steady label.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTitleText(getString(R.string.no_track));
                showTimeLabel();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // The bar's maximum is the track duration, so progress values are in the same
                // units as getPosition and seekTo.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when there is none
                    // yet or it still says no_track, so an error message shown earlier is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    String label;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        label = TimeFormat.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        label = "0:00";
                    }
                    setCurrentTimeText(label);

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        label = TimeFormat.format(totalTime);
                    } else {
                        label = "0:00";
                    }
                    setTotalTimeText(label);

                    // The once-a-second updater starts only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh; user drags seek only while this playlist
                // plays, but the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String label) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(label);
        }
    }

    private void setCurrentTimeText(String label) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(label);
        }
    }

    /**
     * The text is kept in statusText so it can be saved and compared by the receivers.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Brings the service's playlist in line with a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the service simply gets the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                if (!audioPlaylist.isSameInstance((Object) playlist)) {
                    // A service playlist that describes another playlist is left untouched.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is looked up in the new list first as an item and
                    // then by URI, so a track playing at index 3 that is found at 5 in the new
                    // list gives index 5.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.sameTrack(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both install the manager's playlist with the stored modes reapplied
         * and sync it to the service; NOT_LOADED starts an expansion, SAVED is ignored, and an
         * ERROR_EXPANDING status stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSamePlaylist;
            if (PLAYLIST_LOADED.equals(action)) {
                // Worked out before the swap: true when the service has no playlist or holds the
                // same playlist as the old activity list, in which case the service gets the new
                // instance directly.
                isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode saveMode = getRepeatMode();
                Playlist.ShuffleMode saveModeShuffle = getShuffleMode();
                Playlist savedPlaylist = Audio609124_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = saveMode;
                    playlist.shuffleMode = saveModeShuffle;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back to the file, which an expanded list does not
                    // need because the manager saves after expanding.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Only the loaded path refreshes the controls and resumes the blink, since a
                    // load can replace the list while the service is paused.
                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode saveMode = getRepeatMode();
                Playlist.ShuffleMode saveModeShuffle = getShuffleMode();
                Playlist savedPlaylist = Audio609124_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = saveMode;
                    playlist.shuffleMode = saveModeShuffle;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_ERROR.equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Before the menu exists the request is only recorded, and onCreateOptionsMenu starts the
     * spinner later.
     */
    void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Records the request, then asks for storage permission if needed: a rationale dialog first
     * when the platform says to show one, otherwise the system prompt, whose result comes to
     * onRequestPermissionsResult under the same code.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio609124.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // With permission already granted the sound is set at once and the pending request is
        // cleared.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves both buttons, and the which argument tells them apart.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Refuses, with a toast, when storage is not mounted, there is no playlist, the index is
     * invalid, the item is a live stream, or a ringtone is asked for on a device without
     * telephony; otherwise SetRingtoneService is started with the item, folder and type.
     */
    private void setRingtoneFromMenu(int index, int type) {
        String externalStorageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                            Toast.LENGTH_LONG)
                            .show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Events are dropped unless the service is on this playlist, since the same service may be
         * playing another screen's list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The shared service may be playing another activity's playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                // Preparing shows the new title, the pause button and a zeroed time; Stopped
                // zeroes progress and blanks any real title; Playing refreshes the controls, which
                // restarts the updater; Paused starts the blink.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showTimeLabel();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    showTimeLabel();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;

                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    showTimeLabel();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change so per-row play indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormat.format(newPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track, and while stopped a real title is blanked
                // instead of replaced.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean active) {
        // Exactly one button is visible: pause only when active and this playlist is playing, play
        // otherwise.
        boolean show = active && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void startTimeBlink() {
        if (progressHider != null) {
            progressHider.start();
        }
    }

    /**
     * Stopping the blink alone could leave the label hidden, so it is made visible again.
     */
    void showTimeLabel() {
        if (progressHider != null && currentTimeView != null) {
            progressHider.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609124_activity_title);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The positive button opens the system write-settings screen for this package and returns
     * through onActivityResult with code 50; the negative button or cancelling drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener permissionDisplayOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent;

                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev914781.app1048481"));
                    Audio609124.this.startActivityForResult(intent, Audio609124.REQUEST_CODE_PERMISSION_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener permissionDisplayCancelComplete = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, permissionDisplayOkListener, permissionDisplayCancelComplete);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Decided by the shared helper for the "material" name.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Class names taken from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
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

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBannerAd(this, layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the refresh so it can be restored after the
                // rebuilt list is shown.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // With a loaded track the message is listening_to around the now-playing text plus
                // the URI for remote items, so "Song" on a stream gives the formatted message
                // followed by a space and the URI; otherwise the playlist's current item is used,
                // and finally the app name.
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, text);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppNames.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean selectOff = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem checkedShuffle = shuffleMenu.findItem(selectOff ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffle != null) {
                    checkedShuffle.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedRepeat = repeatMenu.findItem(repeatId);
                if (checkedRepeat != null) {
                    checkedRepeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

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

    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int appColor) {
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(appColor);
    }

    /**
     * With -1 the accent is the primary text color of the toolbar theme, and without a theme it
     * keeps its previous value; the tint is the theme's inactive form of the accent, applied to
     * the shuffle and repeat icons.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        tintColor = accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Appends the album, artist and year that are present in parentheses: "Intro" with album
     * "Live" and artist "Band" gives "Intro (Live, Band)"; remote items add a space and the URI,
     * an untitled item uses its URI alone, and the result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    boolean needComma = false;
                    if (hasAlbum) {
                        needComma = true;
                        title = title + album;
                    }
                    if (hasArtist) {
                        if (needComma) {
                            title = title + ", ";
                        }
                        needComma = true;
                        title = title + artist;
                    }
                    if (hasYear) {
                        if (needComma) {
                            title = title + ", ";
                        }
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.isAdsAllowed();
            PlaylistStatus status = Audio609124_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 1 day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding, so two jobs
        // do not write the file at once.
        if (playlistExpandable && !Audio609124_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Service connections and receivers are released here, and the cached views are dropped so
        // they are looked up again on the next start.
        unbindService(cacheConnection);

        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The manager reads the list from its static slot, so the list must be set there before the
     * SAVE intent is started.
     */
    private void savePlaylist() {
        Intent broadcaster = new Intent("com.mivorio.dev914781.app1048481.Audio609124.PlaylistManager.action.SAVE",
                null,
                this,
                Audio609124_PlaylistManager.class);
        broadcaster.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio609124_PlaylistManager.setCurrentPlaylist(playlist);
        startService(broadcaster);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex < 0) return;

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the current index, reads the row from the adapter and, when the service is known,
     * hands it the list and sends play with that index; if the connection has dropped, it also
     * binds again.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem selected = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selected = (AudioItem) adapter.getItem(trackIndex);
        }

        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);

            // Clearing the view reference makes the next setTitleText look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Makes the adapter on first use or points it at the current list, then restores the scroll
     * position saved in onPause.
     */
    void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609124);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The condition reads as stopped, or paused on a different playlist, so a track
                // playing or paused on this same list is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so the flag is left alone; without a service, both markers
                // stay set for onServiceConnected.
                return;
            }
            autoPlayPending = false;
        }
    }
}
