/*
 * Runs the same user journeys against each audio screen in screens(), one parameter row per screen
 * and its PlaylistManager service. setUp starts the stub server and gives every media source a 60
 * second length. It also hands the screen's bindService calls the binders of the AudioService and
 * AudioCacheService created here, so assertions read the very services the screen drives. open()
 * launches the screen as a tap in the home list does, and await() steps the main looper, runs the
 * services started meanwhile and polls a condition. Tests chain these with contextMenu(),
 * infoWith() and refreshAfterTheDialog() to drive menus, dialogs and the playlist refresh.
 */
package com.mivorio.dev914781.app1048481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mivorio.dev914781.stubserver.StubServer;
import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the audio screens, each driven as the app drives it: opened from the home screen, with
 * the real AudioService and AudioCacheService bound, the started services run, and the stub server
 * (stubs/) serving the remote tracks, the feed and the live stream. A screen joins by adding its row
 * (screen, its PlaylistManager); its playlist starts with two assets and holds the stub server's
 * remote_tone.wav, its live stream and a feed (the refresh job needs an expandable list).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AudioScreenTest {
    /**
     * Each run is named by the screen class, the first item of its row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio609123.class, Audio609123_PlaylistManager.class},
                {Audio609124.class, Audio609124_PlaylistManager.class},
                {Audio609127.class, Audio609127_PlaylistManager.class},
                {Audio609151.class, Audio609151_PlaylistManager.class},
                {Audio609153.class, Audio609153_PlaylistManager.class},
                {Audio609155.class, Audio609155_PlaylistManager.class},
                {Audio609156.class, Audio609156_PlaylistManager.class},
                {Audio609158.class, Audio609158_PlaylistManager.class},
                {Audio609159.class, Audio609159_PlaylistManager.class},
        });
    }

    private final Class<? extends MivorioActivity> screenClass;
    private final Class<? extends Service> managerClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ServiceController<AudioService> playerController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;
    private String[] titles;

    public AudioScreenTest(Class<? extends MivorioActivity> screenClass, Class<? extends Service> managerClass) {
        this.screenClass = screenClass;
        this.managerClass = managerClass;
    }

    @Before
    public void setUp() throws Exception {
        // Tries every 100 ms, up to 600 times, about a minute, before the BindException is thrown
        // on.
        for (int tries = 1; server == null; tries++) {
            try {
                server = StubServer.start();
            } catch (BindException e) { // another run on this machine holds the playlists' port for a while
                if (tries == 600) throw e;
                Thread.sleep(100);
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source reports a length of 60000 ms and no preparation delay, so the
                // seek to 30000 lands inside the track.
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        playerController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        player = playerController.get();
        cache = cacheController.get();
        Intent start = new Intent("com.mivorio.dev914781.app1048481.audio.action.START", null, app, AudioService.class);
        // A bindService with this intent then receives the binder of the player created above, not
        // a fresh instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), player.onBind(start));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
        // The titles the screen's playlist shows, from the screen's own array resource, e.g.
        // Audio609155_track_titles.
        titles = app.getResources().getStringArray(res("_track_titles", "array"));
    }

    /**
     * The services' receivers stay in LocalBroadcastManager's singleton and the cache index in AudioCacheService's
     * static table unless the test ends them: the next test starts as a new process would.
     */
    @After
    public void tearDown() {
        try {
            if (controller != null) controller.pause().stop().destroy();
            playerController.destroy();
            cacheController.destroy();
        } finally {
            server.stop();
            AudioCacheService.putCacheMap(PlaylistAdapter.CACHE_FILENAME, null);
        }
    }

    private void open() throws Exception {
        open(new Intent());
    }

    /** Taps the screen in the home screen's list, starts the activity so opened (with the extras) and waits for its playlist. */
    private void open(Intent extras) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Activity000.class.getName(), launch.getComponent().getClassName()); // the launcher is the home screen
        Activity home = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The row to tap is the screen's position in Activity000.SCREENS, matching the home list's
        // order.
        int index = Arrays.asList(Activity000.SCREENS).indexOf(screenClass);
        list.performItemClick(list.getChildAt(index), index, index);
        // The screen is built from the intent the home screen started, so it gets what the tap put
        // there plus the test's extras.
        controller = Robolectric.buildActivity(screenClass, shadowOf(home).getNextStartedActivity().putExtras(extras)).setup();
        screen = controller.get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return rows().getChildCount() > 0;
            }
        });
    }

    /** The screen's own resource Audio6091xx + suffix. */
    private int res(String suffix, String type) {
        // getIdentifier returns 0 when the screen has no resource of that name.
        return app.getResources().getIdentifier(screenClass.getSimpleName() + suffix, type, app.getPackageName());
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Callable<Boolean> playing(final int index) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Both must hold, so a paused player or a player on another track keeps await()
                // going.
                return player.isPlaying() && player.getPlaylist().getCurrentIndex() == index;
            }
        };
    }

    private Callable<Boolean> cached(final String uri, final boolean cached) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return cache.isCached(uri) == cached;
            }
        };
    }

    /** Runs the main looper, the services started meanwhile and the background tasks until the condition holds. */
    private void await(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds, each advancing the main looper clock by 10 ms and sleeping 5 ms, so
        // a condition gets about 10 s of looper time before the timeout.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Robolectric only records started services, so the loop empties that queue and
            // delivers each intent before the condition is checked.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (cls == AudioService.class) {
                    // Start commands go to the instance bound to the screen, so playback state
                    // stays in one object.
                    player.onStartCommand(intent, 0, 0);
                } else if (cls == AudioCacheService.class) {
                    if (intent.getAction() != null) cache.onStartCommand(intent, 0, 0); // Robolectric records binds as starts
                } else if (IntentService.class.isAssignableFrom(cls)) {
                    // IntentService work runs at once, on this thread, through handleIntent.
                    Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent();
                } else {
                    // Any other service is built fresh for each intent and gets one start command.
                    Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 0);
                }
            }
            if (condition.call()) return;
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    /** Long-presses a row and picks the entry of its context menu that has the title. */
    private void contextMenu(int row, int title) {
        rows().getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their shown title, not their position, which differs between
            // screens' menus.
            if (((MenuItem) items.getItem(i)).getTitle().equals(app.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + app.getString(title));
    }

    /** Waits for the info dialog that shows the view. */
    private View infoWith(final int id) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The dialog must be showing and hold the view, so an earlier dialog of another
                // kind does not end the wait.
                return dialog.isShowing() && dialog.findViewById(id) != null;
            }
        });
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Refresh in the action bar, when it is a button and not its action view (a spinner). */
    private boolean refreshIsAButton() {
        return screen.getWindow().getDecorView().findViewById(R.id.refresh) instanceof ActionMenuItemView;
    }

    /** Closes the info dialog and taps Refresh, which is to expand the playlist. */
    private void refreshAfterTheDialog() throws Exception {
        screen.removeDialog(2); // Robolectric's showDialog prepares a managed dialog only when it creates it
        assertTrue(refreshIsAButton());
        screen.getWindow().getDecorView().findViewById(R.id.refresh).performClick();
        // peek leaves the intent queued, so await() still delivers it to the manager.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(managerClass.getName(), expand.getComponent().getClassName());
        assertTrue(expand.getAction().endsWith(".action.EXPAND"));
        // While the playlist expands, the refresh item shows its spinner; the button coming back
        // marks the end.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return refreshIsAButton();
            }
        });
    }

    private int rowOf(String uriPart) {
        // The first playlist item whose uri contains the part; its playlist index is also its row.
        for (int i = 0; i < player.getPlaylist().size(); i++) {
            if (player.getPlaylist().getItem(i).uri.contains(uriPart)) return i;
        }
        throw new AssertionError("no track " + uriPart);
    }

    @Test
    public void theHomeScreenOpensTheScreenWithItsPlaylistAndUpLeadsBack() throws Exception {
        open();
        assertEquals(app.getString(res("_activity_title", "string")), screen.getTitle().toString());
        assertEquals(titles[0], text(rows().getChildAt(0), R.id.row_title));
        assertEquals(player.getPlaylist().size(), rows().getAdapter().getItemCount());
        // the banner slot: the ad SDK stand-in has no ad, so it stays hidden and empty
        assertEquals(View.GONE, screen.findViewById(R.id.bannerAdStaticContainer).getVisibility());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        // Up starts the home screen and finishes this one.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        open();
        rows().getChildAt(1).performClick();
        await(playing(1));
        assertEquals(titles[1], player.getCurrentItem().title);
        assertEquals(player.getNowPlayingText(), text(screen.getWindow().getDecorView(), R.id.track_title));
        // The tapped row is marked as the current one.
        assertEquals(app.getString(R.string.row_state_current), text(rows().getChildAt(1), R.id.row_state));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        open(new Intent().putExtra("AutoPlayTrack", 1));
        await(playing(1));
    }

    @Test
    public void pauseResumeNextPreviousSeekRewindAndStop() throws Exception {
        open();
        await(playing(0));
        screen.findViewById(R.id.pause).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // A paused player shows the play button and hides the elapsed time as INVISIBLE,
                // which keeps its space.
                return player.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE
                        && screen.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
            }
        });
        screen.findViewById(R.id.play).performClick();
        await(playing(0));
        screen.findViewById(R.id.next).performClick();
        await(playing(1));
        screen.findViewById(R.id.prev).performClick();
        await(playing(0));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; 30000 ms is the middle of the 60 s track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return player.getPosition() >= 30000;
            }
        });
        // TimeFormat.format(30000) gives 30 seconds, 30 / 60 = 0 minutes and 30 % 60 = 30, so
        // "0:30".
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
        contextMenu(0, R.string.audio_context_menu_rewind);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return player.getPosition() < 30000;
            }
        });
        shadowOf(screen).clickMenuItem(R.id.stop);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // After stop the title line is emptied.
                return player.isStopped() && "".equals(text(screen.getWindow().getDecorView(), R.id.track_title));
            }
        });
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // Destroying and reopening the screen shows the modes are kept outside the activity; the
        // menu is built and prepared by hand to read their checks.
        controller.pause().stop().destroy();
        open();
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetAndOfTheLiveStream() throws Exception {
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        View info = infoWith(R.id.title_text);
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals(player.getPlaylist().getItem(0).description, text(info, R.id.description_text));
        // Closing the dialog and refreshing expands the playlist before the live stream's row is
        // looked up.
        refreshAfterTheDialog();
        contextMenu(rowOf("/live"), R.string.audio_context_menu_track_info);
        // Only the live stream's dialog has the shoutcast line, so the wait ends on that dialog
        // and not on the earlier one.
        info = infoWith(R.id.shoutcast_text);
        assertTrue(text(info, R.id.title_text).endsWith(server.songTitle));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        // The status line starts with the online text and contains the bitrate string filled in
        // with the stub server's bitrate.
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, server.bitrate)));
        refreshAfterTheDialog();
    }

    @Test
    public void trackInfoShowsTheTagsOfARemoteFileAndWhatTheScreenHasOfOneThatCannotBeRead() throws Exception {
        open();
        int remote = rowOf("/files/remote_tone.wav");
        // The retriever shadow keys its data by source, built here from the playlist uri with no
        // headers, as the screen's read is.
        DataSource source = DataSource.toDataSource(player.getPlaylist().getItem(remote).uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        contextMenu(remote, R.string.audio_context_menu_track_info);
        View info = infoWith(R.id.artist_text);
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        refreshAfterTheDialog();

        // the file is gone from the server: the retriever can't read it
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException());
        contextMenu(remote, R.string.audio_context_menu_track_info);
        // Audio609156 answers an unreadable file with a toast; every other screen still opens the
        // dialog with the playlist title and empty tags.
        if (screenClass == Audio609156.class) {
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } else {
            info = infoWith(R.id.title_text);
            assertEquals(player.getPlaylist().getItem(remote).title, text(info, R.id.title_text));
            assertEquals("", text(info, R.id.artist_text));
        }
        refreshAfterTheDialog();
    }

    @Test
    public void setAsRingtoneAsksForStorageThenSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // Picking the entry first asks for WRITE_EXTERNAL_STORAGE; the test grants it and feeds
        // the result back as the system would.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The ringtone setting is filled in once the track has been set; await() polls for
                // it.
                return Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null;
            }
        });
    }

    @Test
    public void shareTellsWhatIsPlaying() throws Exception {
        open();
        await(playing(0));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is listening_to filled in with the player's now playing text.
        assertEquals(app.getString(R.string.listening_to, player.getNowPlayingText()), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist() throws Exception {
        open();
        final File saved = app.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json");
        // The file was written when the screen opened; deleting it means its return proves the
        // refresh saved again.
        assertTrue(saved.delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(managerClass.getName(), expand.getComponent().getClassName());
        assertTrue(expand.getAction().endsWith(".action.EXPAND"));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return saved.exists();
            }
        });
        // After expanding, the list shows as many rows as the player's playlist holds.
        assertEquals(player.getPlaylist().size(), rows().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Right after open, before any await(), the screen reports that it has no current track.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemoteTrackIsDownloadedFromTheContextMenuThenPlayedFromTheCacheAndItsCopyDeleted() throws Exception {
        open();
        final int remote = rowOf("/files/remote_tone.wav");
        final String uri = player.getPlaylist().getItem(remote).uri;
        contextMenu(remote, R.string.audio_context_menu_download_and_play);
        await(playing(remote));
        assertTrue(cache.isCached(uri));
        // A copy with content must exist for the cached uri.
        assertTrue(new File(cache.getFilePath(uri)).length() > 0);
        // The player not streaming shows it played the local copy rather than the remote uri.
        assertFalse(player.isStreaming());
        contextMenu(remote, R.string.audio_context_menu_delete);
        await(cached(uri, false));
    }

    @Test
    public void returningToTheScreenDropsTheMarkOfACopyWhoseFileIsGone() throws Exception {
        open();
        final String uri = player.getPlaylist().getItem(rowOf("/files/remote_tone.wav")).uri;
        contextMenu(rowOf("/files/remote_tone.wav"), R.string.audio_context_menu_download);
        await(cached(uri, true));
        controller.pause().stop();
        // The copy's file is removed while the screen is stopped, so only the sync on return can
        // notice.
        assertTrue(new File(cache.getFilePath(uri)).delete());
        controller.restart().start().resume(); // binds the cache service, whose connection runs the CacheSyncTask
        await(cached(uri, false));
    }

    @Test
    public void aScreenWhoseServiceIsNotBoundYetMovesOnlyItsOwnCursor() throws Exception {
        // Binding AudioService fails, so the screen runs without a player.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        open();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.play).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Next and play move only the screen's own cursor to row 1, shown as current; the
                // player stays idle and the title line shows no_track.
                return app.getString(R.string.row_state_current).equals(text(rows().getChildAt(1), R.id.row_state));
            }
        });
        assertEquals(app.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
        assertFalse(player.isPlaying());
    }
}
