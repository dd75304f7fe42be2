/*
 * Runs an audio playlist screen. It builds a track list from resource arrays, either directly or
 * through Audio609156_PlaylistManager when the tracks need expanding, and shows it in a
 * RecyclerView. Playback goes through a bound AudioService, and the seek bar, time labels, title
 * and play/pause buttons mirror that service's state. The activity keeps its own playlist object
 * and the service holds another; they are reconciled when the service connects and whenever the
 * manager broadcasts a loaded or expanded playlist. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop undoes each of these, so
 * service updates reach the UI only between those calls. Setting a track as a system sound needs a
 * write-settings grant and then a storage permission before SetRingtoneService is started.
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
 * Acts as its own click handler for the transport buttons and as the adapter's item-click and
 * context-menu listener, so list taps and long-press menus route back into playTrack and
 * onContextItemSelected.
 */
public class Audio609156 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; only isParentReachable
     * consults it here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    /**
     * Starts at -1 as an unset marker; onCreate replaces it with the value from
     * AppNames.getAppNameResId, and the share paths hand it back to AppNames.getAppName to build
     * fallback text.
     */
    int accentColor = -1;
    /**
     * Holds the request code of a sound assignment in progress (1 ringtone, 2 notification, 3
     * alarm) while permission dialogs or the settings screen are open; -1 means nothing is
     * pending. pendingTrackIndex holds the matching track position, and the two are reset together
     * on every outcome.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private CacheBinding cacheBinding;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Foreground colors for the controls; these defaults only last until applyThemeColors replaces
     * them from the toolbar theme or palette swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private AudioService audioService;
    /**
     * boundToService turns true only in onServiceConnected, while bindPending is set as soon as
     * bindService is called. onStart skips binding when either is set and onStop unbinds when
     * either is set, so a binding that has not connected yet is still released.
     */
    private boolean boundToService = false;
    private boolean bindPending = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean timeVisibleToggle = false;
    /**
     * Created with the activity, so it posts to the main thread; the info-fetch callbacks use it
     * to change dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds share text for an item by filling the R.string.listening_to format with a label. The
     * label is the title plus a parenthesised list of whichever of artist, album and year are
     * non-empty, joined by ", ", followed by the URI for remote items. With no title the label is
     * the URI alone, and for a null item it is empty. For example, title "Song", no artist, album
     * "LP" and year "1999" give "Song (LP, 1999)".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is only opened when at least one extra field exists, so a bare
                // title stays unchanged rather than gaining "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String extraInfo = title + " (";
                    if (hasArtist) {
                        extraInfo += artist;
                        if (hasAlbum) {
                            extraInfo += ", " + album;
                        }
                        if (hasYear) {
                            extraInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extraInfo += album;
                        if (hasYear) {
                            extraInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        extraInfo += year;
                    }
                    title = extraInfo + ")";
                }
                // Remote items also carry their URI after a space so the shared text points at the
                // stream; local items are identified by title only.
                if (item.isRemote()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Storage stage of a sound assignment. It first records the request so asynchronous callbacks
     * can finish it, then asks for WRITE_EXTERNAL_STORAGE if missing. When a rationale is due, a
     * choice dialog decides whether to ask; otherwise the system prompt opens directly, using
     * requestCode so onRequestPermissionsResult can map it back to a sound type. Only when the
     * permission is already held is the sound applied here and the pending request cleared.
     */
    private void requestStorageAndApply(int requestCode, int track) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio609156.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            // Cancel, and any other button, abandons the request so a later
                            // permission result has no track to apply.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Pending values stay set on this path, since the dialog or
                // onRequestPermissionsResult still needs pendingTrackIndex.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission has already been granted
        switch (requestCode) {
            case 1:
                applyAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                applyAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                applyAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Completes a storage request started by requestStorageAndApply. For codes 1 to 3 a grant
     * applies the sound to pendingTrackIndex with the matching RingtoneManager type and a denial
     * does nothing; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing in every branch, denials and unrelated codes included, means the next request
        // always starts from -1.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio609156_PlaylistManager to read the saved playlist file, passing maxAge through in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager.action.LOAD", null,
                this, Audio609156_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609156_playlist.json");
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays through
     * Audio609156_PlaylistManager. Before the intent is sent, an empty playlist carrying this
     * screen's key, the persisted shuffle and repeat modes and this class name is registered with
     * the manager. SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON file
     * that loadPlaylist reads. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and
     * the receiver stops the spinner started here when either arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio609156_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio609156/playlist_1048481_914781_609156";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio609156_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio609156_track_files);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio609156_track_titles);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio609156_track_descriptions);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio609156_track_types);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609156_playlist.json");
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the options menu does not exist yet, this only records the request and
        // onCreateOptionsMenu starts the spinner later.
        startRefreshAnimation();
    }

    /**
     * Colors the shuffle button by mode. SHUFFLE tints the current drawable with activeColor,
     * while SEQUENTIAL and any other value reset the icon and tint it with inactiveColor. Nothing
     * happens when the button is absent from the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, updates the indicator, persists the mode and
     * optionally shows a toast. The UI playlist is reshuffled first. The service playlist is then
     * reshuffled only when hasSameOrder reports that its order differs from the UI one, so a
     * service playlist already in that order is left as it is. Without a bound service or a
     * service playlist, only the UI side and the preferences change.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String togglerToast) {
        // Set the UI model playlist mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Set the service model playlist mode.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if (playlist != null) {
                    doShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update the indicator.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE in the getPrefs file. getShuffleMode reads it back
                // with valueOf, so the value must stay an enum name; commit writes synchronously,
                // so the next read in this process sees it.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Show the toast.
        if (togglerToast != null && togglerToast.length() > 0) {
            showToast(togglerToast);
        }
    }

    /**
     * Chooses icon and tint per repeat mode: OFF uses the plain repeat icon in inactiveColor,
     * ONE_TRACK the repeat-one icon in activeColor, and ALL_TRACKS the plain icon in activeColor.
     * Unknown values fall back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the bound service and to the UI playlist, then redraws the
     * indicator. The mode is persisted as REPEAT_MODE in the getPrefs file, which getRepeatMode
     * reads back for new playlists and for the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toggleToast) {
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
                editor.commit();
            }
        }
        if (toggleToast != null && toggleToast.length() > 0) {
            showToast(toggleToast);
        }
    }

    /**
     * Binds the current playlist to the list and may start autoplay. The adapter is created on the
     * first call; later calls only swap in the playlist, so the adapter's callbacks stay pointed
     * at this activity. The scroll position comes from listIndex, which savePlaybackState writes.
     * Autoplay needs both a playlist and a bound service; without the service the flags remain for
     * onServiceConnected to act on.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Create the adapter with its callbacks
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio609156));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, separate from the named file in
        // getPrefs; listIndex defaults to 0, the top of the list.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start the requested track, or the first track, unless this playlist is already playing.
        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack extra wins over the generic autoplay and is consumed (set
            // to -1) whether or not playback started. Playback starts only if the service is
            // stopped, or paused on a different playlist, so an ongoing session of this playlist
            // is not restarted. For example, a service paused on this playlist is left alone,
            // while one paused on another list receives playTrack(autoPlayTrack).
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Makes position current in the UI playlist and asks the service to play it. The service first
     * receives this playlist, with its retry count reset and its own autoplay turned off, and then
     * a start intent carrying TRACK_INDEX. If the adapter has no item at position, or the service
     * is not bound, only the UI index changes. recyclerView must already be set, which onCreate
     * does.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Refresh service playlist from UI playlist.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // Start by sending an intent, in case music is turned off on the device.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When already bound the UI is refreshed now; otherwise onServiceConnected refreshes
            // it once the service is reachable.
            if (!boundToService) {
                // ...but also bind to the service so the UI can be refreshed from it.
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Both time setters look their label up lazily and cache it; a missing label makes them silent
     * no-ops.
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
     * Also records the text in statusText, which is saved across recreation and compared with
     * R.string.no_track to decide whether a service title should replace it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Keeps exactly one of play and pause visible. A playing state only shows pause when the
     * service is playing this screen's playlist; otherwise play stays visible so the user can
     * start this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button when this activity's playlist is the one playing.
        if (isPlaying) {
            if (!isPlayingThisPlaylist()) {
                isPlaying = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blink timer and forces the label visible, so a blink cycle cannot leave it hidden.
     * It only acts once currentTimeView has been looked up.
     */
    void showCurrentTime() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer held in timeBlinker; called when playback of this playlist is paused.
     */
    private void startBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Ignores null or empty messages. Reusing one toast replaces the text of a visible toast
     * rather than queueing a new one for each quick tap.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Derives activeColor and inactiveColor and paints the controls. An argument of -1 means no
     * palette color, so the primary text color of the toolbar theme is used; if that theme
     * attribute is missing, activeColor keeps its previous value. inactiveColor starts equal to
     * activeColor and is dimmed by ThemeUtils.getInactiveColor when a toolbar theme exists.
     * Shuffle and repeat are painted inactive here, and updateModeIndicators recolors them by
     * mode.
     */
    private void applyThemeColors(int swatchBodyTextColor) {
        if (swatchBodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchBodyTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = swatchBodyTextColor;
            }
        } else {
            activeColor = swatchBodyTextColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        // These locals shadow the playButton and pauseButton fields; the lookups only tint the
        // views and do not fill the cached fields.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks a sound assignment and hands it to SetRingtoneService. It stops with a long toast if
     * external storage is not mounted, there is no playlist, the index is invalid or the item is
     * null, or the item is a live stream. A ringtone request on a device without telephony also
     * stops here. Otherwise the item, the playlist folder and the RingtoneManager type go to the
     * service, which reports back through its RINGTONE_SET or ERROR broadcast.
     */
    private void applyAsSound(int index, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; anything other than ringtone, notification
     * or alarm throws IllegalArgumentException. Callers here only pass those three constants.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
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
     * The trackInfo fields hold the contents of the track info dialog (id 2); onSaveInstanceState
     * and onCreate carry them across recreation so the dialog can be refilled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * GettingTrackInfo so a recreated activity can resume the request, and cleared on success,
     * failure or cancel.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * URI of the last stream whose status fetch failed; volatile so a write from a task callback
     * is seen by reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need expanding by the manager; it decides whether the playlist
     * is loaded, saved and refreshed through Audio609156_PlaylistManager.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch not started from a notification; consumed by refreshList or
     * onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshSpinning remembers that the spinner was requested while refreshMenuItem was still
     * null, so the menu can start it once it exists.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Controls whether the refresh item stays in the options menu; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache reconciliation task, started when the cache service connects and cancelled in onStop.
     */
    private Audio609156.CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isStateTracked() {
        return true;
    }

    private static boolean isProgressTracked() {
        return false;
    }

    private static boolean isTextTracked() {
        return true;
    }

    private static boolean isCacheTracked() {
        return false;
    }

    /**
     * Delegates to TimeFormat, the formatter refreshPlaybackUi also uses, so all time labels share
     * one format.
     */
    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    /**
     * True only when the service is bound, this screen has a playlist, and isSamePlaylist matches
     * it to the service's playlist; most UI updates driven by the service are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(
                        audioService.getPlaylist()));
    }

    /**
     * Returns false for null or for the URI recorded in lastBadHtml, so a stream whose status
     * fetch failed before is not fetched again.
     */
    private boolean differsFromLastHtml(String html) {
        boolean result = true;
        if (html == null || html.equals(lastBadHtml)) {
            result = false;
        }
        return result;
    }

    /**
     * Checks that the cached file for fileName exists under the cache service's path; false when
     * the cache service is not bound or the name is null or empty.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * From API 23, writing system settings needs a separate user grant, checked by
     * Settings.System.canWrite; earlier versions grant it through the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request, then explains the need in a choice dialog. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there; cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsAndApply(int requestCode, int track) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = track;

        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system settings screen for this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev914781.app1048481"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * On return from the write-settings screen (request 50), moves on to the storage step only if
     * the grant is now present and a request is still pending, and otherwise clears it. Every
     * result also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1) {
                    if (pendingTrackIndex != -1) {
                        requestStorageAndApply(pendingPermissionType, pendingTrackIndex);
                    }
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One click listener serves both buttons, so handlers must switch on the which argument; the
     * cancel listener covers back presses and outside touches.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener clickHandler,
                                  DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Wires the controls, restores saved UI state and picks how the playlist is obtained. If the
     * manager is already loading or expanding, no new request is sent and its broadcast will
     * supply the playlist. Otherwise an expandable playlist is loaded from the saved JSON, and a
     * plain one is built from the resource arrays and shown at once through refreshList. Hardware
     * volume keys are routed to the music stream, and colors come from the toolbar theme until a
     * palette swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int toolbarTitleId = R.string.Audio609156_activity_title;
        setToolbarTitle(toolbarTitleId);

        // Inflate the music controls into their placeholder.
        ViewStub addin = (ViewStub) findViewById(R.id.music_controls);
        if (addin != null) {
            addin.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own layout id instead of assigning the stub's
            // inflated id.
            addin.setInflatedId(ViewStub.NO_ID);
            if (addin.inflate() == null) {
                addin.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; playTrack and several handlers use recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppNames.getAppNameResId(this);
        }

        boolean fromNotification = false;
        boolean trackInfoRequested = false;

        // Restoring from saved state; the keys mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight counts as a track info request, which later selects a
            // maxAge of 0 when loading.
            if (pendingTrackItem != null) {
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay only on a first launch, so recreation after rotation, or a launch from the
        // playback notification, does not restart or jump playback.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        if (Audio609156_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only a fresh launch recomputes expandability; after recreation the saved flags are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio609156_track_types,
                        R.array.Audio609156_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio609156_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Create the playlist of track files
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio609156_track_types,
                    R.array.Audio609156_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 3600 × 24 × 1000 = 86,400,000 ms, one day; 0 is passed instead when track info
                // is being shown or restored.
                long maxAge = !showingTrackInfo && !trackInfoRequested ?
                        3600L * 24 * 1000 : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays with
                // the persisted modes, so no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio609156/playlist_1048481_914781_609156";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio609156_track_files,
                        R.array.Audio609156_track_titles,
                        R.array.Audio609156_track_descriptions,
                        R.array.Audio609156_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * lastRotation holds the display rotation seen in onCreate, -1 until set; autoPlayTrack is the
     * AutoPlayTrack intent extra, -1 when absent or already used.
     */
    private int lastRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Places the banner again when a delayed ad load completes, into the same container used in
     * onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609156_activity_title);
    }

    /**
     * The toolbar color paints the controls background, and the text color becomes the foreground
     * color in applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the palette produced no toolbar color; the controls background is then left
        // alone while the text color is still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout addin = (LinearLayout) findViewById(R.id.music_controls);
            if (addin != null) {
                addin.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Connects to services and receivers each time the screen becomes visible. The audio service
     * is bound with a START intent and player type 0 unless a binding exists or is pending; the
     * cache service is bound every time, matching the unconditional unbind in onStop. Each
     * receiver is registered only when its field is null, and onStop nulls the fields after
     * unregistering, so there is one registration per visible period. refreshPlaybackUi shows the
     * unbound state until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!boundToService && !bindPending) {
            bindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev914781.app1048481.audio.action.START",
                    null, Audio609156.this, AudioService.class);
            intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev914781.app1048481.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev914781.app1048481.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev914781.app1048481.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves the scroll position and playback state whenever the screen leaves the foreground;
     * refreshList uses them to restore the list.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Mirror of onStart. The playlist is saved unless the manager is already saving or expanding,
     * and the cache sync task is cancelled before its service is unbound. The audio binding is
     * released if connected or still pending, and all three receivers are removed. Cached views
     * are cleared so they are looked up again on return, and the spinner stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio609156_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheServiceConnection);
        if (boundToService || bindPending) {
            unbindService(audioServiceConnection);
            boundToService = false;
            bindPending = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * When a stopped screen with an expandable playlist comes back, the manager's last status
     * decides what to reload: EXPANDED reruns the expansion, and SAVED reloads the file with a
     * one-day max age. Other statuses keep the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.isAdsAllowed();
            PlaylistStatus status = Audio609156_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(3600L * 24 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the state that onCreate restores. The info dialog's scroll offset is read live from
     * its scroll view only while the dialog is showing; otherwise the key is not written and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any info fetch and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Inflates the list menu. Share becomes an always-visible action when enabled and is removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spin requested
     * before the menu existed is started now. Otherwise refreshMenuItem is nulled, so
     * startRefreshAnimation records requests instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu opens, keeping
     * them in step with changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the list menu: handled items return true and the rest go to the superclass. The
     * shuffle entries change the mode but leave handled false, so they also reach
     * super.onOptionsItemSelected. The repeat entries only act when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            default:
                break;

            case R.id.goto_current_track:
                Toast.makeText(
                        this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll state, then rebuilds the playlist from resources; the new list
            // arrives through PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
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

            // Builds the share text from the service's now-playing text when the service has a
            // track, skipping the no_track placeholder, plus the current item's URI when that item
            // is remote. Otherwise it uses the UI playlist's current item through
            // getNowPlayingText. If the text is still empty, it uses the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNames.getAppName(this, accentColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;

            // Sends the stop action as a service start intent, the same route the play and pause
            // buttons use.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the long-press menu for one track. Group ids encode the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and each item id carries the track position, which
     * onContextItemSelected decodes. The ringtone entry needs telephony, and invalid positions get
     * an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes a context action, with the group id selecting the action and the item id giving the
     * track position. Sound entries check the write-settings grant first and then the storage
     * permission. Groups 11 to 19 cover cache download, queueing, cancelling, playing, pausing,
     * stopping, resetting progress and deleting. Unknown groups and item id -1 go to the
     * superclass, and every other group returns true even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        switch (type) {
            // The codes passed on here are the same 1 to 3 that requestStorageAndApply and
            // onRequestPermissionsResult map to RingtoneManager types.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndApply(1, itemId);
                    } else {
                        requestWriteSettingsAndApply(1, itemId);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndApply(2, itemId);
                    } else {
                        requestWriteSettingsAndApply(2, itemId);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndApply(3, itemId);
                    } else {
                        requestWriteSettingsAndApply(3, itemId);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String emailText = getNowPlayingText(audioItem);
                            if (emailText.length() == 0) {
                                emailText = getString(R.string.listening_to, AppNames.getAppName(this, accentColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, emailText);
                        } else {
                            Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;

            // Records the item and opens progress dialog 3; onPrepareDialog starts the matching
            // fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Downloads a cacheable, non-stream track and plays it afterwards. A PendingIntent for
            // AudioService's PLAY action carries the track index, playlist id, manager prefix and
            // title, plus a nested PendingIntent that reloads the saved playlist. IdGenerator.next
            // gives each PendingIntent its own request code, since equal intents with equal
            // request codes would resolve to the same PendingIntent. The download goes through the
            // bound cache service or, when it is unbound, through a DOWNLOAD start intent with
            // AUTOPLAY set.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist batchPlaylist = playlist;
                        String title = audioItem.title;
                        Intent resultIntent = new Intent("com.mivorio.dev914781.app1048481.audio.action.PLAY", null,
                                this, AudioService.class);
                        resultIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX", itemId);
                        resultIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                        if (batchPlaylist != null) {
                            resultIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_ID", batchPlaylist.id);
                        }
                        resultIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609156_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            resultIntent.putExtra("com.mivorio.dev914781.app1048481.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio609156_PlaylistManager.createLoadIntent(this, "Audio609156_playlist.json");
                        resultIntent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent,
                                        0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, resultIntent,
                                        0);
                        if (pendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false,
                                    true, pendingIntent);
                        } else {
                            final Intent serviceIntent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Queues the download without autoplay, by direct call or by start intent depending on
            // whether the cache service is bound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            final Intent serviceIntent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev914781.app1048481.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause (16) and stop (17) only act when the item is the service's current track in
            // this same playlist; the retry count is reset and the service's autoplay turned off
            // before the action is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;

            // Resets playback progress. For the current track of this playlist the service also
            // seeks to 0, and for any track the cache service stores 0 under the item's playlist
            // key. The list redraws only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Removes the cached copy by direct call, or by a DELETE start intent when the cache
            // service is unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            final Intent serviceIntent = new Intent("com.mivorio.dev914781.app1048481.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev914781.app1048481.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other tap
     * plays that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Rebuilds the playback controls from the service. When bound and playing this playlist, the
     * seek bar is enabled with the track duration as max, and the title is taken from the service
     * if none is shown. The position and total labels are filled, with -1 meaning unknown and
     * shown as "0:00", and updates are scheduled while playing. Otherwise the seek bar is
     * disabled, the labels reset, the title set to no_track and the list redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Get the length of the track that is playing here.
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the label only if the label view is not cached
                    // yet, nothing was shown, or the placeholder is showing; a restored or error
                    // text is kept otherwise.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int secs = audioService.getPosition();
                    String timeStr = "0:00";
                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        timeStr = TimeFormat.format(secs);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeStr);
                    secs = audioService.getDuration();
                    timeStr = "0:00";
                    if (secs != -1) {
                        timeStr = TimeFormat.format(secs);
                    }
                    setTotalTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        // progressUpdater then reschedules itself every 1000 ms while the service
                        // reports playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isTouch) {
                        // Only user touches seek, because the updater's own setProgress calls also
                        // fire this listener and must not seek back. Seeking also requires this
                        // playlist to be the one playing, while the label follows the drag either
                        // way.
                        if (isTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
                            }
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to write the UI playlist to the same JSON file that loadPlaylist reads; the
     * playlist is registered with setCurrentPlaylist before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager.action.SAVE", null,
                this, Audio609156_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.FILENAME", "Audio609156_playlist.json");
        Audio609156_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service while keeping its place. If the service's playlist is a
     * different object and isSamePlaylist rejects newPlaylist, the service is left untouched. For
     * the same playlist in another object, the current track is carried over from the service
     * playlist's index if that still points at the service's current item. Otherwise that item is
     * looked up in newPlaylist, first as an item and then by URI. The service then receives
     * newPlaylist with its retry count reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSameInstance((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto newPlaylist even when both refer to
                // one object, so the UI model reflects it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), in this
     * activity's private preferences. When a playlist exists, its player state (as an enum name)
     * and current index are stored too, and refreshList later scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    /**
     * Named preferences file for shuffle and repeat, separate from the activity file used by
     * savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev914781.app1048481.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from getPrefs, defaulting to OFF; a stored name must be a valid enum
     * constant, since valueOf throws otherwise. The playlist, service and OFF fallbacks apply only
     * when the preferences cannot be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode =
                        audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode =
                        audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // Each tick toggles currentTimeView; showCurrentTime stops the timer and restores
        // visibility.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });

    /**
     * Polls the service position once a second. A position of -1 (unknown) sets progress to -1,
     * which ProgressBar clamps to 0, and shows "0:00". The loop ends once the service stops
     * playing or onStop clears the seek bar reference.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isProgressTracked();
            }
        }
    };

    /**
     * Binding to AudioService; the binder is a ServiceBinder whose serviceReference yields the
     * service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // On connect, refreshes the controls and starts blinking if this playlist is paused. It
        // then reconciles the playlists and performs any pending autoplay before updating the mode
        // indicators.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            boundToService = true;

            refreshPlaybackUi();
            isProgressTracked();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Synchronize the service playlist with the UI playlist, without overwriting
            // a non-empty service playlist with a different one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted when it is the same playlist, so the
                // list shows the service's own order and current index. A different non-empty one
                // is left alone because another list is playing, and an empty or missing one is
                // replaced by this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(isCacheTracked());
                        isCacheTracked();
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(isCacheTracked());
                }
                isCacheTracked();
                // Same rule as refreshList: autoplay only starts when the service is stopped or
                // paused on another playlist, and the pending flags are consumed either way.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                if (autoPlayTrack >= 0) {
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
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            boundToService = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connect the service saves to audio_cache.dat and loads
     * Audio609156_cache.dat, then a CacheSyncTask reconciles entries with the playlist. On
     * disconnect the references are dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.save("audio_cache.dat");
            audioCacheService.load("Audio609156_cache.dat");
            isCacheTracked();
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio609156.this;
            // The task reads activity fields from its background thread, so activity must be
            // assigned before execute.
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
            audioCacheService = null;
            isCacheTracked();
        }
    };

    /**
     * Fills dialogs before display. Id 2 copies the trackInfo fields into the info view, hiding
     * the heading, line and text of each empty section. Id 3 starts the fetch for
     * pendingTrackItem: ShoutcastInfoTask for live streams whose last status fetch did not fail,
     * AssetMetadataTask on the file descriptor for assets, and StreamMetadataTask on the URI for
     * other tracks. The task callbacks swap dialog 3 for dialog 2 through the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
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
                            // The scroll position is restored in a posted runnable because the
                            // scroll view can only scroll once it has been laid out with the new
                            // text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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

            case 3: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Skip the stream status page if it failed for this stream before.
                        if (differsFromLastHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(TrackInfo2 result) {
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Remembering the failed URI makes the next info request for
                                    // this stream skip straight to empty info.
                                    lastBadHtml = audioItem.uri;
                                    showTrackInfo(audioItem, TrackInfo2.empty());
                                }
                            };
                            ShoutcastInfoTask downloader = new ShoutcastInfoTask(listener);
                            metadataTask = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, TrackInfo2.empty());
                        return;
                    }
                    pendingTrackItem = audioItem;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(final String title, final String artist,
                                             final String album, final String year) {
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The fetched title wins when non-empty, otherwise the
                                        // item's own title is used; the stream status section is
                                        // blanked and the description comes from the item.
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
                                });
                            }
                        }

                        @Override
                        public void onError() {
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio609156_TrackInfoFailedRunnable(Audio609156.this));
                            }
                        }
                    };
                    // Asset paths are relative to the playlist folder when it is non-empty; for
                    // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String audioPath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                audioPath = folder + "/" + audioPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});
                            return;
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                    metadataTask = streamTask;
                    streamTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no item to fetch, for example after a cancel, the progress dialog is simply
                // closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Creates the two managed dialogs. Id 3 is an indeterminate progress dialog whose cancel stops
     * the fetch and removes the dialog, so the next showDialog(3) builds a fresh one. Id 2
     * inflates the info view once and keeps it in trackInfoView for onPrepareDialog to fill; both
     * OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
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
        }
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    /**
     * Fills the info fields from stream status. Only a result other than the shared
     * TrackInfo2.empty() instance is formatted: the title gains the current song after a blank
     * line. The status text lists, one per line, online or offline (any non-zero status counts as
     * online), current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * blanked, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 result) {
        String trackInfoText;
        if (result != null && result != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + result.getSongTitle() : item.title;
            trackInfoText =
                    getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newLine +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newLine +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newLine +
                            getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoText = "";
        }
        trackInfoShoutcast = trackInfoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state, then on the handler swaps the progress dialog for the info dialog
     * with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 result) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * With the refresh item available, replaces its icon with the progress layout; otherwise sets
     * refreshSpinning so onCreateOptionsMenu starts the spinner later.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Removes the progress view and clears any pending spin request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Treats a missing TelephonyManager as telephony present; only PHONE_TYPE_NONE counts as no
     * phone, which hides the ringtone entry and blocks ringtone assignment.
     */
    private boolean hasTelephony() {
        TelephonyManager telephone =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephone == null || telephone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Dispatches the control bar. Play first hands this playlist to the service, then starts it at
     * the playlist's current index, or 0 without a playlist. Previous and next go to the service
     * while it plays this playlist; otherwise they only move the UI playlist's index and redraw
     * the list. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Make sure the playlist is set on the service first.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev914781.app1048481.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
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
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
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
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService; onReceive only compares the
     * action.
     */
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
     * Receiver type for cache service broadcasts; its onReceive only calls isCacheTracked.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheTracked();
        }

    }

    /**
     * Background reconciliation of cache entries with files on disk and with playback. Saved
     * entries lose the saved flag when their file is gone or caching is off, and downloaded
     * entries become saved if their file exists or are reset to NONE. With the service bound,
     * queued entries are requeued when auto-download is on, and playing or streaming entries that
     * are not current become STOPPED. The current item gets PLAYING, STREAMING or PAUSED, and the
     * result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; the task reads the activity's playlist and services from the
         * background thread.
         */
        Audio609156 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist =
                            playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    // isCancelled is checked for each item, so onStop's cancel(true) ends the loop
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean sameItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.saved) {
                                    // A saved entry keeps its flag only when caching is enabled
                                    // and the file still exists; for example, with caching off the
                                    // flag is cleared even if the file is present.
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries go back to the download queue only when
                                // auto-download is on and the item is cacheable and not a live
                                // stream.
                                if (downloadingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameItem)) {
                                    // Entries still marked playing or streaming for a track that
                                    // is not the service's current track in this playlist become
                                    // STOPPED.
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && sameItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A service that is neither playing nor paused leaves the
                                    // current item's state untouched.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fromUri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // Without the service only file consistency is checked; playback
                                // states are left as they are.
                                if (cacheItem.saved) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the untyped AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts, ignoring all of them unless the service is playing this
     * screen's playlist. STATE_CHANGED updates buttons, title, time and blinking for the new state
     * and redraws the list, and POSITION_CHANGED moves the seek bar and time label.
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev914781.app1048481.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.STATE");
                intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on null or unknown
                // names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already counts as playing for the buttons, and the time is zeroed
                    // and made steady.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // Clears the title after a stop unless the no_track placeholder is
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isStateTracked();
                        // refreshPlaybackUi sets the new duration and restarts the one-second
                        // updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev914781.app1048481.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the current time position in the time view.
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev914781.app1048481.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(formatTime(currentPosition));
                } else {
                    isProgressTracked();
                }

            } else if ("com.mivorio.dev914781.app1048481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTextTracked();
                // Update the current text in the title view.
                String title =
                        intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the service is stopped and a real title
                // is showing, the label is blanked instead, matching the Stopped branch above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);

            } else if ("com.mivorio.dev914781.app1048481.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev914781.app1048481.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.mivorio.dev914781.app1048481.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Receives Audio609156_PlaylistManager results. A loaded or expanded playlist replaces the UI
     * playlist, keeps the persisted shuffle and repeat modes, and is synced to the service and
     * shown. A failed load falls back to expansion from resources. An expansion error stops the
     * spinner, while loading and saving errors are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needSync is computed against the old playlist before it is replaced: it holds
                // when the service has no playlist or has the one being replaced.
                boolean needSync = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read from preferences before the swap and written onto the new
                // playlist, so it takes the user's persisted choices rather than whatever it was
                // built or saved with.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio609156_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    // Pass the UI playlist to the service if it was playing this playlist.
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isStateTracked();
                    refreshPlaybackUi();
                    isProgressTracked();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheTracked();
                }

            } else if ("com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist but without a save call here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean needSync = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio609156_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCacheTracked();
                }
                // Stops the spinner even when the manager produced no playlist.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev914781.app1048481.Audio609156.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev914781.app1048481.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
