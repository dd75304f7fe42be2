/*
 * Shows one fixed audio playlist as a scrolling list, with play, pause, previous, next, shuffle
 * and repeat controls, and drives a bound AudioService for playback and an AudioCacheService for
 * downloads. The playlist comes from one of two places: it is built straight from resource arrays,
 * or it is loaded or expanded by the playlist manager service, which reports back through local
 * broadcasts handled by PlaylistManagerReceiver. Player changes arrive through
 * AudioServiceReceiver and update the seek bar, the time labels, the title and the play/pause
 * buttons. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so any code that touches audioService or cacheService must allow for null.
 * Shuffle and repeat modes are kept in a named SharedPreferences file and applied to the screen's
 * playlist, the service's playlist and the indicators together. Context menu entries carry the
 * list position as the item id and the action as the group id.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio609158 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * Builds the fixed string "audio_event" by lower-casing "Audio" and adding the suffix; it
     * takes no input, so every call returns the same value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * One helper instance shared by all instances of this screen; in this class it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Last toolbar swatch colour passed to onToolbarSwatchReady; it is stored only when the swatch
     * is not -1, and is then painted as the music controls' background.
     */
    private int toolbarColor;
	
	/**
	 * Last text given to setTrackTitle. Several paths compare it with the no_track string to
	 * decide whether a new title may replace the current one, and it is saved as "StatusText" so
	 * the title survives re-creation.
	 */
	private String statusText;
	
	/**
	 * These three receivers are non-null only between onStart, which creates and registers them,
	 * and onStop, which unregisters them and sets them back to null.
	 */
	private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection when the cache service binds and cleared on disconnect; while it is
     * null, download and delete actions fall back to sending intents to the service.
     */
    private AudioCacheService cacheService;
    /** True if current cache service is bound; false otherwise. */
    private boolean cacheBound;
    /** The {@link LocalBroadcastManager} used to send and receive
     * intents. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Handles broadcasts from the player: state changes, seek position, now-playing text and
     * errors. It ignores everything while the service plays some other playlist, so playback
     * started from another screen does not move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is also false before the player binds, because audioService
            // is still null. Broadcasts that arrive earlier are dropped, and bindControls reads
            // the current state from the service once the connection is made.
            if (!isPlayingCurrentPlaylist()) {
                // Ignore player messages
                return;
            }
            
            if ("com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED".equals(action)) {
                // State of the service has changed. Find out what it is.
                String state = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.STATE");
                intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be the exact name of a PlaybackState constant; a
                // missing extra or an unknown name throws here, before any UI update.
                AudioService.PlaybackState aState = AudioService.PlaybackState.valueOf(state);
                switch (aState) {
                // Preparing: the title comes from the service, updatePlayPauseButtons(true) hides
                // play and shows pause, and the seek bar and current time go back to zero until
                // position broadcasts arrive.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // progressBar is set to null in onStop, so a Stopped broadcast after a restart
                    // finds the seek bar again before it resets it.
                    if (progressBar == null) {
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked only when it shows real text; if it already shows the
                    // no_track message, that message stays. For example, a stopped track titled
                    // "Song A" becomes "", but "No track" is left as it is.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing: {
                    // Playing: bindControls reads the duration and position again and starts
                    // progressUpdater, which polls once per second while the service reports
                    // playing.
                    bindControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break; }
                case Paused:
                    // Paused: shows the play button and starts the blinker, which toggles the
                    // current-time label until stopBlinking runs on the next Preparing, Stopped or
                    // Playing.
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }

                // Redraws every row after any state change, so the list matches the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                if (progressBar != null) {
                    // The position uses the same units as getDuration, which bindControls set as
                    // the seek bar maximum, so it can be passed to setProgress and TimeFormat
                    // without scaling.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
            }
            else if ("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.NOW_PLAYING_TEXT");
                // An empty or null title becomes the no_track message. A real title is replaced by
                // "" while the player is stopped and the screen shows real text, which keeps a
                // stopped screen blank instead of showing a stale name.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) && 
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev914781.app1048481.broadcast.ERROR".equals(action)) {
                // A player error message replaces the track title; if the extra is null, the title
                // is left unchanged.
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
    
    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED replace this screen's
     * playlist with the manager's current playlist; NOT_LOADED starts an expansion from the
     * resource arrays; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean play = false;
            
            if ("com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // play is worked out before playlist is replaced, so it compares the service's
                // playlist with the old one. It stays false while audioService is null, which
                // keeps the later audioService.setPlaylist call from running without a service.
                if (audioService != null) {
                    play = (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSamePlaylist(playlist));
                }
                // The stored shuffle and repeat modes are read first and then written onto the
                // loaded playlist, so the user's saved choice overrides whatever modes the file
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through its static current-playlist slot, not
                // through the broadcast intent, so the receiver reads it from there.
                final Playlist loadedPlaylist = Audio609158_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already refers to the loaded instance at this point, so
                    // applyLoadedPlaylist compares the service's copy with the new object.
                    applyLoadedPlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load, the playlist is handed back to the manager and written to the
                    // JSON file again. The EXPANDED branch skips this step because expandPlaylist
                    // asks the manager to save after expanding.
                    savePlaylist();

                    if (play) {
                        // Makes the service play from the new instance and resets its retry
                        // counter, but only when the service was empty or already held this same
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    bindControls();
                    // Starts the blinker if the service is paused on this playlist, which matches
                    // what a Paused broadcast would do.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the playlist is rebuilt from the resource arrays; the
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    play = (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio609158_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                
                // Stops the spinner whether or not the manager returned a playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING has any
                // effect here, and it stops the refresh spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends  BroadcastReceiver {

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
     * These view references are looked up lazily by the setters. onStop clears progressBar and
     * trackTitleView so they are looked up again afterwards.
     */
    private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
    /**
     * Root view of the track info dialog, kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
	/* package */int trackInfoScrollY;
	/* package */String trackInfoTitle;
	/* package */String trackInfoAlbum;
	/* package */String trackInfoArtist;
	/* package */String trackInfoYear;
	/* package */String trackInfoShoutcast;
	/* package */String trackInfoDescription;
    
    /**
     * Item whose metadata is being fetched. It is saved as "GettingTrackInfo", and a restored
     * non-null value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
	
    /**
     * Running metadata fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null when its result arrives.
     */
    MetadataTask metadataTask;
	/**
	 * -1 means not set yet; onCreate fills it from AppNames.getAppNameResId, and the share paths
	 * pass it to AppNames.getAppName.
	 */
	int accentColor = -1;
	/**
	 * URI for which hasNewHtml returns false. It is volatile so every thread sees its latest
	 * value, and it is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist comes from the manager rather than straight from the resource arrays;
     * it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
	private boolean retainedInstance;
    /**
     * Pending request to show the refresh spinner once the refresh menu item exists; it is saved
     * in the instance state so a spinner survives re-creation.
     */
    private boolean refreshSpinning;
	/**
	 * Whether the refresh menu item is kept; set when the playlist is expandable.
	 */
	private boolean needsRefresh;
	/**
	 * True only on a fresh launch that did not come from a notification; it makes track 0 play
	 * once, either in updateList or in onServiceConnected, whichever has both a playlist and a
	 * service first.
	 */
	private boolean initialLoad;
    /* package */boolean showingTrackInfo;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding queueTask;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both are -1 when no ringtone request is pending. The first holds the permission kind
     * (RINGTONE_, NOTIFICATION_ or ALARM_PERMISSION) and the second holds the list position, as
     * set by the two request methods.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
	
	/**
	 * Brings the seek bar, time labels, title and play/pause buttons in line with the service. It
	 * shows a disabled, zeroed state unless the service is bound and playing this screen's
	 * playlist.
	 */
	private void bindControls() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            // Covers both an unbound service and a service busy with another playlist: zeroed
            // times, the no_track title and the play button.
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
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
            else {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Setting the maximum to the duration lets positions from the service and from
                    // broadcasts go straight into setProgress.
                    progressBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only if there is none yet or it
                    // shows no_track, so other text set by broadcasts, such as an error message,
                    // stays.
                    if (trackTitleView == null || statusText == null || 
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    // -1 means the service has no position; the bar and label then show zero.
                    if (seekPos != -1) {
                        progressBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    }
                    else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling; progressUpdater reschedules itself only
                        // while isPlaying stays true.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }
                // The listener is set again on each call. Only changes made by the user seek, and
                // only while this playlist is the one playing; the label follows the thumb in
                // either case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            // User set playback position
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                // Leaves the buttons matching the service's real playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    /**
     * Sets the active tint from the colour given, or from the toolbar theme's primary text colour
     * when the colour is -1, and derives the inactive tint from the active one. For example,
     * onCreate passes -1, and onToolbarSwatchReady later passes the swatch's text colour.
     */
    private void applyToolbarTheme(int color) {
        int newColor = color;
        // If the colour is -1 and there is no toolbar theme, activeTint keeps its earlier value,
        // 0xDFFFFFFF at first.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeTint = newColor;
            }
        }
        else {
            activeTint = newColor;
        }

        // Shuffle and repeat use inactiveTint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeTint when their mode is on.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    activeTint);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }
        
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }
        
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }
    
    /**
     * Maps a RingtoneManager type to its label. Any other value throws, so callers pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone); break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound); break;
        case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound); break;
        default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }
    
    /**
     * Shows the current playlist in the list, creating the adapter the first time and swapping its
     * playlist afterwards. It then restores the scroll position saved by savePlaylistState and may
     * start playback.
     */
    void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(Audio609158.this,
                        Audio609158.this,
                        Audio609158.this,
                        playlist,
                        R.layout.audio_list_row_audio609158);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs!=null) {
                // "listIndex" lives in this activity's own preferences, unlike the modes, which
                // use the named file returned by getPrefs.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            
            if ((playlist != null) && (audioService != null)) {
                // autoPlayTrack comes from the launching intent. The track plays if the service is
                // stopped, or is paused on another playlist, and the request is used up (set to
                // -1) either way.
                if (autoPlayTrack >= 0) {
                    boolean playAuto = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playAuto)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (initialLoad) {
                    // Same rule for track 0 on a first launch: a paused service on this same
                    // playlist is left paused.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                }
                // initialLoad is cleared only once both a playlist and a service exist; until then
                // onServiceConnected can still start track 0.
                initialLoad = false;
            }
        }
    }
	
    /**
     * Asks the manager to load the playlist from its JSON file. maxAge is in milliseconds;
     * onCreate passes 0 while a track info dialog is being restored and one day otherwise, and
     * onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent openIntent = new Intent("com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.action.LOAD",
                null, this, Audio609158_PlaylistManager.class);
        openIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609158_playlist.json");
        openIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(openIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.action.SAVE",
                null, this, Audio609158_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609158_playlist.json");
        // The playlist must be placed in the manager's static slot before the save intent starts,
        // since the intent does not carry the playlist.
        Audio609158_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
      
    /**
     * Seeds the manager with a playlist built from the expander, which carries the key, load mode,
     * current modes and owner class, then sends the resource array ids to expand. The manager
     * saves after expanding, and the spinner shows until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio609158_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio609158/playlist_1048481_914781_609158";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio609158_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609158_track_files);
        expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609158_track_titles);
        expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609158_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609158_track_types);
        expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609158_playlist.json");
        expandIntent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        
        updateRefreshMenu();
    }

    /**
     * Hands a newly loaded playlist to the audio service, moving the
     * current track over when the service plays the same playlist.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        // With no service, or no playlist, nothing changes; the service picks the playlist up when
        // it connects.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist curPlaylist = audioService.getPlaylist();
            // A service with no playlist just receives the loaded one; there is no current track
            // to move.
            if (curPlaylist != null) {
                Playlist.checkState();
                // When called from the receiver, playlist is already the loaded instance, so this
                // test is true when the service already holds that exact object and no track needs
                // to be moved.
                if (!curPlaylist.isSameInstance(playlist)) {
                    if (!curPlaylist.isSamePlaylist(loadedPlaylist)) {
                        // The service is busy with a different playlist; it keeps it, and
                        // setPlaylist is not called.
                        return;
                    }
                    // The current song should move to the new playlist
                    int trackIndex = curPlaylist.getCurrentIndex();
                    // If the service's index no longer points at the item it is playing, the item
                    // is searched for in the new list, first as an item and then by URI. For
                    // example, the service's index is 3 but the item now sits at 5, so indexOf
                    // returns 5.
                    if ((trackIndex == -1) ||
                            !AudioItem.sameTrack(curPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = loadedPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the loaded playlist's current
                    // index as it was.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the player's state onto the new playlist, so savePlaylistState stores the
                // real state.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }
    
    /**
     * The gate used throughout for whether player events and controls apply to this screen: the
     * service is bound and its playlist is the same as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Reads the repeat mode from the named preferences, with OFF as the default. An unknown stored
	 * name throws in valueOf. The fallback chain (playlist, then service, then OFF) runs only when
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(SHARED_PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHARED_PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found yet, so later comparisons and
        // the saved state still see the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the given row the current track and starts it. The service gets the playlist, a zero
     * retry count and autoPlay off, then a play intent with the index. If the service is not bound
     * yet, it is bound here, and onServiceConnected then calls bindControls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        // recyclerView is set in onCreate and is dereferenced without a check. An index the
        // adapter cannot resolve gives a null item, and then nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index): null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;  // It gets recreated
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                bindControls();
            }
        }
    }
    
    /**
     * true means "playing": play is hidden and pause shown, but only for this screen's playlist.
     * Any other case shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean playVisible) {
        boolean playIsVisible = (playVisible && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playIsVisible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playIsVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Stops the blinker and makes the time label visible again, since a tick may have left it
     * invisible. It does nothing until currentTimeView has been looked up.
     */
    void stopBlinking() {
    	if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
    	}
    }

    /**
     * Replaces the refresh item's view with the refresh_progress layout, which shows a spinner in
     * its place.
     */
    void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		// Start the animation later if the menu item isn't there yet
		refreshSpinning = refreshMenuItem == null; 
    }

    /**
     * Restores the refresh item's normal icon and drops any pending spinner request.
     */
    private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshSpinning = false;
    }

    /**
     * Stores the first fully visible row (0 when none is) under "listIndex", together with the
     * playlist's player state name and current index. It writes nothing when the layout manager
     * does not exist.
     */
    private void savePlaylistState() {
        if(layoutManager!=null) {
	        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if(index == -1) {
	            index = 0;
	        }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor!=null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Fills the track info fields from a stream item and its Shoutcast data, then opens the
     * dialog. The work is posted to handler, which runs it on the thread that created this
     * activity, whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem pendingItem2, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_METADATA_PROGRESS);
                    
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                        	// The title is the item title, a blank line, then the stream's song
                        	// title. For example, "Radio X", separator, separator, "Artist -
                        	// Song".
                        	trackInfoTitle = pendingItem2.title + separator + separator + trackInfo.getSongTitle();
                        }
                        else {
                        	trackInfoTitle = pendingItem2.title;
                        }
                        
                        // status 0 reads as offline; any other value reads as online. The
                        // listener, peak, max and bitrate lines follow, each on its own line.
                        String status = (trackInfo.status != 0) ? 
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        
                        trackInfoShoutcast = 
						status + separator +
						getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
						getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
						getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
						getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                    	trackInfoTitle = pendingItem2.title;
                    	trackInfoShoutcast = "";
                    }
                    
                    // Stream info has no artist, album or year, so those fields are cleared and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem2.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    
                    hasNewHtml(pendingItem2.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml; while lastBadHtml is null, every
     * non-null url passes.
     */
    private boolean hasNewHtml(String url) {
    	return (url != null) && !url.equals(lastBadHtml);
    }
    
    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds the URI for remote
     * items, or uses the URI alone when there is no title, and wraps the result in the
     * listening_to string. For example, title "A", artist "", album "B" and year "1999" give "A
     * (B, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String content = "";
        if (item != null) {
            String line1 = item.title;
            if ((line1 != null) && (line1.length() > 0)) {
                String line2 = item.artist;
                String line3 = item.album;
                String line4 = item.year;
                boolean useLine2 = (line2 != null) && (line2.length() > 0);
                boolean useLine3 = (line3 != null) && (line3.length() > 0);
                boolean useLine4 = (line4 != null) && (line4.length() > 0);
                if (useLine2 || useLine3 || useLine4) {
                    // Got one or more pieces to attach
                    content = line1 + " (";
                    if (useLine2) {
                        content += line2;
                        if (useLine3) {
                            content += ", " + line3;
                        }
                        if (useLine4) {
                            content += ", " + line4;
                        }
                    }
                    else {
                        if (useLine3) {
                            content += line3;
                            if (useLine4) {
                                content += ", " + line4;
                            }
                        }
                        else if (useLine4) {
                            content += line4;
                        }
                    }
                    content += ")";
                }
                else {
                    content = line1;
                }
                
                if (item.isRemote()) {
                    if (content.length() > 0) {
                        content += " ";
                    }
                    content += item.uri;
                }
            }
            else {
                String line2 = item.uri;
                if ((line2 != null) && (line2.length() > 0)) {
                    content = item.uri;
                }
            }
        }
        
        String messageStr = getString(R.string.listening_to, content);
        return messageStr;
    }
    
    /**
     * Reuses one Toast so that quick presses of shuffle or repeat replace its text instead of
     * queueing several toasts; empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Checks, in this order, that external storage is mounted, that there is a playlist, that the
     * position is valid, that the item is not a live stream, and that the device has a phone for
     * the ringtone type. If all pass, it starts SetRingtoneService with the item, folder and type;
     * each failure shows its own toast and stops.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeLabel = getTypeLabel(ringtoneType);
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(Audio609158.this, toastMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeLabel = getTypeLabel(ringtoneType);
                    String toastMessage = getString(R.string.unable_to_set_live_stream, typeLabel);
                    Toast.makeText(Audio609158.this, toastMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                
                if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(Audio609158.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                
                Intent ringtoneIntent = new Intent(Audio609158.this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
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
     * OK and Cancel share one listener, which tells them apart by the which value; cancelListener
     * covers dismissing the dialog by back or by touching outside it.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }
    
    /**
     * Keeps the kind and position pending, then, after the user confirms, opens the system
     * write-settings screen for this package. The result returns to onActivityResult under
     * PERMISSION_WRITE_SETTINGS; declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionType = index;
        String messageStr = getString(R.string.write_settings_permission_request);
        showConfirmDialog(messageStr,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.mivorio.dev914781.app1048481"));
                              startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                              break;
                          case DialogInterface.BUTTON_NEGATIVE:
                              pendingPermissionRequest = -1;
                              pendingPermissionType = -1;
                              break;
                          default:
                              pendingPermissionRequest = -1;
                              pendingPermissionType = -1;
                              break;
                      }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Second step of the ringtone flow: storage write permission. If it is already granted,
     * setRingtone runs at once and the pending pair is cleared. Otherwise the permission is
     * requested, after a rationale dialog when the system asks for one, with the kind code as the
     * request code.
     */
    private void requestRingtonePermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionType = index;

        if (PackageManager.PERMISSION_GRANTED !=
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String messageStr = getString(R.string.file_save_permission_request);
                showConfirmDialog(messageStr,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      // pendingPermissionRequest still holds type here, so
                                      // onRequestPermissionsResult gets the same kind code as the
                                      // direct request below.
                                      ActivityCompat.requestPermissions(
                                              Audio609158.this,
                                              new String[] {
                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE
                                              }, pendingPermissionRequest);
                                      break;
                                  case DialogInterface.BUTTON_NEGATIVE:
                                      pendingPermissionRequest = -1;
                                      pendingPermissionType = -1;
                                      break;
                                  default:
                                      pendingPermissionRequest = -1;
                                      pendingPermissionType = -1;
                                      break;
                              }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
                return;
            }

            // The result will be received in the onRequestPermissionsResult() callback.
            ActivityCompat.requestPermissions(this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    type);
        }
        else {
            // We already have the permission
            switch (type) {
            case RINGTONE_PERMISSION:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
            case NOTIFICATION_PERMISSION:
                setRingtone(index,  RingtoneManager.TYPE_NOTIFICATION); break;
            case ALARM_PERMISSION:
                setRingtone(index, RingtoneManager.TYPE_ALARM); break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }
    
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service, the device is treated as having a phone.
        if (tm == null) {
            return true;
        }

        // PHONE_TYPE_NONE marks a device with no voice calling; such a device gets no ringtone
        // entry.
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * RINGTONE_, NOTIFICATION_ and ALARM_PERMISSION (1, 2, 3) serve both as pending kinds and as
     * permission request codes; 50 is the activity request code for the settings screen.
     */
    private final int PERMISSION_WRITE_SETTINGS = 50;
    private final int RINGTONE_PERMISSION = 1;
    private final int NOTIFICATION_PERMISSION = 2;
    private final int ALARM_PERMISSION = 3;
    
    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog; 3 is the progress dialog shown
     * while metadata loads.
     */
    private final static int DIALOG_ID_TRACK_INFO = 2;
    private final static int DIALOG_ID_METADATA_PROGRESS = 3;

    private Toast toast = null;
    /**
     * Tints used until applyToolbarTheme sets them from the toolbar theme or the swatch.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
 	
 	/**
 	 * serviceBinding is set when bindService has been called and serviceBound when the connection
 	 * has arrived. onStart binds only if both are false, and onStop unbinds if either is true and
 	 * then clears both.
 	 */
 	private boolean serviceBound = false;
 	private boolean serviceBinding = false;

	// Enable Set As Ringtone option in context menu
 	private boolean ringtoneAllowed = true;
 	
	// Enable Set As Notification Sound option in context menu
 	private boolean notificationAllowed = true;

	// Enable Set As Alarm Sound option in context menu
 	private boolean alarmAllowed = true;

	// Enable Share option in context menu
 	private boolean shareAllowed = true;
 	
 	// Enable Share option in menu
 	private boolean shareMenuVisible = true;
    
	/**
	 * Toggled by the blinker on each tick to switch the time label between visible and invisible.
	 */
	private boolean labelVisible = false;
    /**
     * Named preference file and keys for the shuffle and repeat modes, read by getShuffleMode and
     * getRepeatMode and written by the setters.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev914781.app1048481.AudioActivity";
    private static final String SHARED_PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SHARED_PREFS_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Created along with the activity, so its posts run on that thread; metadata results use it to
	 * reach the UI.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
    
    /**
     * Row index to play once after launch, taken from the "AutoPlayTrack" intent extra; -1 when
     * none.
     */
    private int autoPlayTrack = -1;  // -1 = don't autoplay
    private AudioService audioService;
    /**
     * Once connected, it updates the controls, reconciles the service's playlist with this
     * screen's, then starts any pending autoplay, before refreshing the shuffle and repeat
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            bindControls();

            // If already paused
            if ((audioService != null) &&
                isPlayingCurrentPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this screen's playlist without starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // This is the initial playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // The service already has this playlist; use its copy
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
            
                // See if this app was started by user clicking a playlist item
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialLoad = false;
                }
                else if (initialLoad) {
                    playTrackAt(0);
                    initialLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * On connect, calls save and then load on the cache service with two file names, then starts a
     * CacheSyncTask that matches the cache entries to this playlist. The task is cancelled in
     * onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.save("audio_cache.dat");
            cacheService.load("Audio609158_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio609158.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            queueTask = null;
            cacheService = null;
        }
    };
    
    /**
     * On each tick, flips the current-time label between visible and invisible; the tick rate is
     * set by BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if(currentTimeView!=null) {
                    currentTimeView.setVisibility((labelVisible) ? View.VISIBLE : View.INVISIBLE);
                    labelVisible = !labelVisible;
                }
            }
        }
    );    
    
	/**
	 * Polls the service once per second and updates the seek bar and time label. It reschedules
	 * itself only while the service is playing, so it stops on pause or stop until bindControls
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int seekPosition = audioService.getPosition(); 
					// -1 means no position; the label then reads 0:00.
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
	                    setCurrentTime(TimeFormat.format(seekPosition));
					}
					else {
						progressBar.setProgress(seekPosition);
	                    setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    // ----------------------------------------------------------------------
    // Activity override methods

	@Override
	public String[] getParentClassNamesArray() {
		// Reads the parent class names from a string array resource.
		String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNamesArray;
	}

	/**
	 * Inflates the options menu. Share is shown as an action or removed, depending on
	 * shareMenuVisible. The refresh item is kept only when needsRefresh is set, and a spinner that
	 * was requested before the item existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				updateRefreshMenu();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater to a superclass overload with false as the third argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
    
	/**
	 * Handles the options menu. Cases that leave handled false are passed on to the superclass,
	 * and this includes both shuffle entries.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        
		switch (item.getItemId()) {
        default:
            break;
            
        case R.id.goto_current_track:
            // This entry only shows a "no current track" toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            
            handled = true;
            break;

        case R.id.share:
            String message = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String track = audioService.getNowPlayingText();
                if ((track != null) &&
                    (track.length() > 0) &&
                    !track.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, track);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                }
            }
            else if ((playlist != null) && 
                     (playlist.getCurrentIndex() != -1)) {
                message = describeTrack(playlist.getCurrentItem());
            }
            
            final String messageText = (message.length() == 0) ?
                getString(R.string.listening_to, AppNames.getAppName(Audio609158.this, accentColor)) :
                message;
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            // The repeat choices count as handled only when a playlist exists; without one they go
            // to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        
        case R.id.refresh:
            // Saves the scroll position first, since the list is replaced when PLAYLIST_EXPANDED
            // arrives and updateList restores it.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
		}
        
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
    
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
	 * other than ALL_TRACKS or ONE_TRACK checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu submenu = shuffleParent.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? 
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu submenu = repeatParent.getSubMenu();
            if (submenu != null) {
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
                case ONE_TRACK: resId = R.id.repeat_mode_single; break;
                default: break;
                }
                
                MenuItem item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
	/**
	 * Item id is the list position and group id the action, as set by onCreateContextMenu;
	 * anything not handled goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
        int resourceId = item.getItemId();
        // An item id of -1 skips every action, and the item is passed to the superclass.
        if(resourceId!=-1) {
            final int position = resourceId; 
            resourceId = item.getGroupId();
            switch (resourceId) {
            case 1:  // Ringtone
                if (ringtoneAllowed) {
                    // Ringtone, notification and alarm each need the write-settings grant first;
                    // with it, they go on to the storage permission step.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION, position);
                    }
                    else {
                        requestRingtonePermission(RINGTONE_PERMISSION, position);
                    }
                }
                handled = true;
                break;

            case 2:  // Notification sound
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION, position);
                    }
                    else {
                        requestRingtonePermission(NOTIFICATION_PERMISSION, position);
                    }
                }
                handled = true;
                break;

            case 3:  // Alarm sound
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(ALARM_PERMISSION, position);
                    }
                    else {
                        requestRingtonePermission(ALARM_PERMISSION, position);
                    }
                }
                handled = true;
                break;
                
            case 4:  // Share
                // Shares the row's description; if it is empty, the message names the app instead.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String messageStr = describeTrack(item2);
                            if (messageStr.length() == 0) {
                                messageStr = getString(R.string.listening_to,
                                        AppNames.getAppName(Audio609158.this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageStr);
                        }
                        else {
                            Toast.makeText(Audio609158.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio609158.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
                
            case 6:  // Track info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // Stores the item and shows the progress dialog; onPrepareDialog for that
                        // dialog starts the actual fetch.
                        pendingItem = item2;
                        showDialog(DIALOG_ID_METADATA_PROGRESS);
                    }
                }
                handled = true;
                break;

            // Download and play: builds an AudioService play intent with the row index, playlist
            // id, manager prefix, optional title and a pending load of the playlist file. The
            // cache service fires it after downloading; without a bound cache service, a DOWNLOAD
            // intent carries it instead.
            case 11:  // Download and play audio item
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if ((item2 != null) && (item2.isCacheable() && !item2.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from IdGenerator, so two
                        // downloads do not resolve to the same PendingIntent.
                        int pendingIntentRequestId = IdGenerator.next();
                        
                        Playlist selectedPlaylist = playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev914781.app1048481.audio.action.PLAY",
                                null,
                                Audio609158.this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609158_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TITLE", title);
                        }
                        
                        // Lets the player reload the playlist once the file is downloaded
                        Intent playlistLoadIntent = Audio609158_PlaylistManager.createLoadIntent(
                                Audio609158.this, "Audio609158_playlist.json");
                        playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio609158.this, IdGenerator.next(), playlistLoadIntent, 0));
                        
                        PendingIntent pending = PendingIntent.getService(
                                this, pendingIntentRequestId, playIntent, 0);
                        if (pending != null) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, pending);
                            }
                            else {
                                // The cache service isn't bound, so start it with an intent
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
                
            // Queues the download without autoplay; live streams and items that cannot be cached
            // are skipped.
            case 12:  // Download track
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if ((item2 != null) && (item2.isCacheable() && !item2.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item2.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                handled = true;
                break;
                
            // Cancelling works only through a bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                }
                handled = true;
                break;
                
            case 14:  // Play
            case 15:  // Stream
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
                
            case 16:  // Pause playback
                // Pause and stop apply only when the chosen row is the current track of the
                // playlist the service is playing.
                if ((audioService != null) && (playlist != null)) {
                    boolean relevant = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                       playlist.isCurrentIndex(position);
                    if (relevant) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;
                
            case 17:  // Stop playback
                if ((audioService != null) && (playlist != null)) {
                    boolean relevant = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                       playlist.isCurrentIndex(position);
                    if (relevant) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;
                
            case 18:  // Rewind to start
                if ((audioService != null) && (playlist != null)) {
                	boolean updateDisplay = false;
                	// The playing track is sought to 0; either way the stored position is cleared. The
                	// list is then redrawn so the row shows its new cache state.
                	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                		audioService.retryCount = 0;
                		audioService.setAutoPlay(false);
                		audioService.seekTo(0);
                		if (cacheService != null) {
                			cacheService.setItemProgress(playlist.getItemKey(position), 0);
                    	}
                        updateDisplay = true;
                	}
                	else {
                        if (cacheService != null) {
                        	cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        	updateDisplay = true;
                        }
                	}
                	
                	if (updateDisplay) {
                    	// Refresh the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                	}
                }
                handled = true;
                break;
                
            // Deletes through the bound cache service, or through a DELETE intent when it is not
            // bound.
            case 19:  // Delete from cache
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item2.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev914781.app1048481.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                handled = true;
                break;

            default:
                break;
            }
        }
        
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

    // ----------------------------------------------------------------------
    // Audio service/content related methods
    
	@Override
	public void onItemClick(int position) {
	    // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
	    if (position < 0) {
	        return;
	    }
	    
        playTrackAt(position);
        
        getEventName();
        getActivityTitleForAnalytics();
	}

    // ----------------------------------------------------------------------
    // Context menu methods
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
	    if (playlist != null) {
	        if (playlist.isValidIndex(position)) {
	            AudioItem item = playlist.getItem(position);	            
	            if (item != null) {
	                menu.setHeaderTitle(item.title);
	                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	            }
	            else {
	                menu.setHeaderTitle(R.string.audio_context_menu_title);
	            }

	            if (ringtoneAllowed) {
                    if (hasPhone()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
	            }
                
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
	        }
	    }
	}

    // ----------------------------------------------------------------------
    // Permission methods

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The request code is the kind code from requestRingtonePermission. On a grant,
        // setRingtone uses the stored position; the pending pair is cleared afterwards in every
        // case.
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Back from the write-settings screen: if writing is now allowed, the stored request goes
        // on to the storage permission step; otherwise it is dropped.
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1)
                        && (pendingPermissionType != -1)) {
                    requestRingtonePermission(pendingPermissionRequest,
                            pendingPermissionType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    // ----------------------------------------------------------------------
    // Activity override methods
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio609158_activity_title);
        
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout rather than taking
            // the stub's id.
            musicControlsView.setInflatedId(View.NO_ID);

            View musicControls = musicControlsView.inflate();
            if (musicControls == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        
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
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler and its layout manager are created before any path that can call updateList
        // or playTrackAt.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (accentColor == -1) {
			accentColor = AppNames.getAppNameResId(this);
        }
		        
        boolean getTrackInfoForPendingItem = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was showing, or a fetch that was in progress, makes the playlist load
			// use a max age of 0 below.
			getTrackInfoForPendingItem = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				getTrackInfoForPendingItem = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) { setTrackTitle(statusText); }
			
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
		
		// Playback starts automatically only on the first launch by the user
		initialLoad = ((savedInstanceState == null) && !fromNotification);
		// If the manager is idle, an expandable playlist is loaded from its file and arrives
		// through the receiver, while a plain one is built here from the four resource arrays and
		// shown at once.
		if (!Audio609158_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio609158_track_types, R.array.Audio609158_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				
				long maxAge = (showingTrackInfo || 
						getTrackInfoForPendingItem) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
			else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio609158/playlist_1048481_914781_609158";
				expander = expander.addTracks(this, R.array.Audio609158_track_files, R.array.Audio609158_track_titles, 
						R.array.Audio609158_track_descriptions, R.array.Audio609158_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
				updateList();
			}
		}
		else {
			// The manager is already working, so its result arrives through the receiver. The
			// refresh state is worked out again only on a fresh start, and the spinner resumes if
			// an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio609158_track_types, R.array.Audio609158_track_files);
				needsRefresh = playlistExpandable;
			}
			
			if (Audio609158_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load a banner ad, if needed
        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		default: dialog = super.onCreateDialog(id); break;
		case DIALOG_ID_TRACK_INFO:
		    LayoutInflater factory = LayoutInflater.from(Audio609158.this);
		    View view = factory.inflate(R.layout.audio_track_info, null);
            // Kept so that onPrepareDialog can fill this view each time the dialog is shown.
            trackInfoView = view;
		    
		    dialog = new android.support.v7.app.AlertDialog.Builder(this)
		        .setTitle(R.string.audio_context_menu_track_info)
		        .setView(view)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    	@Override
			    	public void onClick(DialogInterface dialog, int which) {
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
		    break;
		case DIALOG_ID_METADATA_PROGRESS: // Show a progress indicator
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	@Override
            	public void onCancel(DialogInterface dialog) {
            		// Cancelling does nothing when no fetch is running; the dialog is then
            		// dismissed by the cancel itself.
            		if (metadataTask != null) {
            			metadataTask.cancel(true);
            			metadataTask = null;
            			pendingItem = null;
            			removeDialog(DIALOG_ID_METADATA_PROGRESS);
            		}
            	}
            });
            dialog = progress;
            break;
		}
		
		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Stops any running fetch so its callback does not run after the activity has gone, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        
        audioService = null;
        super.onDestroy();
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		default: break;
		case DIALOG_ID_TRACK_INFO:
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String text = (trackInfoTitle != null) &&
							       (trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
				    titleView.setText(text);
				}
				
				View trackInfoViewArtistView = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoViewArtistViewDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && 
						 (trackInfoArtist.length() > 0)) {
					if (trackInfoViewArtistView != null) {
						trackInfoViewArtistView.setVisibility(View.VISIBLE);
					}
					if (trackInfoViewArtistViewDivider != null) {
						trackInfoViewArtistViewDivider.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoViewArtistView != null) {
						trackInfoViewArtistView.setVisibility(View.GONE);
					}
					if (trackInfoViewArtistViewDivider != null) {
						trackInfoViewArtistViewDivider.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View trackInfoViewAlbumView = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoViewAlbumViewDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && 
						 (trackInfoAlbum.length() > 0)) {
					if (trackInfoViewAlbumView != null) {
						trackInfoViewAlbumView.setVisibility(View.VISIBLE);
					}
					if (trackInfoViewAlbumViewDivider != null) {
						trackInfoViewAlbumViewDivider.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoViewAlbumView != null) {
						trackInfoViewAlbumView.setVisibility(View.GONE);
					}
					if (trackInfoViewAlbumViewDivider != null) {
						trackInfoViewAlbumViewDivider.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View trackInfoViewYearView = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoViewYearViewDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && 
						 (trackInfoYear.length() > 0)) {
					if (trackInfoViewYearView != null) {
						trackInfoViewYearView.setVisibility(View.VISIBLE);
					}
					if (trackInfoViewYearViewDivider != null) {
						trackInfoViewYearViewDivider.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoViewYearView != null) {
						trackInfoViewYearView.setVisibility(View.GONE);
					}
					if (trackInfoViewYearViewDivider != null) {
						trackInfoViewYearViewDivider.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View trackInfoViewShoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoViewShoutcastViewDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && 
						 (trackInfoShoutcast.length() > 0)) {
					if (trackInfoViewShoutcastView != null) {
						trackInfoViewShoutcastView.setVisibility(View.VISIBLE);
					}
					if (trackInfoViewShoutcastViewDivider != null) {
						trackInfoViewShoutcastViewDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoViewShoutcastView != null) {
						trackInfoViewShoutcastView.setVisibility(View.GONE);
					}
					if (trackInfoViewShoutcastViewDivider != null) {
						trackInfoViewShoutcastViewDivider.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View trackInfoViewDescriptionView = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoViewDescriptionViewDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && 
						 (trackInfoDescription.length() > 0)) {
					if (trackInfoViewDescriptionView != null) {
						trackInfoViewDescriptionView.setVisibility(View.VISIBLE);
					}
					if (trackInfoViewDescriptionViewDivider != null) {
						trackInfoViewDescriptionViewDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if ((scrollView != null)) {
							// Scrolling is posted so it runs after layout, when the restored
							// offset can be applied.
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
					if (trackInfoViewDescriptionView != null) {
						trackInfoViewDescriptionView.setVisibility(View.GONE);
					}
					if (trackInfoViewDescriptionViewDivider != null) {
						trackInfoViewDescriptionViewDivider.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_ID_METADATA_PROGRESS: {
			// Chooses the fetch: a live stream uses ShoutcastInfoTask, unless hasNewHtml rules its
			// URI out; a packaged asset uses AssetMetadataTask; any other item uses
			// StreamMetadataTask.
			final AudioItem pendingItem2 = pendingItem;
			if (pendingItem2 != null) {
				if (pendingItem2.type.isLiveStream()) {
					if (hasNewHtml(pendingItem2.uri)) {
						pendingItem = pendingItem2;
						ShoutcastInfoTask.Listener shoutcastCallback = new ShoutcastInfoTask.Listener() {
							@Override
							public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
								showTrackInfo(pendingItem2, trackInfo);
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastCallback);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[] { pendingItem2.uri });
					}
					else {
						showTrackInfo(pendingItem2, TrackInfo2.empty());
					}
					break;
				}

				pendingItem = pendingItem2;
				MetadataTask.Listener callback = new MetadataTask.Listener() {
					@Override
					public void onMetadataLoaded(String title, String artist, String album, String year) {
						metadataTask = null;
						pendingItem = null;
						removeDialog(DIALOG_ID_METADATA_PROGRESS);
						// An empty or null title from the metadata falls back to the playlist
						// item's title.
						trackInfoTitle = (title != null && title.length() > 0) ? title : pendingItem2.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = pendingItem2.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_ID_TRACK_INFO);
					}
				};
				
				if (pendingItem2.isAsset()) {
		            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					metadataTask = assetTask;
		            try {
		            	String filename = pendingItem2.uri;
		            	String audioFolder = (playlist != null) ? playlist.folder : null;
		            	// Asset paths are resolved inside the playlist folder; for example, folder
		            	// "audio" and URI "a.mp3" give "audio/a.mp3".
		            	if ((audioFolder != null) && !"".equals(audioFolder)) {
		            		filename = audioFolder + "/" + filename;
		            	}
		                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
		            }
		            catch (IOException e) {
		            	e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(pendingItem2, TrackInfo2.empty());
								}
							});
						}
		            }
				}
				else {
					StreamMetadataTask streamTask = new StreamMetadataTask(callback);
					metadataTask = streamTask;
					streamTask.execute(new String[] { pendingItem2.uri });
				}
			}
			else {
				// With no pending item, the progress dialog is removed through a post, after this
				// prepare call has finished.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_ID_METADATA_PROGRESS);
						}
					});
				}
			}
			break;
		}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and player state each time the screen leaves the foreground.
		savePlaylistState();
		retainedInstance = false;
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, the playlist is fetched again according to the manager's stored status:
        // EXPANDED expands again, and SAVED reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.isAdsAllowed();
            PlaylistStatus status = Audio609158_PlaylistManager.readStatus(Audio609158.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
	
    @Override
    protected void onResume() {
		super.onResume();
    }

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause sets it back to false.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ((scrollView != null)) {
				// The scroll offset is taken from the live dialog view, so the restored dialog
				// reopens at the same place.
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
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev914781.app1048481.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver!=null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609158.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        bindControls();        
    }

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio609158_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		unbindService(cacheConnection);
		    
	    if (serviceBound || serviceBinding) {
	        unbindService(playerConnection);
	        serviceBound = false;
	        serviceBinding = false;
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
        
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
	    // Do not handle the color of the window background in the Activity
	    return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609158_activity_title);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        return  activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    	// A swatch of -1 leaves the background as it is, but the text colour is still applied to
    	// the tints.
    	if (swatchColor != -1) {
	        toolbarColor = swatchColor;
	        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	        if (musicControls != null) {
	            musicControls.setBackgroundColor(toolbarColor);
	        }
    	}
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Handles the control buttons. Play starts the playlist's current index, or 0 with no
     * playlist. Previous and next go through the service when it plays this playlist; otherwise
     * they only move the playlist's own index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent miniIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    miniIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    miniIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                    startService(miniIntent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
                
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
                
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio609158.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio609158.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break; }
            
            case R.id.indicator_shuffle: { 
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break; }
            
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each
                // step.
                switch (repeatMode) {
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
                default:
                    break;
                }
                break; }
            }
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, shuffling each one when the
     * mode is SHUFFLE, then updates the indicator, stores the mode and shows the message if one
     * was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Keep the service's order if it already matches this playlist's shuffle order
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE uses the active tint on the current drawable; SEQUENTIAL and any other value show
     * the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int color;
            
            switch (shuffleMode) {
            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTint;
                image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                color = activeTint;
                image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, stores the mode by
     * name, and shows the message if one was given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString(SHARED_PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * tint; OFF and any other value use the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            
            switch (repeatMode) {
            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeTint;
                image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeTint;
                image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
                
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTint;
                image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    // ----------------------------------------------------------------------
    // Save/shared preferences
    
    /** Gets the app's SharedPreferences. */
    private SharedPreferences getPrefs() {
        // A named file, so the modes are shared beyond this activity instance, unlike the
        // activity-private preferences that hold "listIndex".
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs;
    }
    
    /** Brings the cache state of the playlist's items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>  {
        /**
         * Must be set before execute; the background work reads this activity's playlist, cache
         * service and audio service through it.
         */
        Audio609158 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            
            Playlist playlist = owner.playlist;
            if ((playlist != null) &&
                (owner.cacheService != null)) {
                
                // If caching is disabled, no file counts as present, so every saved flag is
                // cleared and every DOWNLOADED entry is reset to NONE.
                boolean isCacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoQueueNewDownloads = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // For a playlist the service is not playing, currentItem is the empty item,
                    // which is meant to match no row.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; ((i < count) && !isCancelled()); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        
                        String uri = item.uri;
                        boolean currentlyPlaying = item.matches(currentItem);
                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            // An entry marked saved whose file is gone loses its saved flag.
                            if (cacheItem.saved) {
                                boolean exists = isCacheEnabled && (owner.cacheService != null) && 
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    owner.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = isCacheEnabled && (owner.cacheService != null) && 
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (exists) {
                                    owner.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    // No longer in cache
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With automatic downloads enabled, QUEUED entries are queued again;
                            // live streams and items that cannot be cached are skipped.
                            if (autoQueueNewDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Restore queued downloads
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                      (cacheState == CacheItem.CacheState.STREAMING)) &&
                                     (!isCurrentPlaylist || !currentlyPlaying)) {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        
                        if (!isCurrentPlaylist) {
                            continue;
                        }

                        // The playing item takes the service's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused; any other state leaves it as it is and
                        // does not count as a change.
                        if (currentlyPlaying) {
                            // Mirror the player's state for the current item
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // With no service bound, only the file checks run; no play states are touched.
                    int count = playlist.size();
                    for (int i = 0; ((i < count) && !isCancelled()); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        
                        String uri = item.uri;
                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.saved) {
                                boolean exists = isCacheEnabled && (owner.cacheService != null) && 
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    owner.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = isCacheEnabled && (owner.cacheService != null) && 
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (exists) {
                                    owner.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    // No longer in cache
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread and redraws the list only when the sync changed something
            // and was not cancelled.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected void onCancelled() {
        }
    }
    
    /**
     * Sync task started by cacheConnection; onStop cancels it and sets this back to null.
     */
    private CacheSyncTask cacheSyncTask;
}
