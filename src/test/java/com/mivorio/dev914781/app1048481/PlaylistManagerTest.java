package com.mivorio.dev914781.app1048481;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev914781.stubserver.StubServer;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio609123_PlaylistManager handling the intents the first screen sends it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PREFIX = Audio609123_PlaylistManager.getActionPrefix();
    static final String EXTRA = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.";
    static final String FILE = "Audio609123_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private PlaylistStatus handle(Audio609123_PlaylistManager manager, Intent intent) {
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return Audio609123_PlaylistManager.getStatus(app);
    }

    private PlaylistStatus handle(Intent intent) {
        return handle(Robolectric.buildIntentService(Audio609123_PlaylistManager.class).create().get(), intent);
    }

    @Test
    public void loadNotFoundFreshAndStale() throws Exception {
        assertEquals(PlaylistStatus.NOT_FOUND, handle(Audio609123_PlaylistManager.createLoadIntent(app, FILE)));
        Playlist saved = AudioServiceTest.firstScreenPlaylist(app);
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        assertEquals(PlaylistStatus.FRESH, handle(Audio609123_PlaylistManager.createLoadIntent(app, FILE)));
        assertEquals(saved.id, Audio609123_PlaylistManager.getCurrentPlaylist().id);

        Thread.sleep(5);
        Intent stale = Audio609123_PlaylistManager.createLoadIntent(app, FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals(PlaylistStatus.STALE, handle(stale));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED STALE]", heard.toString());
    }

    @Test
    public void expandFeedThenSaveAndSaveWithoutFilenameFails() throws Exception {
        // the feed entry of the first screen's list points at the stub server's port on this machine
        StubServer server = null;
        try {
            server = StubServer.start(8765);
        } catch (BindException e) {
            // a stub server started by another run (StartApp) serves the same files there
        }
        try {
            Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
            placeholder.key = "Audio609123/playlist_1048481_914781_609123";
            Audio609123_PlaylistManager.setCurrentPlaylist(placeholder.build());
            Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio609123_PlaylistManager.class)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio609123_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio609123_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio609123_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio609123_track_types)
                    .putExtra(EXTRA + "FILENAME", FILE)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            assertEquals(PlaylistStatus.SAVED, handle(expand));
        } finally {
            if (server != null) {
                server.stop();
            }
        }
        Playlist expanded = Audio609123_PlaylistManager.getCurrentPlaylist();
        assertEquals(7, expanded.size());
        Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
        file.read(app, FILE);
        assertEquals(expanded.getItemKey(6), file.createPlaylist(app).getItemKey(6));

        Intent save = new Intent(PREFIX + "action.SAVE", null, app, Audio609123_PlaylistManager.class);
        assertEquals(PlaylistStatus.ERROR_SAVING, handle(save));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR ERROR_SAVING]", heard.toString());
    }

    @Test
    public void cancelStopsALoadInProgress() throws Exception {
        new Playlist.PlaylistLoader(AudioServiceTest.firstScreenPlaylist(app)).save(app, FILE);
        Audio609123_PlaylistManager manager = Robolectric.buildIntentService(Audio609123_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio609123_PlaylistManager.class), 0, 1);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, handle(manager, Audio609123_PlaylistManager.createLoadIntent(app, FILE)));
        assertEquals("[ERROR CANCELLED_LOADING]", heard.toString());
    }
}
