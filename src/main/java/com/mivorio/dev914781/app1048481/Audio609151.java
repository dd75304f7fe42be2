/*
 * Runs a screen listing one audio playlist above a control bar, while playback happens in
 * AudioService, which it binds in onStart and drives with action intents. Local broadcast
 * receivers, registered in onStart and removed in onStop, copy the service's state, position and
 * title into the controls. The playlist comes from string-array resources or, when expandable,
 * from Audio609151_PlaylistManager, which answers through a shared static slot and a broadcast. A
 * binding to AudioCacheService feeds CacheSyncTask and the cache actions that
 * onContextItemSelected handles. The track context menu offers sharing, track info and ringtone
 * setting. Shuffle and repeat modes persist in shared preferences.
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
import android.content.SharedPreferences.Editor;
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
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev914781.app1048481.Playlist.RepeatMode;
import com.mivorio.dev914781.app1048481.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio609151 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean ready = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Replaced in every onStart with the player type read from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * activeTint colours the enabled controls and inactiveTint colours the shuffle and repeat
     * indicators when their mode is off; both start equal, and applyThemeColors recomputes them
     * from the toolbar theme or a swatch accent.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. bindPending marks a bindService call whose
     * connection has not arrived yet, so onStart does not bind twice and onStop still unbinds a
     * binding that never connected.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioServiceReceiver audioReceiver;
    private boolean playlistExpandable;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True only on a fresh launch that did not come from the notification; the first autoplay
     * check made with both a playlist and a service clears it, so the automatic start is attempted
     * once.
     */
    private boolean shouldAutoPlay;
    protected RecyclerView recyclerView;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the next blink tick gives the elapsed-time label; each tick applies it and
     * then flips it, so consecutive ticks alternate visible and invisible.
     */
    private boolean blinkState = false;
    private final Handler uiHandler = new Handler();
    protected LinearLayoutManager layoutManager;
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none; when set it takes
     * precedence over shouldAutoPlay and is reset to -1 after the first autoplay check.
     */
    private int autoPlayTrack = -1;
    /**
     * Parked ringtone request (1 ringtone, 2 notification, 3 alarm) and the track it applies to.
     * Both survive the permission dialogs and the system settings screen, and every outcome resets
     * them to -1, meaning nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private MenuItem refreshItem;
    int accentColor = 0xffffffff;
    /**
     * refreshSpinning records a spinner request made before the options menu existed; needRefresh
     * decides whether onCreateOptionsMenu keeps the refresh item at all. Both are saved across
     * recreation.
     */
    private boolean refreshSpinning;
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; captured in onSaveInstanceState and re-applied by
     * onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog (id 2), filled by fillTrackInfo or by the metadata listener
     * and saved across recreation so a restored dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private CacheBinding pendingInfoCallback;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Track whose info is being looked up while the progress dialog (id 3) shows; saved as the
     * GettingTrackInfo parcelable so a recreated activity can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; ShoutcastInfoTask, AssetMetadataTask and StreamMetadataTask
     * instances are all stored here, so each must be assignable to MetadataTask, and the
     * completion, cancel and failure paths set it back to null.
     */
    MetadataTask infoLoadTask;
    /**
     * Uri of the last live stream whose lookup came back as TrackInfo2.empty(); hasChangedHtml
     * compares against it so that same stream skips a new lookup and shows the empty info at once.
     * volatile makes a write on one thread visible to the others.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheSyncTask;

    //<editor-fold defaultstate="collapsed" desc="Anonymous inner classes">
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Once-a-second refresher for the seek bar and elapsed time. It reschedules itself only while
     * the service is playing, and returns early once onStop has nulled seekBar, so the loop ends
     * by itself.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getPosition();
            String elapsedTime;
            // The service reports -1 when it has no position; the label then shows 0:00 instead of
            // a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                elapsedTime = formatTime(position);
            } else {
                seekBar.setProgress(position);
                elapsedTime = "0:00";
            }
            setCurrentTime(elapsedTime);
            if (audioService.isPlaying()) {
                // Posted on the seek bar's own handler; updateControls posts the first run.
                seekBar.postDelayed(Audio609151.this.progressTicker, 1000);
            }
        }
    };
    /**
     * Called when the AudioService binding connects: it takes the service object, refreshes the
     * controls, resumes blinking if this playlist is paused, reconciles the two playlists and then
     * decides on autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, so the service must return one; its
            // serviceReference holds the service object.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar, times and title already
            // show the service's current track.
            updateControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes ours, with retries reset and
                // its own autoplay switched off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay may start only when the service is stopped, or paused on some other
                // playlist, so a track of this playlist that is already playing or paused is not
                // restarted.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // An explicit AutoPlayTrack index takes precedence over the fresh-launch start at
                // track 0; the flags are cleared whether or not playback began, so a later
                // reconnect does not autoplay again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // Indicators reflect the stored modes, read after the service exists so the fallbacks
            // in getShuffleMode and getRepeatMode can use it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connection it keeps the cache service and starts a fresh CacheSyncTask; on disconnection
     * it drops the service, so later cache actions fall back to startService intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // save is called with audio_cache.dat before load reads Audio609151_cache.dat, and
            // both calls return before the sync task starts reading cache entries.
            audioCacheService.save("audio_cache.dat");
            audioCacheService.load("Audio609151_cache.dat");
            // A new task per connection; its activity field must be set before execute because
            // doInBackground reads every field through it. onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio609151.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingInfoCallback = null;
            audioCacheService = null;
        }
    };
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Lifecycle callbacks (in lifecycle order)">
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below need the content view to be in place once super.onCreate
        // returns.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio609151_activity_title);
        ViewStub stubController = (ViewStub) findViewById(R.id.music_controls);
        if (stubController != null) {
            stubController.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated control bar keeps the id given in its own layout
            // file.
            stubController.setInflatedId(-1);
            View layout = stubController.inflate();
            if (layout == null) {
                stubController.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached from an earlier lookup; every control is optional, so
        // a layout without one simply gets no listener.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Unlike the buttons, the list view is used without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // 0xffffffff equals -1 as an int, so on a new instance this branch runs and replaces the
        // field with the resource id returned by AppNames.getAppNameResId, later passed to
        // AppNames.getAppName.
        if (accentColor == -1) {
            accentColor = AppNames.getAppNameResId(this);
        }
        // Set when a track-info lookup was interrupted by recreation; it makes the loadPlaylist
        // call below ask for a maximum age of 0.
        boolean didRestoreTrackItem = false;
        // Keys mirror onSaveInstanceState; getString yields null for a key that was never written.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                didRestoreTrackItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back before the service connects; updateControls may later
            // replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        boolean auto = false;
        if (intent != null) {
            // -1 when the extra is absent, meaning no specific track to autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            auto = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start gives true; a start from the notification (fromNotification
        // true) or any recreation gives false.
        shouldAutoPlay = savedInstanceState == null && !auto;
        // When the manager is not already loading or expanding, the playlist is requested now;
        // otherwise its pending result arrives through PlaylistManagerReceiver once onStart
        // registers it.
        if (!Audio609151_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609151_track_types, R.array.Audio609151_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age passed is 86400000 ms, that is 24 hours, unless a track-info
                // dialog is shown or being looked up, in which case it is 0.
                loadPlaylist(showingTrackInfo || didRestoreTrackItem ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays, with the same key, modes and owner class that
                // expandPlaylist uses, then shown by refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio609151/playlist_1048481_914781_609151";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio609151_track_files,
                        R.array.Audio609151_track_titles,
                        R.array.Audio609151_track_descriptions,
                        R.array.Audio609151_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the saved
            // PlaylistIsExpandable value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio609151_track_types, R.array.Audio609151_track_files);
                needRefresh = playlistExpandable;
            }
            // A spinner is requested while the manager is mid-expansion; showRefreshItem defers it
            // until the options menu exists.
            if (Audio609151_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the active tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // Skips binding when a connection exists or one is already under way.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev914781.app1048481.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, with no flag
        // tracking it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created only if null; onStop unregisters and nulls each one, so every
        // start and stop pair registers each receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev914781.app1048481.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager replies: LOADED and EXPANDED mean a playlist waits in
            // Audio609151_PlaylistManager.getCurrentPlaylist, NOT_LOADED triggers an expansion,
            // and ERROR carries a status name.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // On a first start this runs before any connection, so the controls show the no-track
        // state until onServiceConnected calls it again.
        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is pending; onCreate treats its presence as an interrupted
        // lookup.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is shown; otherwise the
        // last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row, the player state and the current index in the
        // activity's own preferences; refreshList scrolls back to that row.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework asks for this while recreating for a configuration change; the flag stays
        // true until the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio609151_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            // Cancelled before the cache service is unbound; its loop checks isCancelled on every
            // item, and onPostExecute does nothing once cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);
        // bindPending is included because a binding that has not connected yet still has to be
        // released.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up afresh; a null seekBar also ends
        // progressTicker on its next run.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Cancels any info lookup still running, then drops the pending track and the service
        // reference.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="onActivityResult">
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The result code is not used; the permission is checked directly, and if it is
        // now granted the parked request moves on to the storage-permission step, otherwise it is
        // discarded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Service connection">
    private void loadPlaylist(long maxSavedAgeMs) {
        // Asks the manager service to load the saved playlist file, accepting a copy no older than
        // maxSavedAgeMs; it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
        // makes the receiver call expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.action.LOAD", null,
                this, Audio609151_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609151_playlist.json");
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedAgeMs);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio609151_PlaylistManager.class);
        // Unlike onCreate, no tracks are added to this builder; the track arrays go to the manager
        // as resource ids. The built playlist goes into the manager's shared slot before the
        // service starts, and the expanded result is read back from that slot in
        // PlaylistManagerReceiver.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio609151/playlist_1048481_914781_609151";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio609151_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio609151_track_files);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio609151_track_titles);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio609151_track_descriptions);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio609151_track_types);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609151_playlist.json");
        // The manager is told to save after expanding; the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshItem();
    }
    //</editor-fold>

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens come from a shared string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609151_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Menu items encode the action in the group id (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the track position in the item id, which onContextItemSelected
        // decodes. Example: long-pressing row 5 on a phone with every option enabled adds groups
        // 6, 1, 2, 3 and 4, each with item id 5.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                // Track info is offered only when the item exists; otherwise a generic header is
                // used.
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone option needs telephony; notification and alarm sounds do not.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private void setRingtoneWithPermission(int requestCode, int trackIdx) {
        // The request is parked first, because the permission answer comes back later through
        // onRequestPermissionsResult with only the request code.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIdx;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog runs first and its OK button
            // requests the permission with the parked request code; any other answer or a cancel
            // drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio609151.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: 1, 2 and 3 map to the ringtone, notification and alarm
            // types, the sound is set at once and the parked request is cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIdx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIdx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIdx, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateContextMenu; -1 marks an item without
        // one, which goes to the superclass.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            case 1:
                // Groups 1 to 3 check the write-settings permission first; when granted they
                // continue to the storage permission, otherwise the system settings screen is
                // offered and onActivityResult resumes the request. Below API 23 canWriteSettings
                // is always true.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                    return true;
                }
                break;
            case 4:
                // Share sends plain text built by buildNowPlayingText, with the app-name text as
                // fallback for an empty result; a missing item or playlist shows a toast instead.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String songTitle = buildNowPlayingText(audioItem);
                            if (songTitle.length() == 0) {
                                songTitle = getString(R.string.listening_to, AppNames.getAppName(this, accentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, songTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored for onPrepareDialog, which starts the lookup when
                        // dialog 3 is shown.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    // Download then play, for a cacheable non-live track: a PLAY intent for
                    // AudioService is wrapped in a PendingIntent handed to the cache download,
                    // together with a second PendingIntent that reloads the playlist file.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh IdGenerator request code; the platform
                        // treats PendingIntents whose intents differ only in extras as the same
                        // one, so distinct codes keep each download's intent separate.
                        int cmdId = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev914781.app1048481.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", menuItemIndex);
                        serviceIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            serviceIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609151_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio609151_PlaylistManager.createLoadIntent(this, "Audio609151_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent perform = PendingIntent.getService(this, cmdId, serviceIntent, 0);
                        if (perform != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the service is started with a DOWNLOAD intent carrying the uri and
                            // the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, perform);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY_INTENT", perform);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    // Queue a download without playing: same routing as above, but with AUTOPLAY
                    // false and no PendingIntent.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the item falls through to
                // the final return true.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Both 14 and 15 play the chosen track.
                playTrack(menuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (16) and stop (17) act only on the track the service is currently on in
                // this playlist; for any other row nothing is sent.
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            case 18:
                // Restart (18): the current track of this playlist seeks to 0; for any row the
                // stored progress under its item key is reset to 0 when the cache service is
                // bound, and the list is redrawn.
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean needsRefresh = false;
                    if (playingThisPlaylist && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(menuItemIndex), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(menuItemIndex), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached copy, through the bound service or through a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group lands here after a break, so those items count as handled even when
        // nothing was done; only unknown groups reach the superclass.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Controls routed here by onCreate. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
        // OFF; shuffle toggles between SEQUENTIAL and SHUFFLE.
        if (v != null) {
            switch (v.getId()) {
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.next:
                    // While the service holds this playlist, next and previous go to the service;
                    // otherwise only the local current index moves and the list is redrawn,
                    // without starting playback.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.play:
                    // Play hands our playlist to the service and starts it at the playlist's
                    // current index, or 0 with no playlist; nothing happens before the service has
                    // connected.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Private methods (alphabetical order)">
    private void applyThemeColors(int tintColor) {
        // -1 means no accent was supplied: the active tint is then taken from the primary text
        // colour of the toolbar theme, and keeps its previous value if the theme attribute is
        // missing.
        if (tintColor == -1) {
            int toolbarXmlResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarXmlResId != 0) {
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarXmlResId));
            }
        } else {
            activeTint = tintColor;
        }
        // The inactive tint defaults to the active one and is derived from it when the toolbar
        // theme is present.
        inactiveTint = activeTint;
        int toolbarXmlResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarXmlResId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarXmlResId), activeTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators start inactive here; updateShuffleIndicator and
        // updateRepeatIndicator apply the mode-specific tint.
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API 23 (M) no check is made and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private static String getEventName() {
        // Lower-cases the constant and appends _event, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private RepeatMode getRepeatMode() {
        RepeatMode currentRepeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored value wins: valueOf throws IllegalArgumentException for a string that is
            // not a RepeatMode name. The playlist, then the service, then OFF are consulted only
            // if the preferences object is null.
            String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            currentRepeatMode = RepeatMode.valueOf(modeString);
        }
        if (currentRepeatMode == null) {
            if (playlist != null) {
                currentRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                currentRepeatMode = audioService.getRepeatMode();
            } else {
                currentRepeatMode = RepeatMode.OFF;
            }
        }
        return currentRepeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode currentPlaylistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same lookup order as getRepeatMode, with SEQUENTIAL as the final default.
            String modeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            currentPlaylistMode = ShuffleMode.valueOf(modeString);
        }
        if (currentPlaylistMode == null) {
            if (playlist != null) {
                currentPlaylistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentPlaylistMode = audioService.getShuffleMode();
            } else {
                currentPlaylistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return currentPlaylistMode;
    }

    private SharedPreferences getPrefs() {
        // One private file holds REPEAT_MODE and PLAYLIST_MODE; it is separate from the activity's
        // getPreferences file used for the list position.
        return getSharedPreferences("com.mivorio.dev914781.app1048481.AudioActivity", Context.MODE_PRIVATE);
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int resourceId = 0;
        // Only the three RingtoneManager types used by setRingtone are accepted; any other value
        // throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private boolean hasChangedHtml(String html) {
        // True only for a non-null html that differs from lastBadHtml. Example: when lastBadHtml
        // holds a stream's uri, that same uri gives false and onPrepareDialog shows empty info
        // without a lookup.
        boolean hasChangedHtml = html != null && !html.equals(lastBadHtml);
        return hasChangedHtml;
    }

    private boolean hasTelephony() {
        // Defaults to true when the manager is unavailable; only PHONE_TYPE_NONE yields false, so
        // other types such as SIP count as telephony.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                    hasTelephony = true;
                    break;
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasTelephony = false;
                    break;
                default:
                    hasTelephony = true;
                    break;
            }
        }
        return hasTelephony;
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            // Clears the spinner and any deferred request for it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    private boolean isCachedLocally(String path) {
        // Counts as local only with a bound cache service, a non-empty name, and an existing file
        // at the path the service maps that name to.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean isPlayingThisPlaylist() {
        // Guard used across the class: true when both exist and isSamePlaylist matches the
        // service's playlist with ours.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void playTrack(int position) {
        // The index is set before the playlist is handed to the service; the item comes from the
        // adapter, and if it is missing nothing is sent although the index has already moved.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem == null) return;
        // Without a connected service nothing is sent.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView lets the following updateControls replace the title with the
            // service's now-playing text.
            titleView = null;
            // Without a live binding the same PLAY intent is used to bind again, marked pending; a
            // bound service just gets its controls refreshed.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    void refreshList() {
        if (recyclerView == null) return;
        // The first call creates the adapter; later calls only swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio609151));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if (savedState != null) {
            // listIndex is the row saved by savePlaylistState, or 0 without one.
            int listIndex = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // The autoplay rules of onServiceConnected repeat here for a playlist that arrives after
        // the connection; without a service they wait for onServiceConnected.
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean wantedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay runs only if the service reports isStopped, or is paused on a different
            // playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !wantedPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (shouldAutoPlay) {
            boolean wantedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !wantedPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        shouldAutoPlay = false;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIdx) {
        // Parks the request, then offers the system write-settings screen for this package with
        // request code 50, answered in onActivityResult; declining or cancelling clears the parked
        // request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIdx;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev914781.app1048481"));
                        startActivityForResult(intent, 50);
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
            public final void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    private void resetSeekBar() {
        // Looks the seek bar up again if onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void savePlaylist() {
        // The playlist to save travels through the manager's static slot, not the intent, so it is
        // set before the service starts.
        Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.action.SAVE", null,
                this, Audio609151_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609151_playlist.json");
        Audio609151_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1, meaning no fully visible row, is stored as 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        // The player state is stored by enum name and the current index alongside
                        // it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    private static String formatTime(int totalMs) {
        return TimeFormat.format(totalMs);
    }

    private void setCurrentTime(String timeText) {
        // The view is looked up once and cached; a missing view makes this a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setPlaylistMode(ShuffleMode newMode, String message) {
        // The local playlist takes the mode and reshuffles when it is switched on; turning shuffle
        // off only changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service playlist, possibly the same instance, takes the mode too, but is reshuffled
        // only if hasSameOrder says its order differs from the local one.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                boolean notMatch = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (notMatch) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // Menu calls pass null, so only the indicator taps show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode newMode, String message) {
        // Applied to the service and to the local playlist, then persisted under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRingtone(int trackIdx, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        // Order of checks: external storage mounted, playlist present, index valid, not a live
        // stream, telephony present for ringtones; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIdx)) {
                    audioItem = playlist.getItem(trackIdx);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService does the work with the item, the playlist folder and
                        // the type; its results come back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by which; a back press or
        // outside tap goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    void showRefreshItem() {
        // With the menu item present the spinner shows now; otherwise the request is remembered in
        // refreshSpinning for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void showToast(String text) {
        if (text == null || text.length() <= 0) return;
        // A single Toast is reused, so a new message replaces the one showing instead of queueing
        // behind it.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    void stopBlinking() {
        // Forced visible because the blink may have stopped on an invisible phase.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only while playing this playlist, play
        // otherwise.
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        int tint;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with
            // the active tint, ALL_TRACKS the plain icon with the active tint; in each listed case
            // the filter set last is this tint.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tint,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        int tint;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps whatever drawable the button has and only takes the active tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateControls() {
        // Looked up on every call; a layout without a seek bar makes the whole update a no-op.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        // Full controls only while the service holds this playlist; otherwise everything shows the
        // idle no-track state and the list is redrawn.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's range is the track duration, and positions from the service are set as
                // progress on that scale.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view has not been looked up, nothing is
                // shown, or the no-track text is shown, so other text such as an error message
                // stays.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String strCurrent;
                if (position != -1) {
                    seekBar.setProgress(position);
                    strCurrent = formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    strCurrent = "0:00";
                }
                setCurrentTime(strCurrent);
                int duration = audioService.getDuration();
                String strDuration;
                if (duration != -1) {
                    strDuration = formatTime(duration);
                } else {
                    strDuration = "0:00";
                }
                setTotalTime(strDuration);
                if (audioService.isPlaying()) {
                    // Starts the once-a-second ticker.
                    seekBar.postDelayed(progressTicker, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this playlist is still in the service;
            // programmatic setProgress calls report fromUser false and are ignored.
            seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds title (album, artist, year) with empty parts left out, then appends the uri for
        // remote items. Example: title Intro with only artist Band gives Intro (Band); with no
        // title the uri alone is used. The result is wrapped in the listening_to string.
        String nowPlayingText = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                nowPlayingText = itemTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // Remote items get their uri after a space.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    String cacheUri = audioItem.uri;
                    nowPlayingText += cacheUri;
                }
            } else {
                String cacheUri = audioItem.uri;
                if ((cacheUri != null) && (cacheUri.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the shown text and is saved across recreation, even when the view is
        // absent.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar with its icon; with sharing off it is removed.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefresh is set; keeping its reference lets
        // showRefreshItem attach the spinner, and a deferred spinner request is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void setContentView() {
        // Layout hook supplying the screen's content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, and also when managed dialogs are restored after recreation.
        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for
        // pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section, with heading, divider and text, is shown only for a
                    // non-empty value and hidden otherwise; the same pattern repeats for album,
                    // year, stream statistics and description.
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
                    } else {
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
                    } else {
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
                    } else {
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
                    } else {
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
                break;
            case 3:
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams use ShoutcastInfoTask unless the uri matches lastBadHtml; an
                    // empty result is remembered in lastBadHtml and shown as no info.
                    if (audioItem.type.isLiveStream()) {
                        if (hasChangedHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                                @Override
                                public final void onTrackInfoLoaded(TrackInfo2 info) {
                                    infoLoadTask = null;
                                    pendingTrackItem = null;
                                    if (info != null && info.equals(TrackInfo2.empty())) {
                                        info = null;
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                            infoLoadTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        // Other tracks read tags with a metadata task; its listener closes dialog
                        // 3, takes the tag title or falls back to the item title, fills the fields
                        // and shows dialog 2.
                        pendingTrackItem = audioItem;
                        MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(String title, String artist, String album, String year) {
                                infoLoadTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            infoLoadTask = assetTask;
                            try {
                                String filename = audioItem.uri;
                                // Assets live under the playlist folder when one is set. Example:
                                // folder music and uri a.mp3 open music/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoadTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            infoLoadTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view. OK and cancel both end
                // the showing state.
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds a new one and prepares a new lookup.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // The task is finished, so it and the pending item are cleared at once; the dialog swap is
        // posted to uiHandler, which was created on the thread that built the activity.
        infoLoadTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog goes first, the fields are filled before dialog 2 is
                    // prepared, and the scroll resets to the top.
                    removeDialog(3);
                    fillTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(audioItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        // Null or the empty info leaves only the item title and no statistics.
        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            String fullTitle = trackInfo.getSongTitle();
            // Example: item title Radio and song title Tune give Radio, a blank line, then Tune,
            // using the platform line separator.
            if (fullTitle.length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A status of 0 reads as offline and any other value as online; listener, peak,
            // maximum and bitrate lines follow, one per line.
            trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        // Artist, album and year are emptied, which hides those sections in dialog 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items change the mode but leave handled false, so the superclass also
            // sees them; the repeat items act only with a playlist.
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                repeatMode = RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                repeatMode = RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshList can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String songTitle = "";
                // Prefers the service's now-playing text, skipping the no-track text, plus the uri
                // of a remote current item; otherwise the playlist's current item; otherwise the
                // app-name text.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        songTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (songTitle.length() > 0) {
                            songTitle += " ";
                        }
                        songTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    songTitle = buildNowPlayingText(audioItem);
                }
                if (songTitle.length() == 0) {
                    songTitle = getString(R.string.listening_to, AppNames.getAppName(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, songTitle);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches each stored mode.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                ShuffleMode currentShuffleMode = getShuffleMode();
                int resourceId = currentShuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(resourceId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(resourceId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1 to 3 are the parked ringtone requests; an empty grantResults, as when the request was
        // interrupted, counts as denied. The parked request is cleared afterwards for every code.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType;
                    switch (requestCode) {
                        case 2:
                            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case 3:
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                            break;
                        case 1:
                        default:
                            ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    }
                    // Uses the track index parked before the request.
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist follows the manager's status: EXPANDED
        // starts a new expansion, SAVED reloads the file with the 24-hour age limit, and other
        // states do nothing.
        if (playlistExpandable) {
            AdManager.isAdsAllowed();
            PlaylistStatus playlistStatus = Audio609151_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
        // -1 means no vibrant colour; the control bar then keeps its background, yet the tints are
        // still recomputed from the accent.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            // The inflated control bar must be a LinearLayout with this id.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the banner once an ad becomes ready later.
        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, set before execute; doInBackground reads its fields from the worker
         * thread.
         */
        Audio609151 activity;

        /**
         * Runs on a background thread. For each playlist item known to the cache, saved entries
         * keep their flag only if wifiOnly is true and the file exists; downloaded unsaved entries
         * gain the flag on the same test or drop to NONE. With a player service, queued entries
         * are re-queued when auto-download is on, playing or streaming entries other than the
         * current item become STOPPED, and the current item is marked STREAMING, PLAYING or
         * PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updateNeeded = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean wifiOnly = CacheSettings.isCachingEnabled();
                boolean cacheWhenPlaying = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean servicePlaylistMatches = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the service, items are compared against
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem currentItem = servicePlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // Example: wifiOnly true with the file present keeps the saved
                                    // flag; wifiOnly false clears it whether or not the file
                                    // exists.
                                    boolean keep = wifiOnly && activity.isCachedLocally(cacheItem.fileName);
                                    if (!keep) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean save = (wifiOnly && activity.isCachedLocally(cacheItem.fileName));
                                    if (save) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (cacheWhenPlaying && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Entries left marked playing or streaming are stopped unless
                                    // they are the service's current item of this playlist.
                                    if (!servicePlaylistMatches || !matchesCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }
                            if (servicePlaylistMatches && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    CacheItem.CacheState newState = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(uri, newState);
                                    updateNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the saved and downloaded flags are reconciled;
                    // entries in other states are skipped.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean use = wifiOnly && activity.isCachedLocally(cacheItem.fileName);
                                if (cacheItem.saved) {
                                    if (use) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (use) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result tells onPostExecute whether any entry changed.
            return new Boolean(updateNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateNeeded = (Boolean) result;
            // A cancelled task leaves the list alone; otherwise any change redraws every row.
            if (isCancelled()) return;
            if (updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Broadcast receivers">
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED switches
         * the controls per state and redraws the list, POSITION_CHANGED moves the bar and label,
         * and NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.STATE");
                intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                // valueOf throws for a name that is not a PlaybackState, including a missing
                // extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                boolean playing = false;
                switch (state) {
                    // Paused shows play and starts blinking; Playing refreshes all controls;
                    // Preparing shows pause and resets the bar; Stopped resets everything and
                    // blanks a real title.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Playing:
                        updateControls();
                        playing = true;
                        updatePlayPauseButtons(playing);
                        stopBlinking();
                        break;
                    case Preparing:
                        playing = true;
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(playing);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; while stopped, a real title is blanked
                // instead of replaced.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev914781.app1048481.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the playlist from the
     * manager's shared slot, apply the stored modes, sync it with the service and redraw;
     * NOT_LOADED starts an expansion; ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service exists and holds
                // either no playlist or the same one as ours. Example: a service on another
                // playlist gives false, and that service keeps its own.
                boolean isService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio609151_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The loaded playlist replaces ours and takes the modes stored in preferences.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the adopted playlist through the manager again.
                    savePlaylist();
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Controls then refresh and blinking resumes if this playlist is paused, as in
                    // onServiceConnected.
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio609151_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Expansion has finished, whether or not a playlist came back.
                hideRefreshItem();
            } else if ("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev914781.app1048481.Audio609151.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where the playlists match
    private void syncServicePlaylist(Playlist playlist) {
        // When the service holds a different instance of the same playlist, its current track is
        // located in the new one before handing it over: the service index is kept if it still
        // points at the service's current item, otherwise the item and then its uri are searched.
        // Example: the service plays X at index 4 and the new list has X at 6, so 6 becomes
        // current. A different playlist returns here untouched.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Compared with the field; both callers pass that same field.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = playlist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }
                // The service's playback state is copied onto the playlist in both matching cases.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    //</editor-fold>
}
