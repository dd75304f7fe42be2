/*
 * Shows a list of audio tracks with player controls, driving playback through intents to a bound
 * AudioService and caching through AudioCacheService. Expandable track resources are loaded,
 * expanded and saved by Audio609159_PlaylistManager, which answers through local broadcasts;
 * otherwise onCreate builds the list straight from array resources. onStart binds both services
 * and registers the receivers, and onStop undoes this, so the service references are checked for
 * null before use. Shuffle and repeat modes persist in a named preferences file, list position in
 * the activity preferences, and the track-info dialog's contents in the instance bundle. A
 * background task reconciles cache records after the cache service connects.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio609159 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled;
    /**
     * One helper shared by every instance of this class, created in the static initializer and
     * consulted only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker;
    /**
     * String resource id of the app name, -1 until onCreate resolves it through AppNames; the
     * share actions put the name into their fallback message when no track text is available.
     */
    int appNameResId;
    /**
     * Background colour received from onToolbarSwatchReady and painted onto the music controls
     * bar; it stays 0 until a swatch other than -1 arrives.
     */
    private int accentColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, restored in onCreate, and compared with the no_track string to decide whether a
     * new now-playing text may replace the title.
     */
    private String statusText;
	/**
	 * The bound player service, set by playerConnection. onServiceDisconnected leaves it set and
	 * only onDestroy clears it, so callers check it for null and usually also check
	 * isPlayingThisPlaylist before acting on it.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection and cleared when that service disconnects. While it is null, the
	 * download and delete context actions fall back to starting AudioCacheService with an intent,
	 * but cancelling a download and the CacheSyncTask do nothing.
	 */
	private AudioCacheService audioCacheService;
    /**
     * Looked up in onCreate without a null check, so the layout must provide it; several later
     * methods dereference it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources need expanding through the playlist manager. It selects the
     * load path over the direct build in onCreate, makes onRestart reread the manager status and
     * makes onStop save the list; it survives recreation via the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification. Whichever
     * of refreshList or playerConnection first sees both a playlist and a service reference
     * consumes it, playing track 0 at most once.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It takes
     * precedence over autoPlayPending and is reset to -1 after one attempt, whether or not the
     * track played.
     */
    private int autoPlayTrack;
    /**
     * The list the adapter shows. A finished load or expansion replaces it with the manager's
     * result, and playerConnection replaces it with the service's own instance when the service
     * already holds the same playlist, so both then share one cursor.
     */
    private Playlist playlist;
    private CacheBinding pendingSession;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Contents of the track info dialog (id 2), filled by setTrackInfo and written to and read
     * from the instance bundle so the dialog reappears unchanged after recreation;
     * trackInfoScrollY carries the description's scroll offset and showingTrackInfo is true while
     * the dialog is meant to be up.
     */
    private View trackInfoView; String trackInfoTitle; String trackInfoArtist; String trackInfoAlbum; String trackInfoYear; String trackInfoShoutcast; String trackInfoDescription; int trackInfoScrollY; boolean showingTrackInfo;
    private boolean activityPaused;
    /**
     * The refresh menu item, held only while the options menu keeps it; showRefreshItem and
     * hideRefreshItem swap its action view between the progress layout and none.
     */
    private MenuItem refreshItem;
    /**
     * True when a progress spinner was requested while refreshItem did not exist yet, so
     * onCreateOptionsMenu shows it once the item is created; saved in the bundle as
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgressShown;
    /**
     * Whether the options menu keeps the refresh entry; set for expandable playlists in onCreate
     * and carried through the bundle as NeedRefreshAction.
     */
    private boolean refreshNeeded;
	/**
	 * Looked up anew by updateControls and nulled in onStop; progressUpdater stops re-posting
	 * itself once it finds this null.
	 */
	private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime; the blink timer toggles its visibility while playback is
     * paused, and showCurrentTimeView makes it visible again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached by setTrackTitle. onStop and playTrack null it, so the next lookup finds the current
     * view and updateControls rewrites the title.
     */
    private TextView trackTitleView;
    /**
     * Play and pause are shown alternately by updatePlayPauseButtons, which also looks them up
     * when onCreate did not find them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    static {
        Audio609159.sEnabled = true;
        Audio609159.parentChecker = new MivorioActivity.ActivityHelper();
    }

    /**
     * Sets -1 meaning "none yet" for the app-name id, the pending permission action, the display
     * rotation and the autoplay track, and enables every context-menu action and the share menu
     * entry. The two colour fields start from a fixed colour until applyToolbarColors runs, and
     * the Handler is created on the thread that constructs the activity, so runnables posted to it
     * run there.
     */
    public Audio609159() {
        this.appNameResId = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionExtra = -1;
        this.toast = null;
        this.defaultTextColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.mainHandler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
    }

	protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio609159_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return Audio609159.parentChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the controls, wires the buttons, restores saved state, decides how to obtain the
     * playlist and records the display rotation. The bundle must be read before the playlist
     * branch, because showingTrackInfo and a pending track-info item change the maximum age passed
     * to loadPlaylist.
     */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same local broadcast manager registers and unregisters all three receivers in
        // onStart and onStop.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio609159_activity_title);

        // The stub is replaced by the music_controls layout. With -1, which is View.NO_ID, the
        // inflated root keeps the id from its own layout instead of taking one from the stub;
        // onToolbarSwatchReady later looks the bar up as R.id.music_controls.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control sends its clicks to onClick, which dispatches on the view id; missing
        // buttons are tolerated. Play and pause are kept in fields because updatePlayPauseButtons
        // toggles them on every state change.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // A fixed-size RecyclerView with a vertical LinearLayoutManager; savePlaybackState and
        // refreshList use the manager to save and restore the first fully visible row.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once; an id already set is kept.
        if (this.appNameResId == -1) {
            this.appNameResId = AppNames.getAppNameResId(this);
        }

        // Becomes true when the bundle holds an item whose track info was still being fetched,
        // which makes loadPlaylist use a maximum age of 0 below.
        boolean showingInfo = false;

        // Keys here mirror onSaveInstanceState; recreation brings back the track info dialog's
        // contents, the title text, the refresh-item flags and expandability.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the saved title restores the status line before the service reconnects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is armed only on a fresh launch: a recreated activity has a bundle, and a
        // launch marked fromNotification is excluded too. For example, rotating the screen
        // supplies a bundle and leaves autoPlayPending false, so nothing restarts.
        boolean fromNotification = false;
        Intent intent2 = this.getIntent();
        if (intent2 != null) {
            this.autoPlayTrack = intent2.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent2.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is not busy, expandable tracks are fetched asynchronously and arrive
        // through PlaylistManagerReceiver; other tracks are built into a playlist here at once.
        if (!Audio609159_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609159_track_types, R.array.Audio609159_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours and is passed as the maximum age of the saved playlist
                // file. When the track info dialog was showing or still being fetched, 0 is passed
                // instead.
                long maxAge = (!this.showingTrackInfo && !showingInfo) ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            }
            else {
                // The direct path builds the playlist from four parallel arrays of files, titles,
                // descriptions and types, carrying over the saved shuffle and repeat modes, then
                // shows it. The service may not be bound yet, so any autoplay waits for
                // playerConnection.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio609159/playlist_1048481_914781_609159";
                final Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Audio609159_track_files, R.array.Audio609159_track_titles, R.array.Audio609159_track_descriptions, R.array.Audio609159_track_types);
                withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
                withResources.shuffleMode = this.getSavedShuffleMode();
                withResources.repeatMode = this.getSavedRepeatMode();
                // ownerClassName is the class name; the id, not this, goes as PLAYLIST_ID with the
                // download-and-play intent.
                withResources.ownerClassName = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshList();
            }
        }
        else {
            // A load or expansion is already running, so its broadcast will supply the list.
            // Expandability is recomputed only without a bundle, because with one onCreate has
            // already restored it.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609159_track_types, R.array.Audio609159_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // Shows the refresh spinner while expansion is under way; with no menu yet this only
            // records the request.
            if (Audio609159_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);

        AdManager.showBannerAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // The current rotation goes into lastRotation; a missing default display leaves it at -1.
        final WindowManager wm = (WindowManager)this.getSystemService("window");
        final Display d = wm.getDefaultDisplay();
        if (d != null) {
            this.lastRotation = d.getRotation();
        }

        // -1 means no toolbar swatch colour, so the toolbar theme's text colour is used.
        this.applyToolbarColors(-1);
    }

    /**
     * Builds the menu, keeping share as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) when
     * shareMenuEnabled and removing it otherwise. The refresh entry survives only when
     * refreshNeeded, and a spinner requested before the menu existed is applied now through
     * showRefreshItem.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction( 2 );
                if (shareItem != null) {
                    shareItem.setShowAsAction( 2 );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressShown) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries from the modes saved in preferences, not from the playlist, so the
     * menu matches the indicators even before a playlist exists. Any shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and a repeat mode not listed leaves "off" checked.
     */
    public boolean onPrepareOptionsMenu(final Menu m) {
        final MenuItem shuffleItem = m.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode mode = this.getSavedShuffleMode();
                final MenuItem item = shuffleMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = m.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeat = this.getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item2 = repeatMenu.findItem(id);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(m);
    }

    /**
     * Items marked unhandled fall through to the superclass. The shuffle entries apply their mode
     * and still pass the item on, and the repeat entries pass it on only when there is no
     * playlist, in which case they change nothing here.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry always shows no_current_track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            // Saving the scroll position first lets refreshList return to the same row after the
            // expanded list arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // The message prefers the service's now-playing text, skipped when it equals no_track,
            // and appends the item's uri for remote tracks; without a service track it describes
            // the playlist's current item; with nothing at all it names the app. For example, text
            // "Song" on a remote item yields the listening_to sentence, a space, then the uri.
            case R.id.share: {
                String msg = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String s = this.audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(this.getString(R.string.no_track))) {
                        msg = this.getString(R.string.listening_to, s);
                    }
                    final AudioItem ai = this.audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += ai.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    msg = this.formatNowPlaying(this.playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = this.getString(R.string.listening_to, AppNames.getAppName(this, this.appNameResId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", msg);
                this.startActivity(intent);
                break;
            }
            // Stop goes through startService with the service's stop action; without a service
            // reference the item does nothing.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The item id carries the track index and the group id the action, as added in
     * onCreateContextMenu (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share). An id of -1 and
     * unknown groups go to the superclass.
     */
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            // "break groups" skips the analytics calls below; a plain "break" runs them
            groups : {
                switch (group) {
                    // Groups 14 and 15 both play the chosen track.
                    case 15:
                    case 14: {
                        this.playTrack(index);
                        break;
                    }
                    // Pause and stop (16, 17) act only when the service plays this playlist and
                    // the index is its current track, so they cannot interrupt another list.
                    // retryCount and autoplay are reset before the intent is sent.
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                        break groups;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                        break groups;
                    }
                    // Rewinds by seeking the service to 0 when the track is current, and in both
                    // cases resets its saved progress in the cache to 0 if the cache is bound; a
                    // non-current track with no cache bound is left unchanged. The adapter redraws
                    // only when something was reset.
                    case 18: {
                        boolean rewindTrack = false;
                        if (this.audioService != null && this.playlist != null) {
                            final boolean ok = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                            if (ok) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                                }
                                rewindTrack = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                                rewindTrack = true;
                            }
                            if (rewindTrack) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break groups;
                    }
                    // Deletes the cached copy directly through the bound cache service, or by
                    // starting that service with a DELETE intent carrying the uri when it is not
                    // bound.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item2 = this.playlist.getItem(index);
                            if (item2 != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteItem(item2.uri);
                                    break groups;
                                }
                                final Intent intent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", item2.uri);
                                this.startService(intent);
                            }
                        }
                        break groups;
                    }
                    // Download-then-play for cacheable, non-live tracks: a PLAY intent for the
                    // service is wrapped in a PendingIntent handed to the cache service with the
                    // download. Both PendingIntents get fresh request codes from IdGenerator
                    // because PendingIntent matching ignores extras, so a reused code with flags 0
                    // would return an earlier intent with its old extras.
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(index);
                            if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                                final int dlRunId = IdGenerator.next();
                                final Playlist list = this.playlist;
                                final String title = item2.title;
                                final Intent intent2 = new Intent("com.mivorio.dev914781.app1048481.audio.action.PLAY", null, this, AudioService.class);
                                intent2.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", index);
                                intent2.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                                if (list != null) {
                                    // The id is the one this screen's playlist manager reports as
                                    // PLAYLIST_ID, so the service can tell which screen's
                                    // playlist to reload.
                                    intent2.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_ID", list.id);
                                }
                                intent2.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_MANAGER_PREFIX", Audio609159_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent2.putExtra("com.mivorio.dev914781.app1048481.extra.TITLE", title);
                                }
                                // A second PendingIntent, which starts the playlist manager's load
                                // of this screen's JSON file, travels inside the PLAY intent.
                                final Intent loadIntent = Audio609159_PlaylistManager.buildLoadIntent(this, "Audio609159_playlist.json");
                                intent2.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pi = PendingIntent.getService(this, dlRunId, intent2, 0);
                                if (pi == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    break groups;
                                }
                                // These branches end with a plain break, so unlike most actions
                                // they reach the analytics calls after the switch.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item2.uri, false, true, pi);
                                    break;
                                }
                                final Intent intent3 = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", item2.uri);
                                intent3.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", true);
                                intent3.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY_INTENT", pi);
                                this.startService(intent3);
                                break;
                            }
                        }
                        break groups;
                    }
                    // Queues a download without autoplay, either directly or through a DOWNLOAD
                    // intent with AUTOPLAY false.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item2 = this.playlist.getItem(index);
                            if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(item2.uri);
                                    break groups;
                                }
                                final Intent intent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                        break groups;
                    }
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem item2 = this.playlist.getItem(index);
                            if (item2 != null) {
                                this.audioCacheService.cancelDownload(item2.uri);
                            }
                        }
                        break groups;
                    }
                    // Setting a ringtone, notification or alarm sound needs the system
                    // write-settings permission first. When it is missing, the type code and index
                    // are stored and the settings screen is offered, and onActivityResult resumes
                    // the action. Each group is gated by its own feature flag.
                    case 1: {
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.setAsAudioWithPermission(1, index);
                                break groups;
                            }
                            this.requestWriteSettingsPermission(1, index);
                        }
                        break groups;
                    }
                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.setAsAudioWithPermission(2, index);
                                break groups;
                            }
                            this.requestWriteSettingsPermission(2, index);
                        }
                        break groups;
                    }
                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.setAsAudioWithPermission(3, index);
                                break groups;
                            }
                            this.requestWriteSettingsPermission(3, index);
                        }
                        break groups;
                    }
                    // Shares one track's description through a plain-text SEND intent; a missing
                    // item or playlist shows an error toast instead.
                    case 4: {
                        if (this.shareEnabled) {
                            String msg = "";
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem item2 = this.playlist.getItem(index);
                                if (item2 != null) {
                                    msg = this.formatNowPlaying(item2);
                                    if (msg.length() == 0) {
                                        msg = this.getString(R.string.listening_to, AppNames.getAppName(this, this.appNameResId));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", msg);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break groups;
                    }
                    // Records the item and shows progress dialog 3; onPrepareDialog then starts
                    // the metadata fetch, and showTrackInfo replaces the progress with dialog 2.
                    case 6: {
                        if (this.playlist != null) {
                            final AudioItem item2 = this.playlist.getItem(index);
                            if (item2 != null) {
                                item2.type.isLiveStream();
                                this.pendingItem = item2;
                                this.showDialog(3);
                            }
                        }
                        break groups;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
                // Reached only through a plain break, that is from groups 14 and 15 and the
                // download branches of group 11.
                getEventName();
                this.getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * After returning from the background, an expandable list is refreshed according to the
     * manager's last status: EXPANDED re-expands from resources, SAVED reloads the file with the
     * 24-hour maximum age, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.isAdsAllowed();
            final PlaylistStatus status = Audio609159_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the scroll position and player state so refreshList can restore the row when the list
     * is next shown.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.activityPaused = false;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBannerAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
     * permission is now granted and an action is pending, it continues with the storage check; if
     * not, the pending action is dropped.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionExtra != -1) {
                    this.setAsAudioWithPermission(this.pendingPermissionType, this.pendingPermissionExtra);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the menu type code used by setAsAudioWithPermission, mapped to the
     * ringtone type setAsRingtone expects: 1 to 1, 2 to 2, 3 to 4. A result of 0 means granted and
     * an empty result array counts as denied. The pending values are cleared after every outcome.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionExtra, 1);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionExtra, 4);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionExtra, 2);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionExtra = -1;
    }

    /**
     * A background of -1 means the swatch gave no colour, leaving the controls bar as it is; the
     * text colour is applied either way, with -1 falling back to the theme.
     */
    protected void onToolbarSwatchReady(final int bg, final int textColor) {
        if (bg != -1) {
            this.accentColor = bg;
            final LinearLayout llControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(this.accentColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    /**
     * Takes defaultTextColor from the argument or, for -1, from the toolbar theme's primary text
     * colour, then derives tintColor as the theme's inactive variant. Active controls use
     * defaultTextColor, and the shuffle and repeat indicators start with tintColor, which marks a
     * mode as off. Without a toolbar_theme, -1 keeps the previous colour and tintColor equals it.
     */
    private void applyToolbarColors(final int textColor) {
        if (textColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final Context toolbarStyle = ThemeUtils.createThemedContext(this, toolbarTheme);
                this.defaultTextColor = ThemeUtils.getPrimaryTextColor(toolbarStyle);
            }
        }
        else {
            this.defaultTextColor = textColor;
        }
        this.tintColor = this.defaultTextColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final Context toolbarStyle = ThemeUtils.createThemedContext(this, toolbarTheme);
            this.tintColor = ThemeUtils.getInactiveColor(toolbarStyle, this.defaultTextColor);
        }
        final ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView statusText = (TextView)this.findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(this.defaultTextColor);
        }
        final TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.defaultTextColor);
        }
        final ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.defaultTextColor);
        }
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress; cancelling it while a fetch
     * runs cancels the fetch and removes the dialog, so the next showDialog(3) builds a fresh one.
     * Dialog 2 is the track info; its view is kept in trackInfoView for onPrepareDialog to fill,
     * and both closing paths clear showingTrackInfo so it is not restored.
     */
    protected Dialog onCreateDialog(final int which) {
        switch (which) {
            case 3: {
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        if (Audio609159.this.pendingTask != null) {
                            Audio609159.this.pendingTask.cancel(true);
                            Audio609159.this.pendingTask = null;
                            Audio609159.this.pendingItem = null;
                            Audio609159.this.removeDialog(3);
                        }
                    }
                });
                return pd;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder b2 = new android.support.v7.app.AlertDialog.Builder(this);
                return b2.setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Audio609159.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        Audio609159.this.showingTrackInfo = false;
                    }
                }).create();
            }
            default: {
                return super.onCreateDialog(which);
            }
        }
    }

    /**
     * Runs before each display of a managed dialog, so dialog 2 gets current text and dialog 3
     * starts its fetch here. For dialog 2, each optional section (artist, album, year, stream
     * details, description) shows its heading, divider and text only when its value is non-empty
     * and hides all three otherwise; the title falls back to track_has_no_title.
     */
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView mURL = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (mURL != null) {
                    mURL.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View line = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                final View heading2 = this.trackInfoView.findViewById(R.id.album_heading);
                final View line2 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView tv2 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(this.trackInfoAlbum);
                        tv2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }
                final View heading3 = this.trackInfoView.findViewById(R.id.year_heading);
                final View line3 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView tv3 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading3 != null) {
                        heading3.setVisibility(View.VISIBLE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.VISIBLE);
                    }
                    if (tv3 != null) {
                        tv3.setText(this.trackInfoYear);
                        tv3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading3 != null) {
                        heading3.setVisibility(View.GONE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.GONE);
                    }
                    if (tv3 != null) {
                        tv3.setVisibility(View.GONE);
                    }
                }
                final View heading4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View line4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView tv4 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading4 != null) {
                        heading4.setVisibility(View.VISIBLE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.VISIBLE);
                    }
                    if (tv4 != null) {
                        tv4.setText(this.trackInfoShoutcast);
                        tv4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading4 != null) {
                        heading4.setVisibility(View.GONE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.GONE);
                    }
                    if (tv4 != null) {
                        tv4.setVisibility(View.GONE);
                    }
                }
                final View heading5 = this.trackInfoView.findViewById(R.id.description_heading);
                final View line5 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView tv5 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading5 != null) {
                        heading5.setVisibility(View.VISIBLE);
                    }
                    if (line5 != null) {
                        line5.setVisibility(View.VISIBLE);
                    }
                    if (tv5 != null) {
                        tv5.setText(this.trackInfoDescription);
                        tv5.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // ScrollView clamps scrollTo to the content height it has at that moment.
                        final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                public void run() {
                                    sv.scrollTo(0, Audio609159.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading5 != null) {
                        heading5.setVisibility(View.GONE);
                    }
                    if (line5 != null) {
                        line5.setVisibility(View.GONE);
                    }
                    if (tv5 != null) {
                        tv5.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Starts the fetch for the pending item. Live streams query station information unless
            // isNewHtml rejects their uri, in which case empty info is shown at once; other items
            // read metadata from the asset file or from the stream uri.
            final AudioItem requested = this.pendingItem;
            if (requested != null) {
                if (requested.type.isLiveStream()) {
                    if (this.isNewHtml(requested.uri)) {
                        this.pendingItem = requested;
                        final ShoutcastInfoTask d = new ShoutcastInfoTask(new AudioItemListener(this, requested));
                        (this.pendingTask = d).execute(new String[] { requested.uri });
                    }
                    else {
                        this.showTrackInfo(requested, TrackInfo2.empty());
                    }
                }
                else {
                    this.pendingItem = requested;
                    final AudioItemInfoCallback callback = new AudioItemInfoCallback(this, requested);
                    // Assets are opened through AssetManager.openFd, prefixed by the playlist
                    // folder when it is non-empty: folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3".
                    if (requested.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(callback);
                        this.pendingTask = task;
                        try {
                            String url = requested.uri;
                            final String assetsPath = (this.playlist != null) ? this.playlist.folder : null;
                            if (assetsPath != null && !"".equals(assetsPath)) {
                                url = assetsPath + "/" + url;
                            }
                            task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(url) });
                        }
                        catch (IOException ioe) {
                            // If the asset cannot be opened, the pending fetch is dropped and
                            // AudioItemDisplayRunnable is posted with the item instead.
                            ioe.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new AudioItemDisplayRunnable(this, requested));
                            }
                        }
                    }
                    else {
                        final StreamMetadataTask task2 = new StreamMetadataTask(callback);
                        (this.pendingTask = task2).execute(new String[] { requested.uri });
                    }
                }
            }
            else if (this.mainHandler != null) {
                // With no pending item there is nothing to fetch, so TrackInfoErrorRunnable is
                // posted.
                this.mainHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Called with a fetch result; pending state is cleared at once, so the progress dialog's
     * cancel listener no longer cancels anything. The display work is posted to mainHandler, where
     * the progress dialog is removed and dialog 2 shown with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                public void run() {
                    Audio609159.this.removeDialog(3);
                    Audio609159.this.setTrackInfo(item, info);
                    Audio609159.this.trackInfoScrollY = 0;
                    Audio609159.this.showingTrackInfo = true;
                    Audio609159.this.showDialog(2);
                    Audio609159.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Info counts only when it is non-null and not, by reference, the TrackInfo2.empty() object.
     * Then the title gets the current song after a blank line, e.g. "Station", two line
     * separators, "Song", and the stream section lists status, current and unique listeners, peak,
     * maximum and bitrate on five lines. Artist, album and year are set empty so their sections
     * hide; the description comes from the item.
     */
    private void setTrackInfo(final AudioItem item, final TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * False for a null uri and for the uri recorded in lastBadHtml, so onPrepareDialog skips the
     * station query for that uri.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending action, then asks for confirmation. -1 is
     * DialogInterface.BUTTON_POSITIVE, which opens the system write-settings screen for this
     * package with request code 50; -2 (negative), any other button, or cancelling clears the
     * pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionExtra = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev914781.app1048481"));
                        Audio609159.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Audio609159.this.pendingPermissionType = -1;
                        Audio609159.this.pendingPermissionExtra = -1;
                        break;
                    }
                    default: {
                        Audio609159.this.pendingPermissionType = -1;
                        Audio609159.this.pendingPermissionExtra = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                Audio609159.this.pendingPermissionType = -1;
                Audio609159.this.pendingPermissionExtra = -1;
            }
        });
    }

    /**
     * Second stage after write-settings: needs WRITE_EXTERNAL_STORAGE (0 is PERMISSION_GRANTED).
     * If granted, it maps menu type 1, 2 or 3 to ringtone type 1, 2 or 4 and clears the pending
     * values. Otherwise it requests the permission with the menu type as request code, first
     * showing a confirmation when the platform asks for a rationale; onRequestPermissionsResult
     * continues from there.
     */
    private void setAsAudioWithPermission(final int type, final int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionExtra = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audio609159.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio609159.this.pendingPermissionType);
                                break;
                            }
                            case -2: {
                                Audio609159.this.pendingPermissionType = -1;
                                Audio609159.this.pendingPermissionExtra = -1;
                                break;
                            }
                            default: {
                                Audio609159.this.pendingPermissionType = -1;
                                Audio609159.this.pendingPermissionExtra = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        Audio609159.this.pendingPermissionType = -1;
                        Audio609159.this.pendingPermissionExtra = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else {
            switch (type) {
                case 1: {
                    this.setAsRingtone(index, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(index, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(index, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionExtra = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener onOk, final DialogInterface.OnCancelListener cancel) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(cancel).create().show();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in the activity's private preferences. commit writes
     * synchronously, so the values are in place before the activity goes on.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Modes live in a named preferences file rather than the activity's own, and are read back
     * through getPreferences2.
     */
    private void saveShuffleMode(final Playlist.ShuffleMode mode) {
        final SharedPreferences preferences = this.getPreferences2();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
    }

    private void saveRepeatMode(final Playlist.RepeatMode mode) {
        final SharedPreferences preferences = this.getPreferences2();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the stored mode, SEQUENTIAL when nothing is stored. The fallback to the playlist's
     * or service's mode is reached only when no preferences object comes back.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences preferences = this.getPreferences2();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as getSavedShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences preferences = this.getPreferences2();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * From API 23, writing system settings needs the special permission checked by
     * Settings.System.canWrite; earlier versions need no runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes the ringtone type codes 1, 2 and 4, not the menu codes 1 to 3; any other value throws
     * IllegalArgumentException. For example, the alarm path calls setAsRingtone with 4 and gets
     * alarm_sound in its error toasts.
     */
    private String getPermissionTypeName(final int type) {
        int nameResId = 0;
        switch (type) {
            case 1: {
                nameResId = R.string.ringtone;
                break;
            }
            case 2: {
                nameResId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(nameResId);
    }

    private SharedPreferences getPreferences2() {
        return this.getSharedPreferences("com.mivorio.dev914781.app1048481.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so a device without a phone radio reports
     * false; a missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager mgr = (TelephonyManager)this.getSystemService("phone");
        return mgr == null || mgr.getPhoneType() != 0;
    }

    /**
     * With the menu item present, its action view becomes the progress layout and the pending
     * request is cleared; otherwise the request is remembered in refreshProgressShown for
     * onCreateOptionsMenu.
     */
    void showRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.refreshProgressShown = false;
        }
        else {
            this.refreshProgressShown = true;
        }
    }

    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.refreshProgressShown = false;
    }

    /**
     * Called when the activity is being recreated for a configuration change; it sets
     * activityPaused before deferring to the superclass.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the playlist manager to load this screen's JSON file, passing maxAge in milliseconds;
     * PlaylistManagerReceiver then gets PLAYLIST_LOADED with the list, or PLAYLIST_NOT_LOADED,
     * which triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.action.LOAD", null, this, Audio609159_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609159_playlist.json");
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The playlist instance reaches the manager through its static setter before the service
     * starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.action.SAVE", null, this, Audio609159_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609159_playlist.json");
        Audio609159_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Registers a playlist built with no tracks, carrying this screen's key, modes and owner, as
     * the manager's current playlist, then sends the resource ids of the four track arrays for the
     * manager to expand and save. A PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast ends the
     * spinner shown here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio609159_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio609159/playlist_1048481_914781_609159";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio609159_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609159_track_files);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609159_track_titles);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609159_track_descriptions);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609159_track_types);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609159_playlist.json");
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, track not live,
     * and telephony for ringtones only. When all pass, SetRingtoneService gets the item, the
     * playlist folder and the type; each failure ends with a toast.
     */
    private void setAsRingtone(final int index, final int type) {
        final String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getPermissionTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getPermissionTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else {
                    boolean gotTelephony = true;
                    if (!this.hasTelephony() && type == 1) {
                        gotTelephony = false;
                    }
                    if (gotTelephony) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops the pause blink and leaves the time visible; both the timer and the view must exist.
     */
    void showCurrentTimeView() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, appends the uri for
     * remote items, and uses the bare uri when there is no title. For example, title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)". The result is always wrapped in
     * listening_to, even when empty.
     */
    private String formatNowPlaying(final AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                msg = title;
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            }
            else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, msg);
    }

    /**
     * The first call creates the adapter; later calls only swap its playlist. The scroll position
     * saved by savePlaybackState is restored. Autoplay waits until the service is bound. A
     * requested track is cleared after one attempt whether or not it played. Track 0 only plays
     * when the service is stopped, or paused on a different list.
     */
    void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // A new adapter gets this activity as item-click and context-menu listener; later calls
        // keep the adapter and only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            final RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio609159);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter adapter2 = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter2 != null) {
                adapter2.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            boolean sameList = false;
            if (this.autoPlayTrack >= 0) {
                sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Example: with the service paused on another screen's list, the requested track
                // plays here; paused on this same list, the user's pause is left alone.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayPending) {
                sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrack(0);
                }
            }
            else {
                // Nothing was requested, so autoPlayPending is already false.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list. When the service's list
     * already has the same order as the freshly shuffled local one, as when both are the same
     * object, it is not shuffled again, which would make the two orders differ. The mode is then
     * saved and the indicator updated; only indicator taps pass a toast message.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist.ShuffleMode currentMode = mode;
        Playlist svcPlaylist = null;
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = currentMode;
            if (currentMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if (this.playlist != null) {
                    doShuffle = !svcPlaylist.hasSameOrder(this.playlist);
                }
                if (doShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        this.saveShuffleMode(currentMode);
        this.updateShuffleIndicator(mode);
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active colour; every other mode
     * restores the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton indicatorImage = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicatorImage != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicatorImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicatorImage.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the local list, persists it and updates the indicator;
     * only indicator taps pass a toast message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.saveRepeatMode(mode);
        this.updateRepeatIndicator(mode);
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end in the active
     * colour, while OFF and any other mode use the plain repeat icon in the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView indicatorImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            switch (mode) {
                case OFF: {
                    indicatorImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicatorImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorImage.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicatorImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorImage.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * A single Toast is reused, so quick successive taps replace its text instead of queueing
     * several toasts.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * The pending item is saved so onCreate knows a track-info fetch was in progress. The scroll
     * offset is read from the live view only while dialog 2 is showing; otherwise no offset is
     * written and onCreate reads 0.
     */
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Binds the player with a START intent unless it is bound or a bind is in flight. The cache
     * service is bound on every start, matching the unconditional unbind in onStop. Receivers are
     * registered only when their field is null, which onStop restores. updateControls then
     * refreshes the controls from whatever service reference is held.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev914781.app1048481.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter2 = new IntentFilter("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter2 = new IntentFilter("com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter2);
            }
        }
        this.updateControls();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync task,
     * unbinds both services, unregisters the three receivers and nulls the cached seek bar and
     * title views so the next start looks them up again; the refresh spinner is removed as well.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio609159_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.unbindService(this.cacheConnection);
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * Cancels any track-info fetch and drops the item and the service reference; the service was
     * already unbound in onStop.
     */
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons. When the service plays this
     * playlist, the bar is enabled with its maximum set to the duration and its progress to the
     * position (-1 shows 0:00), and progressUpdater is scheduled one second later while playing.
     * Otherwise everything resets to a disabled "no track" state and the list redraws.
     */
    private void updateControls() {
        if ((this.seekBar = (SeekBar)this.findViewById(R.id.seekbar)) != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced from the service only when no title view is cached,
                    // nothing was set, or it still reads no_track, so text the receiver set stays
                    // in place.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int pos = this.audioService.getPosition();
                    String currentText;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        currentText = TimeFormat.format(pos);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    this.setCurrentTime(currentText);
                    final int dur = this.audioService.getDuration();
                    String durText = "0:00";
                    if (dur != -1) {
                        durText = TimeFormat.format(dur);
                    }
                    this.setTotalTime(durText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is attached on each call. User drags seek the service only while
                // it still plays this list, but the time label follows the thumb in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio609159.this.audioService != null) {
                            if (Audio609159.this.isPlayingThisPlaylist()) {
                                Audio609159.this.audioService.seekTo(progress);
                            }
                            Audio609159.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.showCurrentTimeView();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The flag is ANDed with isPlayingThisPlaylist, so pause is offered only for this screen's
     * list; a service playing another list leaves the play button visible.
     */
    private void updatePlayPauseButtons(final boolean force) {
        final boolean isPlaying = force && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 without a
     * playlist. Previous and next go to the service when it plays this list; otherwise they only
     * move the local cursor and redraw. Shuffle toggles from the saved mode, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast.
     */
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Found lazily and cached; calls made before the view exists change nothing.
     */
    private void setCurrentTime(final String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(final String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    public void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids carry the action code read back in onContextItemSelected and item ids carry the
     * track index. The info entry needs a real item, and the ringtone entry also needs telephony,
     * which setAsRingtone would demand anyway.
     */
    public void onCreateContextMenu(final ContextMenu menu, final int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem selectedItem = this.playlist.getItem(index);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Moves the local cursor even without a service, then, given an adapter item and a service
     * reference, starts the service with a PLAY intent for the index. The title view is dropped so
     * updateControls writes the new title. If the service is not bound, the same PLAY intent is
     * used to bind and playerConnection refreshes the controls on connect.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem selectedItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (this.serviceBound) {
                this.updateControls();
            }
            else {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * statusText is stored even if the view is missing, so the text is saved and restored across
     * recreation.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * False when either side is missing; otherwise Playlist.isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist svcList = this.audioService.getPlaylist();
            if (svcList != null) {
                Playlist.checkState();
                // Nothing to reconcile when the service already holds this screen's current
                // instance; the player state is still copied below.
                if (!svcList.isSameInstance(this.playlist)) {
                    // A service holding some other playlist is left as it is.
                    if (!svcList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the
                    // service's current item; otherwise that item is looked up in the new list,
                    // first as an item and then by uri. Example: the playing track sat at 3 but
                    // appears at 5 in the reloaded list, so the new list's cursor becomes 5. An
                    // index the new list rejects leaves its cursor unchanged.
                    int svcIndex = svcList.getCurrentIndex();
                    if (svcIndex == -1 || !AudioItem.sameTrack(svcList.getItem(svcIndex), this.audioService.getCurrentItem())) {
                        final AudioItem svcItem = this.audioService.getCurrentItem();
                        if (svcItem != null) {
                            svcIndex = newPlaylist.indexOf(svcItem);
                            if (svcIndex == -1) {
                                svcIndex = newPlaylist.indexOf(svcItem.uri);
                            }
                        }
                        else {
                            svcIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(svcIndex)) {
                        newPlaylist.setCurrentIndex(svcIndex);
                    }
                }
                // The new list takes on the service's player state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached when the service had no list or held the same playlist; the service then
            // switches to the new instance with a fresh retry count.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * False without a bound cache service or with an empty path; otherwise the path is resolved to
     * a file through the cache service.
     */
    private boolean cachedFileExists(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * On connect, the cache service is taken from the binder's reference, its state files are
     * saved and loaded, and a CacheSyncTask starts against this activity; onStop cancels that
     * task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            Audio609159.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Audio609159.this.cacheBound = true;
            Audio609159.this.audioCacheService.save("audio_cache.dat");
            Audio609159.this.audioCacheService.load("Audio609159_cache.dat");
            Audio609159.this.metadataTask = new CacheSyncTask();
            Audio609159.this.metadataTask.audio = Audio609159.this;
            Audio609159.this.metadataTask.execute();
        }

        public void onServiceDisconnected(final ComponentName name) {
            Audio609159.this.cacheBound = false;
            Audio609159.this.pendingSession = null;
            Audio609159.this.audioCacheService = null;
        }
    };
	private boolean cacheBound;
	/**
	 * On connect, refreshes the controls and restarts the blink when this list is paused. A
	 * service with an empty or missing list gets this playlist; one holding the same playlist
	 * lends its instance instead, so both share one cursor and state. Autoplay then runs once, and
	 * the indicators show the saved modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            Audio609159.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Audio609159.this.serviceBound = true;
            Audio609159.this.updateControls();
            if (Audio609159.this.audioService != null && Audio609159.this.isPlayingThisPlaylist()) {
                if (Audio609159.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio609159.this.blinkTimer != null) {
                        Audio609159.this.blinkTimer.start();
                    }
                }
            }

            if (Audio609159.this.playlist != null && Audio609159.this.audioService != null) {
                final Playlist svcPlaylist = Audio609159.this.audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    Audio609159.this.audioService.setPlaylist(Audio609159.this.playlist);
                    Audio609159.this.audioService.retryCount = 0;
                    Audio609159.this.audioService.setAutoPlay(false);
                }
                else if (Audio609159.this.playlist.isSamePlaylist(svcPlaylist)) {
                    Audio609159.this.playlist = svcPlaylist;
                    Audio609159.this.audioService.retryCount = 0;
                    Audio609159.this.audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)Audio609159.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // As in refreshList, autoplay only runs when the service is stopped, or paused on
                // another list. A requested track index takes precedence over the track-0
                // autoplay.
                final boolean canAutoPlay = Audio609159.this.audioService.isStopped() || (Audio609159.this.audioService.isPaused() && !Audio609159.this.playlist.isSamePlaylist(Audio609159.this.audioService.getPlaylist()));
                if (Audio609159.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio609159.this.playTrack(Audio609159.this.autoPlayTrack);
                    }
                    Audio609159.this.autoPlayTrack = -1;
                    Audio609159.this.autoPlayPending = false;
                }
                else if (Audio609159.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Audio609159.this.playTrack(0);
                    }
                    Audio609159.this.autoPlayPending = false;
                }
            }
            Audio609159.this.updateShuffleIndicator(Audio609159.this.getSavedShuffleMode());
            Audio609159.this.updateRepeatIndicator(Audio609159.this.getSavedRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        public void onServiceDisconnected(final ComponentName name) {
            Audio609159.this.serviceBound = false;
        }
    };
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Menu type code 1 to 3 and track index of a set-as-sound action waiting for a permission;
	 * both are -1 when none is pending, and onActivityResult resumes only when both are set.
	 */
	private int pendingPermissionType;
	private int pendingPermissionExtra;
	private Toast toast;
	/**
	 * Inactive colour for mode indicators that are off, derived from defaultTextColor by
	 * applyToolbarColors.
	 */
	private int tintColor;
	private int defaultTextColor;
	/**
	 * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
	 * bindRequested is true from a bindService call until onStop. onStart checks both before
	 * binding, and onStop unbinds if either is set.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * All set true in the constructor; each gates one context-menu entry or the share menu action.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	/**
	 * The item whose info is being fetched and its task; showTrackInfo, the progress dialog's
	 * cancel listener, an asset open failure and onDestroy clear them.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	/**
	 * The cache reconciliation task, cancelled and dropped in onStop.
	 */
	private CacheSyncTask metadataTask;
	/**
	 * Uri that isNewHtml refuses to query, saved in the bundle as LastBad7Html; volatile makes a
	 * write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
    /**
     * Visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible;
    // Toggles the current-time view while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (Audio609159.this.currentTimeView != null) {
                if (Audio609159.this.blinkVisible) {
                    Audio609159.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio609159.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio609159.this.blinkVisible = !Audio609159.this.blinkVisible;
            }
        }
    });
    /**
     * Created in the constructor on the thread that builds the activity, so runnables posted from
     * task callbacks run back on that thread.
     */
    private final Handler mainHandler;
    private int lastRotation;
    /**
     * Moves the seek bar and time every 1000 ms while the service plays, re-posting itself; it
     * stops when playback stops or once onStop has nulled seekBar.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (Audio609159.this.audioService != null) {
                if (Audio609159.this.seekBar != null) {
                    final int pos = Audio609159.this.audioService.getPosition();
                    if (pos != -1) {
                        Audio609159.this.seekBar.setProgress(pos);
                        String currentText = TimeFormat.format(pos);
                        Audio609159.this.setCurrentTime(currentText);
                    }
                    else {
                        Audio609159.this.seekBar.setProgress(pos);
                        Audio609159.this.setCurrentTime("0:00");
                    }
                    if (Audio609159.this.audioService.isPlaying()) {
                        Audio609159.this.seekBar.postDelayed(Audio609159.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background reconciliation of cache records with the playlist, the files on disk and the
     * playing track, started by cacheConnection. For each track with a cache record, a saved flag
     * is cleared when caching is off or the file is gone, and a DOWNLOADED record becomes saved if
     * its file exists with caching on, or NONE otherwise. The result reports whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and
         * services from its worker thread.
         */
        Audio609159 audio;

        protected final Object doInBackground(final Object[] uris) {
            final Playlist list = this.audio.playlist;
            boolean update = false;
            if (list != null && this.audio.audioCacheService != null) {
                final boolean keepCache = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.audio.audioService != null) {
                    final boolean playingThis = list.isSamePlaylist(this.audio.audioService.getPlaylist());
                    // When the service plays another list, each track is compared with
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem current = playingThis ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = list.size();
                    update = false;
                    // isCancelled is checked on every iteration, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item2 = list.getItem(i);
                        if (item2 != null) {
                            final String url2 = item2.uri;
                            final boolean isCurrent = item2.matches(current);
                            if (this.audio.audioCacheService.hasItem(url2)) {
                                final CacheItem ci2 = this.audio.audioCacheService.getItem(url2);
                                if (ci2.saved) {
                                    if (!(keepCache && this.audio.cachedFileExists(ci2.fileName))) {
                                        this.audio.audioCacheService.setItemFlag(url2, false);
                                        update = true;
                                    }
                                }
                                else if (ci2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && this.audio.cachedFileExists(ci2.fileName)) {
                                        this.audio.audioCacheService.setItemFlag(url2, true);
                                    }
                                    else {
                                        this.audio.audioCacheService.setItemStatus(url2, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                final CacheItem.CacheState state = ci2.state;
                                // With auto-download on, queued cacheable, non-live tracks are
                                // queued again; a record left PLAYING or STREAMING for a track
                                // that is not the one now playing becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item2.isCacheable() && !item2.type.isLiveStream()) {
                                        this.audio.audioCacheService.queueDownload(item2.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.audio.audioCacheService.setItemStatus(url2, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            // The playing track is then marked STREAMING or PLAYING, or PAUSED
                            // when paused, whether or not it had a cache record.
                            if (playingThis && isCurrent) {
                                if (this.audio.audioService.isPlaying()) {
                                    if (this.audio.audioService.isStreaming()) {
                                        this.audio.audioCacheService.setItemStatus(url2, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.audio.audioCacheService.setItemStatus(url2, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                }
                                else if (this.audio.audioService.isPaused()) {
                                    this.audio.audioCacheService.setItemStatus(url2, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the file checks run; no playback states
                    // change.
                    final int size = list.size();
                    update = false;
                    for (int n = 0; n < size && !this.isCancelled(); ++n) {
                        final AudioItem item = list.getItem(n);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.audio.audioCacheService.hasItem(url)) {
                                final CacheItem ci = this.audio.audioCacheService.getItem(url);
                                if (ci.saved) {
                                    if (keepCache && this.audio.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    this.audio.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && this.audio.cachedFileExists(ci.fileName)) {
                                        this.audio.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(update);
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task or one with no changes leaves the list alone.
         */
        protected final void onPostExecute(final Object res) {
            final Boolean update = (Boolean)res;
            if (!this.isCancelled() && update && this.audio.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores everything unless the service plays this screen's list. STATE_CHANGED updates
     * buttons, title, seek bar and blink for the new state and redraws the list; POSITION_CHANGED
     * moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio609159.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED".equals(action)) {
                final String ps = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.STATE");
                intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button, a steady time and a zeroed bar.
                switch (AudioService.PlaybackState.valueOf(ps)) {
                    case Preparing: {
                        if (Audio609159.this.audioService != null) {
                            Audio609159.this.setTrackTitle(Audio609159.this.audioService.getNowPlayingText());
                        }
                        Audio609159.this.updatePlayPauseButtons(true);
                        Audio609159.this.showCurrentTimeView();
                        if (Audio609159.this.seekBar != null) {
                            Audio609159.this.seekBar.setProgress(0);
                        }
                        Audio609159.this.setCurrentTime("0:00");
                        break;
                    }
                    // The seek bar may have been nulled in onStop, so it is looked up again before
                    // zeroing. A real title is blanked, while no_track is kept.
                    case Stopped: {
                        if (Audio609159.this.seekBar == null) {
                            Audio609159.this.seekBar = (SeekBar)Audio609159.this.findViewById(R.id.seekbar);
                        }
                        if (Audio609159.this.seekBar != null) {
                            Audio609159.this.seekBar.setProgress(0);
                        }
                        Audio609159.this.setCurrentTime("0:00");
                        Audio609159.this.updatePlayPauseButtons(false);
                        Audio609159.this.showCurrentTimeView();
                        if (Audio609159.this.statusText != null && !Audio609159.this.statusText.equals(Audio609159.this.getString(R.string.no_track))) {
                            Audio609159.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio609159.this.updateControls();
                        Audio609159.this.updatePlayPauseButtons(true);
                        Audio609159.this.showCurrentTimeView();
                        break;
                    }
                    // Paused shows play and starts blinking the current time; a later Playing or
                    // Preparing stops the blink through showCurrentTimeView.
                    case Paused: {
                        Audio609159.this.updatePlayPauseButtons(false);
                        if (Audio609159.this.blinkTimer != null) {
                            Audio609159.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio609159.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                if ("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio609159.this.seekBar != null) {
                        final int p = intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.SEEK_POSITION", 0);
                        Audio609159.this.seekBar.setProgress(p);
                        final String durText = TimeFormat.format(p);
                        Audio609159.this.setCurrentTime(durText);
                    }
                    return;
                }
                // While the service is stopped and the title shows real text, a new non-empty text
                // blanks the title instead; an empty or missing text shows no_track.
                if ("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Audio609159.this.audioService != null && Audio609159.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio609159.this.statusText != null && !Audio609159.this.statusText.equals(Audio609159.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = Audio609159.this.getString(R.string.no_track);
                    }
                    Audio609159.this.setTrackTitle(text);
                    return;
                }
                if ("com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                if ("com.mivorio.dev914781.app1048481.broadcast.ERROR".equals(action)) {
                    final String err = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.ERROR_MESSAGE");
                    if (err != null) {
                        Audio609159.this.setTrackTitle(err);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED install the manager's current
     * playlist with the saved modes, reconcile it with the service and show it; NOT_LOADED falls
     * back to expanding from resources; an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new list
                // afterwards only if it exists and holds no list or the same playlist this screen
                // had. Example: the service plays another screen's list, so save is false and it
                // keeps that list.
                boolean save = true;
                if (Audio609159.this.audioService == null || (Audio609159.this.audioService.getPlaylist() != null && !Audio609159.this.audioService.getPlaylist().isSamePlaylist(Audio609159.this.playlist))) {
                    save = false;
                }
                final Playlist.RepeatMode repeatMode = Audio609159.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio609159.this.getSavedShuffleMode();
                final Playlist newPlaylist = Audio609159_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio609159.this.playlist = newPlaylist;
                    // The saved modes override whatever the loaded file carried, keeping the menu
                    // and indicators in step with the list.
                    Audio609159.this.playlist.repeatMode = repeatMode;
                    Audio609159.this.playlist.shuffleMode = shuffleMode;
                    Audio609159.this.syncServicePlaylist(Audio609159.this.playlist);
                    Audio609159.this.refreshList();
                    Audio609159.this.updateShuffleIndicator(Audio609159.this.getSavedShuffleMode());
                    Audio609159.this.updateRepeatIndicator(Audio609159.this.getSavedRepeatMode());
                    // The loaded list is written back through the manager's SAVE action.
                    Audio609159.this.savePlaylist();
                    if (save) {
                        Audio609159.this.audioService.setPlaylist(Audio609159.this.playlist);
                        Audio609159.this.audioService.retryCount = 0;
                    }
                    Audio609159.this.updateControls();
                    if (Audio609159.this.audioService != null && Audio609159.this.isPlayingThisPlaylist()) {
                        if (Audio609159.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Audio609159.this.blinkTimer != null) {
                                Audio609159.this.blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio609159.this.expandPlaylist();
            }
            else if ("com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without a separate save, since expandPlaylist
                // already asked the manager to save after expanding; the spinner is hidden even
                // when no playlist came back.
                boolean save = true;
                if (Audio609159.this.audioService == null || (Audio609159.this.audioService.getPlaylist() != null && !Audio609159.this.audioService.getPlaylist().isSamePlaylist(Audio609159.this.playlist))) {
                    save = false;
                }
                final Playlist.RepeatMode repeatMode = Audio609159.this.getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio609159.this.getSavedShuffleMode();
                final Playlist newPlaylist = Audio609159_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio609159.this.playlist = newPlaylist;
                    Audio609159.this.playlist.repeatMode = repeatMode;
                    Audio609159.this.playlist.shuffleMode = shuffleMode;
                    Audio609159.this.syncServicePlaylist(Audio609159.this.playlist);
                    Audio609159.this.refreshList();
                    Audio609159.this.updateShuffleIndicator(Audio609159.this.getSavedShuffleMode());
                    Audio609159.this.updateRepeatIndicator(Audio609159.this.getSavedRepeatMode());
                    if (save) {
                        Audio609159.this.audioService.setPlaylist(Audio609159.this.playlist);
                        Audio609159.this.audioService.retryCount = 0;
                    }
                }
                Audio609159.this.hideRefreshItem();
            }
            else if ("com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.mivorio.dev914781.app1048481.Audio609159.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; of the error statuses, only ERROR_EXPANDING changes
                // anything here.
                final String status = intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                final PlaylistStatus ps = PlaylistStatus.valueOf(status);
                switch (ps) {
                    case ERROR_EXPANDING: {
                        Audio609159.this.hideRefreshItem();
                        break;
                    }
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default: {
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
