/*
 * A playlist screen for an audio player: it shows the tracks in a list, binds to AudioService for
 * playback and to AudioCacheService for downloads, and reflects playback state in a seek bar, time
 * labels, a title line and play/pause buttons. onCreate either builds the playlist directly from
 * resource arrays or asks Audio609153_PlaylistManager to load or expand it; the result comes back
 * through PlaylistManagerReceiver. onStart binds both services and registers the local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters, so the two must stay paired.
 * Buttons and context-menu entries are turned into service intents, shuffle and repeat modes are
 * kept in shared preferences, and tracks can be set as system sounds after permission checks.
 * Track details are fetched by background tasks and shown in managed dialogs 2 and 3.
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

public class Audio609153 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One helper shared by every instance of this screen; isParentReachable uses it to test the
     * "material" parent.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Background colour from the toolbar swatch; onToolbarSwatchReady paints the music controls
     * bar with it.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, stored even when no title view exists. It is compared
     * with the no_track string to decide whether the title may be replaced, and it is saved and
     * restored across restarts.
     */
    private String statusText;
    /**
     * Taken from the binder in audioConnection and cleared only in onDestroy. Nearly every caller
     * checks it for null, because it is unset until the first connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service. cacheConnection sets it on connect and nulls it on disconnect;
     * context-menu cache actions fall back to explicit intents when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache entries with the playlist. cacheConnection starts it
     * and onStop cancels it.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Content view of track info dialog 2. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved while the dialog shows and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays. They are written by setTrackInfo or by the
     * metadata listener, saved in onSaveInstanceState and read back in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. It is non-null only while progress dialog 3 is
     * pending, and it is saved as a parcelable so onCreate can tell that a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Whichever lookup task is running: the shoutcast, asset or stream variant. Kept so that
     * cancelling dialog 3 or destroying the screen can stop it.
     */
    MetadataTask infoTask;
    /**
     * URI of the last live stream whose status lookup returned nothing; hasChangedHtml uses it to
     * skip an immediate repeat lookup. It is volatile so a write made from a task callback is
     * visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio609153_PlaylistManager (loaded from JSON or expanded)
     * rather than being built in onCreate. It decides saving in onStop and reloading in onRestart,
     * and survives restarts.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed once, by
     * playing track 0 either when the service connects or when the playlist view is refreshed.
     */
    private boolean startPlayOnLoad;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry of the options menu. Its action view is swapped for a progress layout
     * while expanding; it is null while the menu has not been created or has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed. onCreateOptionsMenu honours it,
     * and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Whether the refresh entry stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is shown until OK or cancel. It is saved across restarts and,
     * in onCreate, forces a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance, by a
     * loaded or expanded playlist, or by one built in onCreate.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset. onCreate fills it from AppNames.getAppNameResId, and it is passed to
     * AppNames.getAppName to build the fallback share text.
     */
    int defaultAccentColor = -1;
    /**
     * The system-sound request waiting for a permission; -1 in both fields means none. The type
     * uses the menu codes 1 ringtone, 2 notification and 3 alarm, which also serve as permission
     * request codes.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and for indicators in their "on" state, with inactiveColor for
     * "off". applyToolbarColors overwrites both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true once audioConnection has connected. serviceBinding is true from
     * bindService until onStop; together they keep a second bind from being made.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag enables one context-menu or action-bar feature. All start true and are only read
     * in this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Which visibility the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity. Lookup callbacks post their dialog work
     * through it so the dialogs are handled there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once by whichever of onServiceConnected or refreshPlaylistView finds both a playlist and a
     * service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects the screen to the playback service. On connect it refreshes the controls and then
     * reconciles playlists: if the service already holds this same playlist, the screen adopts the
     * service's instance so the current index and state are shared; if the service holds nothing,
     * it gets the screen's playlist. Finally any pending autoplay request is carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio609153.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio609153.this.serviceBound = true;
            Audio609153.this.refreshPlaybackUi();
            // A paused service on this playlist is shown by blinking the current time label, just
            // as a Paused broadcast would.
            if(Audio609153.this.audioService != null && Audio609153.this.isPlayingCurrentPlaylist() && Audio609153.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio609153.this.startTitleBlink();
            }

            if(Audio609153.this.playlist != null && Audio609153.this.audioService != null) {
                Playlist servicePlaylist = Audio609153.this.audioService.getPlaylist();
                // An empty service playlist counts as none, so the screen's list is handed over
                // instead of adopting an empty one.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Audio609153.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object keeps later index changes on both sides in
                        // step; the adapter is pointed at the same object so the highlighted row
                        // matches playback.
                        Audio609153.this.playlist = servicePlaylist;
                        Audio609153.this.audioService.retryCount = 0;
                        Audio609153.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio609153.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio609153.this.audioService.setPlaylist(Audio609153.this.playlist);
                    Audio609153.this.audioService.retryCount = 0;
                    Audio609153.this.audioService.setAutoPlay(false);
                }

                // An explicit autoplay track wins over starting from the top. Both requests are
                // cleared afterwards so refreshPlaylistView does not start playback a second time.
                if(Audio609153.this.autoPlayTrack >= 0) {
                    Audio609153.this.playTrackAt(Audio609153.this.autoPlayTrack);
                    Audio609153.this.autoPlayTrack = -1;
                    Audio609153.this.startPlayOnLoad = false;
                } else if(Audio609153.this.startPlayOnLoad) {
                    Audio609153.this.playTrackAt(0);
                    Audio609153.this.startPlayOnLoad = false;
                }
            }

            // Runs whether or not a playlist exists, because the modes come from preferences.
            Audio609153.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            Audio609153.this.serviceBound = false;
        }
    };

    /**
     * Connects to the cache service. After binding it calls save and then load with two different
     * file names, and then starts a CacheRefreshTask so cached-file flags and play states in the
     * list match the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio609153.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio609153.this.cacheBound = true;
            Audio609153.this.cacheService.save("audio_cache.dat");
            Audio609153.this.cacheService.load("Audio609153_cache.dat");
            // The task reads the activity field in doInBackground, so the field must be set before
            // execute.
            Audio609153.this.cacheTask = new CacheRefreshTask();
            Audio609153.this.cacheTask.activity = Audio609153.this;
            Audio609153.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // All three are cleared so cache actions fall back to explicit service intents until
            // the next bind.
            Audio609153.this.cacheBound = false;
            Audio609153.this.cacheBinding = null;
            Audio609153.this.cacheService = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Alternates between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the label's space,
            // so the neighbouring controls do not move while it blinks.
            if(Audio609153.this.currentTimeView != null) {
                if(Audio609153.this.blinkVisible) {
                    Audio609153.this.currentTimeView.setVisibility(0);
                } else {
                    Audio609153.this.currentTimeView.setVisibility(4);
                }

                Audio609153.this.blinkVisible = !Audio609153.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while playing. It reschedules itself on the seek bar only
     * while isPlaying() is true, so a pause or stop ends the loop without explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio609153.this.audioService != null && Audio609153.this.seekBar != null) {
                int pos = Audio609153.this.audioService.getPosition();
                String text = "0:00";
                // -1 means the service has no position. The label then stays at "0:00", and the
                // negative progress is clamped to the bar's minimum by ProgressBar.
                if(pos != -1) {
                    Audio609153.this.seekBar.setProgress(pos);
                    text = TimeFormat.format(pos);
                } else {
                    Audio609153.this.seekBar.setProgress(pos);
                }

                Audio609153.this.setCurrentTime(text);
                if(Audio609153.this.audioService.isPlaying()) {
                    Audio609153.this.seekBar.postDelayed(Audio609153.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * From API 23, modifying system settings needs a grant the user gives in the system settings
     * screen. Below that level the permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds share text for a playlist item. With a title, non-empty artist, album and year are
     * appended in brackets, comma-separated. For example title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)", and album "B" alone gives "Song (B)". Remote items get their
     * URI appended after a space. Without a title only the URI is used. The result is wrapped in
     * the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if(hasArtist || hasAlbum || hasYear) {
                    String desc = title + " (";
                    if(hasArtist) {
                        desc += artist;
                        if(hasAlbum) {
                            desc += ", " + album;
                        }

                        if(hasYear) {
                            desc += ", " + year;
                        }
                    } else if(hasAlbum) {
                        desc += album;
                        if(hasYear) {
                            desc += ", " + year;
                        }
                    } else {
                        desc += year;
                    }

                    text = desc + ")";
                }

                if(item.isRemote()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Always yields "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts the setAsSound type codes 1, 2 and 4 only. Callers turn menu code 3 (alarm) into 4
     * before calling, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringResId;
        switch(soundType) {
            case 1:
                stringResId = R.string.ringtone;
                break;
            case 2:
                stringResId = R.string.notification_sound;
                break;
            case 4:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(stringResId);
    }

    /**
     * PHONE_TYPE_NONE is 0, which devices without a phone radio report. When no TelephonyManager
     * is returned the device is treated as telephony-capable. The result hides the ringtone entry
     * and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Second permission step for setting a system sound; soundType is the menu code 1, 2 or 3.
     * Without storage permission it records the request, optionally explains the need, and asks
     * the system using the menu code as request code, so onRequestPermissionsResult can finish the
     * job. With permission it applies the sound at once, mapping alarm code 3 to type 4, and
     * clears the pending request.
     */
    private void requestStoragePermissionAndApply(int soundType, int position) {
        this.pendingType = soundType;
        this.pendingPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if(permissionCheck != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE. Only OK
                        // goes on to the system prompt, and any other button drops the pending
                        // request.
                        switch(which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio609153.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio609153.this.pendingType);
                                break;
                            case -2:
                                Audio609153.this.pendingType = -1;
                                Audio609153.this.pendingPosition = -1;
                                break;
                            default:
                                Audio609153.this.pendingType = -1;
                                Audio609153.this.pendingPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio609153.this.pendingType = -1;
                        Audio609153.this.pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
            // The pending fields are left set on this path because the permission callback reads
            // pendingPosition.
            return;
        }

        switch(soundType) {
            case 1:
                this.setAsSound(position, 1);
                break;
            case 2:
                this.setAsSound(position, 2);
                break;
            case 3:
                this.setAsSound(position, 4);
                break;
            default:
                break;
        }

        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * WRITE_SETTINGS cannot be granted through the runtime permission dialog, so after
     * confirmation the system's write-settings screen for this package is opened. Request code 50
     * is matched in onActivityResult, which continues with the storage step using the pending
     * fields kept here.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        this.pendingType = soundType;
        this.pendingPosition = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -1:
                        Intent request = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package part of the URI selects which app the settings screen shows;
                        // it must equal this app's package name.
                        request.setData(Uri.parse("package:com.mivorio.dev914781.app1048481"));
                        Audio609153.this.startActivityForResult(request, 50);
                        break;
                    case -2:
                        Audio609153.this.pendingType = -1;
                        Audio609153.this.pendingPosition = -1;
                        break;
                    default:
                        Audio609153.this.pendingType = -1;
                        Audio609153.this.pendingPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio609153.this.pendingType = -1;
                Audio609153.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the maximum age
     * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver; onCreate passes 0 while restoring a track info dialog
     * and one day otherwise.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.action.LOAD", null, this, Audio609153_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609153_playlist.json");
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. TrackInfo2.empty() is compared by identity as the
     * "no data" marker. With data, the title becomes the item title, a blank line and the
     * station's current song, and the status text has five lines: online/offline, current and
     * unique listeners, peak, maximum and bitrate. Artist, album and year are always cleared,
     * since a stream status does not supply them.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result) {
        String metaInfo;
        if(result != null && result != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if(result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            metaInfo = this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            metaInfo = "";
        }

        this.trackInfoShoutcast = metaInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Saves the first fully visible row (0 when none is, because -1 means no such row), plus the
     * playlist's player state name and current index, to this activity's private preferences.
     * refreshPlaylistView reads listIndex back. commit writes synchronously, which matters because
     * this also runs from onPause.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = firstVisible == -1 ? 0 : firstVisible;
            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Plays one row. The playlist index is set first so the service, given the same playlist,
     * starts at that position. The adapter lookup only confirms the row exists. titleView is
     * cleared so the next refreshPlaybackUi finds it again and replaces the title with the new
     * now-playing text. If the service is not yet bound, the connection callback performs that
     * refresh.
     */
    private void playTrackAt(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            String action = this.audioService.getPlayAction();
            Intent playIntent = new Intent(action, null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            this.titleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * True only when the service plays the playlist shown here; every broadcast-driven UI update
     * is gated on it so another screen's playback is not shown.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks the service's path for that
     * name on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null URI that differs from the last failed stream URI. onPrepareDialog
     * uses it to show empty info immediately instead of repeating a lookup that just failed.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    // Moves the playing position of the service playlist over to a freshly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service holds this exact instance, only the player state is copied. When it
        // holds a different list, the method returns without giving the new one to the service.
        // For the same list in a new object, the service's current index is kept if it still
        // points at the service's current item; otherwise that item is searched in the new list by
        // item and then by URI. For example, after a reshuffle, index 3 might become 7.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkState();
                if(!servicePlaylist.isSameInstance(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int curTrack = servicePlaylist.getCurrentIndex();
                    if(curTrack == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(curTrack), this.audioService.getCurrentItem())) {
                        AudioItem curItem = this.audioService.getCurrentItem();
                        if(curItem != null) {
                            curTrack = newPlaylist.indexOf(curItem);
                            if(curTrack == -1) {
                                curTrack = newPlaylist.indexOf(curItem.uri);
                            }
                        } else {
                            curTrack = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new playlist's own current index
                    // untouched.
                    if(newPlaylist.isValidIndex(curTrack)) {
                        newPlaylist.setCurrentIndex(curTrack);
                    }
                }

                newPlaylist.playerState = this.audioService.getState();
            }

            // Also reached when the service has no playlist, which simply hands the new one over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Swaps the refresh entry for a progress layout when the menu exists. Otherwise it sets
     * refreshing so onCreateOptionsMenu starts the spinner once the item is created.
     */
    void startRefreshIndicator() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.refreshing = false;
        } else {
            this.refreshing = true;
        }
    }

    private void stopRefreshIndicator() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.refreshing = false;
    }

    /**
     * An accent of -1 means none was supplied; the colour is then read from the toolbar theme's
     * primary text colour, and activeColor keeps its old value if that theme attribute is missing.
     * The inactive colour is derived from the active one, or equals it without a theme. Shuffle
     * and repeat indicators receive the inactive tint whatever the mode, and updateModeIndicators
     * applies the mode-specific tint. SRC_IN paints the colour through each icon's shape.
     */
    private void applyToolbarColors(int accentColor) {
        if(accentColor == -1) {
            int themeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeRef != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRef));
                this.activeColor = accentColor;
            }
        } else {
            this.activeColor = accentColor;
        }

        this.inactiveColor = this.activeColor;
        int themeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeRef != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeRef), this.activeColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(this.activeColor);
        }

        tv = (TextView)this.findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(this.activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)this.findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and no ringtone on a device without telephony. Each failure shows its own toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type (1, 2 or 4),
     * and reports back through the SetRingtoneReceiver broadcasts.
     */
    private void setAsSound(int position, int type) {
        if(!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if(this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem current = null;
            if(this.playlist.isValidIndex(position)) {
                current = this.playlist.getItem(position);
            }

            if(current == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if(current.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if(!this.hasTelephony() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent svcIntent = new Intent(this, SetRingtoneService.class);
                svcIntent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_ITEM", current);
                svcIntent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                svcIntent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(svcIntent);
            }
        }
    }

    /**
     * The private preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(0), which stores only this activity's list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev914781.app1048481.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The default name OFF makes mode non-null whenever preferences exist, so the playlist,
     * service and OFF fallbacks apply only when getPrefs returns null. The stored value must be a
     * RepeatMode constant name, as setRepeatMode writes, or valueOf throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same chain as getRepeatMode, under the key PLAYLIST_MODE and with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            // SHUFFLE only changes the tint; every other mode restores the plain shuffle icon and
            // the inactive tint.
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Turning shuffle on reorders the screen's playlist and then the service's, unless the
     * service's list already has the same order as the screen's. That way a list shared as one
     * object, or already in matching order, is shuffled only once. Turning it off does not reorder
     * anything. The mode is then shown, saved to preferences and announced when msg is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if(prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            // ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS keeps the normal icon tinted
            // active, and OFF or any other value uses the normal icon tinted inactive.
            switch(mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Updates the service, the screen's playlist, the indicator and the stored preference, and
     * shows msg when it is non-empty; the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if(prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * Re-finds the seek bar each time because onStop clears it. When the service plays this
     * playlist and has a track, it sets the range, position and times and starts the one-second
     * updater if playing. Otherwise it disables the bar, zeroes the labels, shows no_track, stops
     * blinking and redraws the list.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is only replaced when it has not been looked up since playTrackAt
                    // or onStop, has never been set, or still reads no_track. This keeps an error
                    // message or other status from being overwritten on every refresh.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String time;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }

                    this.setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 means unknown and is shown as "0:00".
                    this.setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh. Only user drags act,
                // and they seek only when the service plays this playlist; the time label follows
                // the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio609153.this.audioService != null) {
                            if(Audio609153.this.isPlayingCurrentPlaylist()) {
                                Audio609153.this.audioService.seekTo(progress);
                            }

                            Audio609153.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called when a lookup finishes. The task and pending item are cleared first so a later save
     * does not record the lookup as still running. The posted block removes progress dialog 3
     * (dismissing it and discarding the cached instance), fills the fields, resets the scroll and
     * shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio609153.this.removeDialog(3);
                    Audio609153.this.setTrackInfo(item, result);
                    Audio609153.this.trackInfoScrollY = 0;
                    Audio609153.this.showingTrackInfo = true;
                    Audio609153.this.showDialog(2);
                    Audio609153.this.hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button code; the cancel
     * listener covers back presses and outside touches, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback is running on this playlist; otherwise play is
     * shown. GONE (8) removes the hidden button from layout so exactly one occupies the slot, and
     * VISIBLE is 0.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isOurs = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isOurs) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isOurs) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * The view lookups here and in the next two setters are cached in fields, which onStop clears,
     * so they are found again after a restart.
     */
    private void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view check so the value is saved and compared even
        // while no title view exists.
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Empty or null messages are ignored. Setting new text on the one reused Toast replaces any
     * message still on screen.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        if(this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * The label is made VISIBLE after stopping so a blink does not leave it hidden. Nothing
     * happens until the label has been looked up.
     */
    void stopTitleBlink() {
        if(this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Builds an empty playlist template with the same key used in onCreate, the current modes and
     * this class as owner, and publishes it through setCurrentPlaylist before starting the
     * service, so the service finds it when it handles EXPAND. The resource arrays supply the
     * tracks, and the result is saved to the same JSON file and announced as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio609153_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio609153/playlist_1048481_914781_609153";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        // The owner is this screen's class, the same one onCreate sets; group 11 passes the
        // playlist id to the service.
        expander.ownerClassName = this.getClass().getName();
        Audio609153_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609153_track_files);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609153_track_titles);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609153_track_descriptions);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609153_track_types);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609153_playlist.json");
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshIndicator();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState. Autoplay is handled here only when a playlist and a bound
     * service both exist; otherwise the connection callback does it.
     */
    void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio609153));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                boolean sameTracks;
                if(this.autoPlayTrack >= 0) {
                    sameTracks = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                    // !sameTracks). A service paused on these same tracks is not restarted, which
                    // keeps its paused position.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !sameTracks) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    // The request is consumed even when the service was already playing, so it is
                    // never retried.
                    this.autoPlayTrack = -1;
                    this.startPlayOnLoad = false;
                } else if(this.startPlayOnLoad) {
                    sameTracks = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !sameTracks) {
                        this.playTrackAt(0);
                    }

                    this.startPlayOnLoad = false;
                }
            }
        }
    }

    /**
     * The playlist is published through the manager's static holder before the SAVE intent is
     * sent, because the service saves whatever that holder contains. The file name matches what
     * loadPlaylistFile and expandPlaylist use.
     */
    private void savePlaylist() {
        String playlistName = "Audio609153_playlist.json";
        Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.action.SAVE", null, this, Audio609153_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", playlistName);
        Audio609153_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrackAt(position);
        eventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Every entry carries the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone (only with telephony), 2 notification, 3
     * alarm and 4 share. Rows outside the playlist get no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio609153_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes back from the write-settings screen. The grant is checked again instead of
     * reading resultCode; if it was given and a request is pending, the storage step follows,
     * otherwise the request is dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(this.canWriteSettings()) {
                    if(this.pendingType != -1 && this.pendingPosition != -1) {
                        this.requestStoragePermissionAndApply(this.pendingType, this.pendingPosition);
                    }
                } else {
                    this.pendingType = -1;
                    this.pendingPosition = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Next and previous go to the service only while it plays this
     * playlist; otherwise they only move the local current index and redraw the list. Pause and
     * stop need a service reference. Play hands the service this playlist and starts from its
     * current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            switch(id) {
                case R.id.next:
                    if(this.isPlayingCurrentPlaylist()) {
                        String action = this.audioService.getNextAction();
                        Intent playIntent = new Intent(action, null, this, this.audioService.getClass());
                        this.startService(playIntent);
                    } else if(this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pause:
                    if(this.audioService != null) {
                        String action = this.audioService.getPauseAction();
                        Intent playIntent = new Intent(action, null, this, this.audioService.getClass());
                        this.startService(playIntent);
                    }
                    break;
                case R.id.play:
                    if(this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        String action = this.audioService.getPlayAction();
                        Intent playIntent = new Intent(action, null, this, this.audioService.getClass());
                        int startIndex = 0;
                        if(this.playlist != null) {
                            startIndex = this.playlist.getCurrentIndex();
                        }

                        playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", startIndex);
                        playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                        this.startService(playIntent);
                        eventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.prev:
                    if(this.isPlayingCurrentPlaylist()) {
                        String action = this.audioService.getPreviousAction();
                        Intent playIntent = new Intent(action, null, this, this.audioService.getClass());
                        this.startService(playIntent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if(this.audioService != null) {
                        String action = this.audioService.getStopAction();
                        Intent playIntent = new Intent(action, null, this, this.audioService.getClass());
                        this.startService(playIntent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE; any stored mode other than
                    // SEQUENTIAL turns it off.
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each
                    // step shows its own toast.
                    Playlist.RepeatMode mode = this.getRepeatMode();
                    switch(mode) {
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    }
            }
        }
    }

    /**
     * The item id is the row position, and -1 marks entries that did not come from a playlist row,
     * which go to the superclass. Group 6 stores the row and shows progress dialog 3, whose
     * preparation starts the lookup. Groups 1 to 3 need both the write-settings grant and storage
     * permission, handled in that order.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem selected = this.playlist.getItem(position);
                if(selected != null) {
                    selected.type.isLiveStream();
                    this.pendingTrackItem = selected;
                    this.showDialog(3);
                }
            }

            return true;
        }

        switch(groupId) {
            case 1:
                if(this.ringtoneMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestStoragePermissionAndApply(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if(this.notificationMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestStoragePermissionAndApply(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if(this.alarmMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.requestStoragePermissionAndApply(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                // A missing playlist or row shows an error toast instead of sending.
                if(this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if(selected != null) {
                            String text = this.describeItem(selected);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppNames.getAppName(this, this.defaultAccentColor)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(position);
                    // Only cacheable, non-live items can be downloaded. Two PendingIntents are
                    // built: one that reloads the saved playlist and one that plays this row. The
                    // play intent carries the load intent, the playlist id, the manager's action
                    // prefix and the title so it can run without this screen. The cache receives
                    // the play intent as its autoplay action.
                    if(selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Two separate request codes from IdGenerator.next() keep the load
                        // and autoplay PendingIntents from matching each other or earlier ones.
                        int requestCode = IdGenerator.next();
                        Playlist current = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev914781.app1048481.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                        if(current != null) {
                            playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_ID", current.id);
                        }

                        playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_MANAGER_PREFIX", Audio609153_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio609153_PlaylistManager.createLoadIntent(this, "Audio609153_playlist.json");
                        playIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent is returned, an error toast is shown and nothing is
                        // downloaded.
                        if(autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise an explicit DOWNLOAD
                        // intent with AUTOPLAY set carries the same request. The break leads to
                        // the analytics calls after the switch.
                        if(this.cacheService != null) {
                            this.cacheService.download(selected.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                // Queues a download without autoplay, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(position);
                    if(selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if(this.cacheService != null) {
                            this.cacheService.queueDownload(selected.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                return true;
            case 13:
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if(this.playlist != null && this.cacheService != null) {
                    AudioItem selected = this.playlist.getItem(position);
                    if(selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                this.playTrackAt(position);
                break;
            case 16:
                // Pause (16) and stop (17) act only when the row is the service's current track on
                // this same playlist, so a menu on another row cannot stop unrelated playback.
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 18:
                // Restart: the current row is rewound in the player and its stored progress reset;
                // any other row only has its stored progress reset, which needs the cache service.
                // The list is redrawn only when something changed.
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                        }

                        changed = true;
                    } else if(this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Removes the cached copy through the bound service, or with an explicit DELETE
                // intent otherwise.
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(position);
                    if(selected != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteItem(selected.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", selected.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the breaks of groups 11, 14 and 15; every other group returns earlier.
        eventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the inflated controls and list, restores the track info and refresh state from the
     * saved bundle, reads autoplay requests from the launch intent, and then obtains a playlist.
     * The playlist source is the manager service for expandable lists or the resource arrays
     * otherwise, unless the manager is already busy. Theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio609153_activity_title);
        ViewStub musicControlsHolder = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControlsHolder != null) {
            musicControlsHolder.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            musicControlsHolder.setInflatedId(-1);
            View inflated = musicControlsHolder.inflate();
            if(inflated == null) {
                musicControlsHolder.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton)this.findViewById(R.id.prev);
        if(ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)this.findViewById(R.id.next);
        if(ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(ib != null) {
            ib.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.defaultAccentColor == -1) {
            // Stores the result of AppNames.getAppNameResId; only share fallbacks read it.
            this.defaultAccentColor = AppNames.getAppNameResId(this);
        }

        // True when a track info dialog was showing or being prepared before the restart.
        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Restores the deferred spinner request and menu flags so onCreateOptionsMenu rebuilds
            // the same state.
            this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent startIntent = this.getIntent();
        if(startIntent != null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay from the top happens only on a first launch that did not come from a
        // notification; a recreated screen or a notification tap leaves playback as it is.
        this.startPlayOnLoad = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded from JSON (max age 86400000 ms,
        // which is 24 h, or 0 when a track info dialog is being restored, forcing a fresh load),
        // and a fixed list is built from the four resource arrays and shown at once. When the
        // manager is busy its broadcast delivers the result later, and only the spinner is
        // restarted if it is expanding.
        if(!Audio609153_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609153_track_types, R.array.Audio609153_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 86400000L;
                if(this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio609153/playlist_1048481_914781_609153";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio609153_track_files, R.array.Audio609153_track_titles, R.array.Audio609153_track_descriptions, R.array.Audio609153_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609153_track_types, R.array.Audio609153_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio609153_PlaylistManager.isExpanding(this)) {
                this.startRefreshIndicator();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.showBannerAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info view, filled in onPrepareDialog; OK or cancel clear
     * showingTrackInfo so it is not restored. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the running lookup and drops the dialog, but only while a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio609153.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio609153.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio609153.this.infoTask != null) {
                            Audio609153.this.infoTask.cancel(true);
                            Audio609153.this.infoTask = null;
                            Audio609153.this.pendingTrackItem = null;
                            Audio609153.this.removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share entry is forced onto the action bar with its own icon;
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        if(this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(2);
                if(item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item can take its action view.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshing) {
                this.startRefreshIndicator();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBannerAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops the service reference so late callbacks find nothing to act on.
     */
    @Override
    protected void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Repeat entries need a playlist. Shuffle entries leave handled false,
     * so the superclass also sees them after the mode is changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch(id) {
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the expanded list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                String trackName;
                // Prefers the service's now-playing text, appending the URI for remote tracks.
                // Without a track it describes the playlist's current item, and if nothing
                // produced text it falls back to the app name.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    trackName = this.audioService.getNowPlayingText();
                    if(trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackName);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if(current != null && current.isRemote()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppNames.getAppName(this, this.defaultAccentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    String action = this.audioService.getStopAction();
                    Intent playIntent = new Intent(action, null, this, this.audioService.getClass());
                    this.startService(playIntent);
                }

                handled = true;
        }

        boolean result;
        if(!handled) {
            result = super.onOptionsItemSelected(item);
        } else {
            result = true;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here ensures the list position and player state are stored whenever the screen
        // leaves the foreground.
        this.savePlaybackState();
        this.retained = false;
    }

    /**
     * For dialog 2, each section (heading, divider line and text) is shown only when its value is
     * non-empty and otherwise set GONE, so empty fields take no space. For dialog 3 it starts the
     * lookup for pendingTrackItem, and with no item it just removes the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(0);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(0);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(0);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would have no content height to move
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio609153.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if(item != null) {
                // Live streams use a status lookup. A URI that just failed gets empty info at
                // once, and a fresh failure records the URI so the next request skips the network.
                if(item.type.isLiveStream()) {
                    if(this.hasChangedHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        ShoutcastInfoTask statusTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo2 status) {
                                if(status == null || status == TrackInfo2.empty()) {
                                    Audio609153.this.lastBadHtml = item.uri;
                                }

                                Audio609153.this.showTrackInfo(item, status);
                            }
                        });
                        this.infoTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                this.pendingTrackItem = item;
                // Metadata listener for files. It clears the task and pending item, then on the
                // handler thread removes the progress dialog and shows dialog 2, falling back to
                // the item title when no title was read. The stream status text is cleared because
                // these sources have none.
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(final String title, final String artist, final String album, final String year) {
                        Audio609153.this.infoTask = null;
                        Audio609153.this.pendingTrackItem = null;
                        if(Audio609153.this.handler != null) {
                            Audio609153.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio609153.this.removeDialog(3);
                                    Audio609153.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Audio609153.this.trackInfoArtist = artist;
                                    Audio609153.this.trackInfoAlbum = album;
                                    Audio609153.this.trackInfoYear = year;
                                    Audio609153.this.trackInfoShoutcast = "";
                                    Audio609153.this.trackInfoDescription = item.description;
                                    Audio609153.this.trackInfoScrollY = 0;
                                    Audio609153.this.showingTrackInfo = true;
                                    Audio609153.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if(item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is the playlist folder joined with the item URI: folder
                        // "audio" and "a.mp3" give "audio/a.mp3", and a null or empty folder
                        // leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio609153.this.showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Items that are neither live streams nor assets are read from their URI.
                StreamMetadataTask remoteTask = new StreamMetadataTask(listener);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item, for example when the lookup already finished, so the progress
            // dialog is just removed.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio609153.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any repeat
     * mode other than ALL_TRACKS or ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(id);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode loopMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(loopMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(id);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu code from requestStoragePermissionAndApply, and alarm code 3
     * maps to type 4. grantResults is empty when the request was interrupted, so the length is
     * checked before reading PERMISSION_GRANTED (0). The pending request is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPosition, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPosition, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * After the screen returns from being stopped, an expandable playlist is refreshed according
     * to the manager's stored status: EXPANDED repeats the expansion, and SAVED reloads the file
     * if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.isAdsAllowed();
            PlaylistStatus status = Audio609153_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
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
        // Marks that a configuration-change instance is being kept; onPause resets the flag.
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is captured only while dialog 2 is
     * showing. The pending item is saved so that after a restart dialog 3 can restart the lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed. serviceBinding stops a
        // second bind before the connection arrives.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev914781.app1048481.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
            this.bindService(service, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start, which pairs with the unconditional unbind in
        // onStop.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered with the local broadcast manager only if it is not already
        // present; onStop unregisters and nulls them, so each start/stop cycle registers exactly
        // once.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Shows either the current playback state or the reset controls right away, before the
        // service connection arrives.
        this.refreshPlaybackUi();
    }

    /**
     * Releases everything onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding. The cache task is cancelled, both services are unbound, the
     * receivers are removed, and cached views are cleared so the next start finds them again and
     * replaces the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio609153_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        this.unbindService(this.cacheConnection);

        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int accent) {
        // -1 means no background colour is available; the accent is applied either way, and -1
        // there falls back to the theme.
        if(background != -1) {
            this.toolbarColor = background;
            LinearLayout audioControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(audioControls != null) {
                audioControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files and with
     * the player. Without a bound cache service or a playlist it changes nothing. It returns
     * whether any entry changed so onPostExecute redraws the list, and it stops early when
     * cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio609153 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = this.activity.playlist;
            boolean changed = false;
            // Entries marked saved lose the flag when caching is off or the file is gone.
            // DOWNLOADED entries become saved if caching is on and the file exists, and are
            // otherwise reset to NONE.
            if(current != null && this.activity.cacheService != null) {
                boolean keepCacheFiles = CacheSettings.isCachingEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean hasTrack = current.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, hasTrack is false and activeItem is
                    // AudioItem.empty(), so no row receives a live play state.
                    AudioItem activeItem = hasTrack ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = current.size();
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = current.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean itemIsCurrent = item.matches(activeItem);
                            if(this.activity.cacheService.hasItem(url)) {
                                CacheItem ci = this.activity.cacheService.getItem(url);
                                if(ci.saved) {
                                    if(!(keepCacheFiles && this.activity.cachedFileExists(ci.fileName))) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(keepCacheFiles && this.activity.cachedFileExists(ci.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // QUEUED entries are queued again when auto-download is on.
                                // PLAYING or STREAMING entries that are not the service's current
                                // item become STOPPED, for example a row left marked after
                                // playback moved on.
                                if(resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!hasTrack || !itemIsCurrent)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left unchanged.
                            if(hasTrack && itemIsCurrent) {
                                CacheItem.CacheState playState;
                                if(this.activity.audioService.isPlaying()) {
                                    playState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.cacheService.setItemStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved/DOWNLOADED reconciliation runs;
                    // play states are not touched.
                    int count = current.size();
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = current.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(this.activity.cacheService.hasItem(url)) {
                                CacheItem ci = this.activity.cacheService.getItem(url);
                                if(ci.saved) {
                                    if(keepCacheFiles && this.activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if(ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(keepCacheFiles && this.activity.cachedFileExists(ci.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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

        /**
         * The list is redrawn only for an uncancelled pass that changed something and while the
         * list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded list replaces the screen's, takes the
     * stored modes, is synced with the service, shown and saved again. NOT_LOADED falls back to
     * expanding from resources. An expanded list is adopted the same way without saving, and the
     * spinner stops. Of the errors, only ERROR_EXPANDING has an effect, stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and either
                // has no playlist or has the same one the screen showed before. For example, a
                // service playing another screen's list gives false, so that playback keeps its
                // own list.
                boolean updateService = !(Audio609153.this.audioService == null || Audio609153.this.audioService.getPlaylist() != null && !Audio609153.this.audioService.getPlaylist().isSamePlaylist(Audio609153.this.playlist));
                Playlist.RepeatMode repeatMode = Audio609153.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio609153.this.getShuffleMode();
                Playlist loaded = Audio609153_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Audio609153.this.playlist = loaded;
                    Audio609153.this.playlist.repeatMode = repeatMode;
                    Audio609153.this.playlist.shuffleMode = shuffleMode;
                    Audio609153.this.syncWithServicePlaylist(Audio609153.this.playlist);
                    Audio609153.this.refreshPlaylistView();
                    Audio609153.this.updateModeIndicators();
                    // Writing the loaded list back keeps the saved file in step with the modes and
                    // position just applied.
                    Audio609153.this.savePlaylist();
                    if(updateService) {
                        Audio609153.this.audioService.setPlaylist(Audio609153.this.playlist);
                        Audio609153.this.audioService.retryCount = 0;
                    }

                    Audio609153.this.refreshPlaybackUi();
                    if(Audio609153.this.audioService != null && Audio609153.this.isPlayingCurrentPlaylist() && Audio609153.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio609153.this.startTitleBlink();
                    }
                }
                return;
            }

            if("com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio609153.this.expandPlaylist();
                return;
            }

            if("com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(Audio609153.this.audioService == null || Audio609153.this.audioService.getPlaylist() != null && !Audio609153.this.audioService.getPlaylist().isSamePlaylist(Audio609153.this.playlist));
                Playlist.RepeatMode repeatMode = Audio609153.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio609153.this.getShuffleMode();
                Playlist expanded = Audio609153_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Audio609153.this.playlist = expanded;
                    Audio609153.this.playlist.repeatMode = repeatMode;
                    Audio609153.this.playlist.shuffleMode = shuffleMode;
                    Audio609153.this.syncWithServicePlaylist(Audio609153.this.playlist);
                    Audio609153.this.refreshPlaylistView();
                    Audio609153.this.updateModeIndicators();
                    if(updateService) {
                        Audio609153.this.audioService.setPlaylist(Audio609153.this.playlist);
                        Audio609153.this.audioService.retryCount = 0;
                    }
                }

                // Stopped even when no expanded playlist was returned.
                Audio609153.this.stopRefreshIndicator();
                return;
            }

            if(!"com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev914781.app1048481.Audio609153.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS");
                if(statusExtra != null) {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio609153.this.stopRefreshIndicator();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts in the controls, but only while the service plays this playlist.
     * STATE_CHANGED updates buttons, title, blinking and progress per state and then redraws the
     * list so row states follow. POSITION_CHANGED moves the bar and time label,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error text as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio609153.this.isPlayingCurrentPlaylist()) {
                return;
            }

            String state;
            if("com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.STATE");
                intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, or valueOf throws.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(Audio609153.this.audioService != null) {
                            Audio609153.this.setTrackTitle(Audio609153.this.audioService.getNowPlayingText());
                        }

                        Audio609153.this.updatePlayPauseButtons(true);
                        Audio609153.this.stopTitleBlink();
                        if(Audio609153.this.seekBar != null) {
                            Audio609153.this.seekBar.setProgress(0);
                        }

                        Audio609153.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio609153.this.resetSeekBar();
                        Audio609153.this.updatePlayPauseButtons(false);
                        Audio609153.this.stopTitleBlink();
                        // After a stop the title is blanked rather than set to no_track; a title
                        // that already reads no_track is left as it is.
                        if(Audio609153.this.statusText != null && !Audio609153.this.statusText.equals(Audio609153.this.getString(R.string.no_track))) {
                            Audio609153.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh sets the duration and starts the one-second progress
                        // updater for the new playback.
                        Audio609153.this.refreshPlaybackUi();
                        Audio609153.this.updatePlayPauseButtons(true);
                        Audio609153.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio609153.this.updatePlayPauseButtons(false);
                        Audio609153.this.startTitleBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio609153.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio609153.this.seekBar != null) {
                    int curPos = intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.SEEK_POSITION", 0);
                    Audio609153.this.seekBar.setProgress(curPos);
                    Audio609153.this.setCurrentTime(TimeFormat.format(curPos));
                }
            } else if("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and the title shows
                // something other than no_track, the title is blanked, matching the Stopped
                // handling above.
                if(state == null || state.length() == 0) {
                    state = Audio609153.this.getString(R.string.no_track);
                } else if(Audio609153.this.audioService != null && Audio609153.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio609153.this.statusText != null && !Audio609153.this.statusText.equals(Audio609153.this.getString(R.string.no_track))) {
                    state = "";
                }

                Audio609153.this.setTrackTitle(state);
            } else if(!"com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev914781.app1048481.broadcast.ERROR".equals(action)) {
                state = intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.ERROR_MESSAGE");
                if(state != null) {
                    Audio609153.this.setTrackTitle(state);
                }
            }
        }
    }
}
