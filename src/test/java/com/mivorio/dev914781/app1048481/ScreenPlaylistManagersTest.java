/*
 * Parameterized Robolectric tests run the same load and cancel scenarios against nine screens'
 * PlaylistManager IntentServices. Each manager class is found by name from the screen name. The
 * tests build its LOAD, EXPAND and CANCEL intents from the screen's action prefix and read back
 * the PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and ERROR broadcasts. A LOAD or EXPAND service is
 * created first and handled later. This lets a CANCEL reach it before its queued intent runs.
 */
package com.mivorio.dev914781.app1048481;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The screens' PlaylistManagers loading (not found, fresh, stale, unreadable) and cancelling, driven by the intents the screens
 * and AudioService send them (AudioScreenTest reaches expanding and saving).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaylistManagersTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each name needs a matching "<name>_PlaylistManager" class and four array resources
        // "<name>_track_*".
        return Arrays.asList(new Object[][] {{"Audio609123"}, {"Audio609124"}, {"Audio609127"}, {"Audio609151"}, {"Audio609153"},
                {"Audio609155"}, {"Audio609156"}, {"Audio609158"}, {"Audio609159"}});
    }

    static final String EXTRA = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> heard;
    private final String screen;
    private final String prefix;
    private final Class<? extends IntentService> manager;

    public ScreenPlaylistManagersTest(String screen) throws Exception {
        this.screen = screen;
        // For Audio609123 this gives
        // "com.mivorio.dev914781.app1048481.Audio609123.PlaylistManager.", followed by "action.X"
        // or "broadcast.X".
        prefix = "com.mivorio.dev914781.app1048481." + screen + ".PlaylistManager.";
        manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager")
                .asSubclass(IntentService.class);
    }

    @Before
    public void setUp() {
        heard = LocalBroadcasts.record(prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
    }

    /** The broadcasts heard, each as its name and the status it carries. */
    private String heard() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : heard) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The extra 10 characters skip "broadcast.", leaving names such as "PLAYLIST_LOADED".
            names.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
        }
        return names.toString();
    }

    private IntentServiceController<? extends IntentService> load(long maxAge) {
        Intent load = new Intent(prefix + "action.LOAD", null, app, manager)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // The service is only created here; the caller handles its intent, so it can send a CANCEL
        // in between.
        return Robolectric.buildIntentService(manager, load).create();
    }

    private void handle(IntentServiceController<? extends IntentService> controller) {
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's playlist built from its four arrays, as the screens build it. */
    static Playlist playlistOf(Context context, String screen) {
        // AudioServiceTest builds its playlist through this method too.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = screen + "/playlist";
        return expander.addTracks(context, array(context, screen + "_track_files"), array(context, screen + "_track_titles"),
                array(context, screen + "_track_descriptions"), array(context, screen + "_track_types")).build();
    }

    private static int array(Context context, String name) {
        // Resources.getIdentifier returns 0 when no such array exists.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    private Playlist savePlaylist() throws Exception {
        Playlist playlist = playlistOf(app, screen);
        new Playlist.PlaylistLoader(playlist).save(app, screen + "_playlist.json");
        return playlist;
    }

    /** The list the manager hands the screen with PLAYLIST_LOADED. */
    private Playlist currentPlaylist() throws Exception {
        Method get = manager.getDeclaredMethod("getCurrentPlaylist");
        get.setAccessible(true);
        // The method is static, so it is invoked with a null receiver.
        return (Playlist) get.invoke(null);
    }

    @Test
    public void loadNotFoundFreshStaleAndUnreadable() throws Exception {
        // First, with no file, the manager reports NOT_FOUND. Then a max age of 0 loads the fresh
        // save, and after 5 ms a max age of 1 reports STALE. Last, the truncated file gives
        // ERROR_LOADING.
        handle(load(0));
        Playlist saved = savePlaylist();
        handle(load(0));
        assertEquals(saved.id, currentPlaylist().id);
        Thread.sleep(5);
        handle(load(1));
        try (OutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes("UTF-8")); // cut off while it was written
        }
        handle(load(0));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED ERROR_LOADING]",
                heard());
    }

    @Test
    public void cancelStopsALoadInProgress() throws Exception {
        savePlaylist();
        IntentServiceController<? extends IntentService> controller = load(0);
        // The CANCEL reaches the service before its queued LOAD runs, so the load reports ERROR
        // CANCELLED_LOADING instead of a result.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
        handle(controller);
        assertEquals("[ERROR CANCELLED_LOADING]", heard());
    }

    @Test
    public void cancelStopsAnExpandThatFollows() throws Exception {
        savePlaylist();
        // A successful load comes first and adds PLAYLIST_LOADED. The EXPAND that follows is
        // cancelled before it runs, which gives ERROR CANCELLED_EXPANDING.
        handle(load(0));
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", array(app, screen + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(app, screen + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(app, screen + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(app, screen + "_track_types"));
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, expand).create();
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
        handle(controller);
        assertEquals("[PLAYLIST_LOADED, ERROR CANCELLED_EXPANDING]", heard());
    }
}
