package com.mivorio.dev914781.app1048481;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service of the audio screens. A screen binds it (action START), hands it its playlist
 * with setPlaylist and sends PLAY (with TRACK_INDEX), PAUSE, STOP, NEXT and PREVIOUS; the service plays
 * the list on a MediaPlayer (assets from the playlist's folder, other uris streamed) and reports on
 * local broadcasts. The Playlist instance is shared with the screen, so a move of its cursor is seen
 * by both.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.mivorio.dev914781.app1048481.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev914781.app1048481.broadcast.";
    private static final String EXTRA = "com.mivorio.dev914781.app1048481.extra.";
    private static final String CHANNEL_ID = "playback";

    /** The list the last fresh load of a playlist manager gave (onPlaylistLoaded). */
    private static volatile Playlist loadedPlaylist;

    /** Errors in a row; a failed track is skipped until every track of the list has failed once. */
    public int retryCount;

    private Playlist playlist;
    private AudioItem currentItem;
    /** The current track is played from its url, not from a local copy in the offline cache. */
    private boolean streaming;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /** A PLAY that waits for its playlist to be loaded plays once it is, unless a screen cleared this. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;

    /** Hears the playlist manager of a pending PLAY report its list loaded. */
    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loaded = loadedPlaylist;
            if (autoPlay && loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
                autoPlay = false;
                setPlaylist(loaded);
                play(pendingIndex);
            }
        }
    };

    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** The screen hands the expanded list over itself (PLAYLIST_EXPANDED), so the original needs nothing here. */
    public static void onPlaylistExpanded(Playlist original) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                // sent by a finished download: the screen's list is reloaded from its file first
                pendingPlaylistId = id;
                pendingIndex = index;
                autoPlay = true;
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
                manager.unregisterReceiver(loadReceiver);
                IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                manager.registerReceiver(loadReceiver, filter);
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action) && isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
            stopForeground(false);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            advance(Playlist.AdvanceReason.MANUAL);
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /** Plays the track at index: resumes it when it is the paused one, stops at an index off the list. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        if (isPaused() && AudioItem.sameTrack(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            startForeground(1, buildNotification());
            return;
        }
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        AudioCacheMap cache = AudioCacheService.getCacheMap(PlaylistAdapter.CACHE_FILENAME);
        String localCopy = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
        streaming = item.isRemote() && (localCopy == null || !new File(localCopy).exists());
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(streaming || localCopy == null ? item.uri : localCopy);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Moves the cursor by the playlist's repeat and shuffle rules and plays what it lands on. */
    private void advance(Playlist.AdvanceReason reason) {
        playlist.advance(reason);
        play(playlist.getCurrentIndex());
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
        startForeground(1, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        release();
        advance(null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = currentItem.title;
        release();
        if (++retryCount < playlist.size()) {
            advance(null);
        } else {
            stop();
        }
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, title)));
        return true;
    }

    @Override
    public void onDestroy() {
        release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
        super.onDestroy();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The ongoing notification; a tap reopens the screen the playlist belongs to, marked fromNotification. */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // the screens name their lists' ids after themselves: "Audio6091xx/playlist_…"
        Intent screen = new Intent().setClassName(this, getPackageName() + "." + playlist.id.substring(0, playlist.id.indexOf('/')))
                .putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared, so its position, duration and title hold. */
    public boolean hasTrack() {
        return isPlaying() || isPaused();
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
