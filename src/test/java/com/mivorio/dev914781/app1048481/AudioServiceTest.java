/*
 * Robolectric tests that drive AudioService the way the screens do, then check its local
 * broadcasts, its notification and its playback state. setUp gives every media source a length of
 * 1000 ms. It starts recording broadcasts, creates the service from a START intent and binds it.
 * It then installs a screen's playlist with retries and auto-play off. send delivers one command
 * intent and drains the main looper, and finishTrack moves the clock past the end of a track.
 * tearDown destroys the service so its receiver does not outlive the test.
 */
package com.mivorio.dev914781.app1048481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the screens drive it: START bind, setPlaylist, command intents, local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes for the service's action, extra and broadcast names; each full name is the prefix
     * followed by a suffix such as "PLAY" or "TRACK_INDEX".
     */
    static final String ACTION = "com.mivorio.dev914781.app1048481.audio.action.";
    static final String EXTRA = "com.mivorio.dev914781.app1048481.extra.";
    static final String BROADCAST = "com.mivorio.dev914781.app1048481.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver that LocalBroadcasts registers, in the order the broadcasts arrive.
     */
    private List<Intent> heard;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source reports a duration of 1000 ms and no preparation delay, so finishTrack
        // knows how long to wait.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // Recording starts before the service is built, so broadcasts sent from its creation and
        // binding are captured too.
        heard = LocalBroadcasts.record(BROADCAST, "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
        Intent start = new Intent(ACTION + "START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The instance comes from the binder's serviceReference, as a bound screen would reach it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
        playlist = ScreenPlaylistManagersTest.playlistOf(app, "Audio609123");
        service.setPlaylist(playlist);
        // The bad-source test checks that this is still 0 after a skip.
        service.retryCount = 0;
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        controller.destroy(); // its receiver would stay in LocalBroadcastManager's singleton
    }

    /** The broadcasts heard, each as its action's name and the extra it carries. */
    private List<String> heard() {
        // The extras are tried in order STATE, NOW_PLAYING_TEXT, ERROR_MESSAGE, then
        // SEEK_POSITION. For example, an ERROR intent whose message is "Unable to play X" becomes
        // "ERROR Unable to play X", and a POSITION_CHANGED intent with SEEK_POSITION 500 becomes
        // "POSITION_CHANGED 500".
        List<String> names = new ArrayList<String>();
        for (Intent intent : heard) {
            String extra = intent.getStringExtra(EXTRA + "STATE");
            extra = extra != null ? extra : intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
            extra = extra != null ? extra : intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            names.add(intent.getAction().substring(BROADCAST.length()) + (extra != null ? " " + extra
                    : intent.hasExtra(EXTRA + "SEEK_POSITION") ? " " + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1) : ""));
        }
        return names;
    }

    private void send(String action, int index) {
        // A negative index leaves out TRACK_INDEX.
        Intent intent = new Intent(ACTION + action, null, app, service.getClass());
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Draining the looper runs posted work and delivers the broadcasts before the caller
        // asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end (each track lasts 1000 ms). */
    private void finishTrack() {
        // 1100 ms is 100 ms beyond the 1000 ms that setUp gives each track, so its completion
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * The playing track's notification reopens the screen without auto-play; the end of a track goes through the
     * playlist's repeat rules (PlaylistTest has them all, and shuffle).
     */
    @Test
    public void theNotificationReopensTheScreenAndATrackThatEndsRepeatsUnderOneTrackMovesOnUnderOffAndTheLastStopsPlayback() {
        send("PLAY", 0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted for the first track; its content intent is read back as the
        // intent it wraps.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev914781.app1048481.Audio609123", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        // Under ONE_TRACK the finished track, A4 tone, plays again; under OFF the next one, C5
        // tone, follows.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals("A4 tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals("C5 tone", service.getCurrentItem().title);

        // Finishing the last index under OFF stops playback and clears the current item.
        send("PLAY", playlist.size() - 1);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(null, service.getCurrentItem());
    }

    @Test
    public void badSourceIsReportedByErrorAndSkipped() {
        AudioItem remote = playlist.getItem(3);
        // Setting this track's uri as a data source throws, so index 3 fails and playback moves on
        // to index 4.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote.uri), new IOException("404"));
        send("PLAY", 3);
        assertTrue(heard().contains("ERROR Unable to play " + remote.title));
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(0, service.retryCount);
    }

    @Test
    public void playFromFinishedDownloadReloadsTheListFirst() throws Exception {
        // The list is saved to a file and then cleared, so the PLAY intent has to load it back
        // through the manager.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio609123_playlist.json");
        service.setPlaylist(null);
        Intent load = Audio609123_PlaylistManager.createLoadIntent(app, "Audio609123_playlist.json");
        // The PLAY intent names the playlist id and the manager's prefix, and wraps the manager's
        // load intent in a PendingIntent.
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio609123_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        controller.withIntent(play).startCommand(0, 2);
        // The service fires that PendingIntent, which appears here as the next started service.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());

        // Running the manager on that intent loads the file, and idling delivers the result, after
        // which track 2, E5 tone, is playing.
        Robolectric.buildIntentService(Audio609123_PlaylistManager.class, sent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("E5 tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
