package com.mivorio.dev914781.app1048481;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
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
 * The other screens' PlaylistManagers loading (not found, fresh, stale) and cancelling, driven by the intents the
 * screens and AudioService send them (the screens' own tests reach expanding and saving).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaylistManagersTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{"Audio609124"}, {"Audio609127"}, {"Audio609151"}, {"Audio609153"},
                {"Audio609155"}, {"Audio609156"}, {"Audio609158"}, {"Audio609159"}});
    }

    static final String EXTRA = "com.mivorio.dev914781.app1048481.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    private final String screen;
    private final String prefix;
    private final Class<? extends IntentService> manager;

    public ScreenPlaylistManagersTest(String screen) throws Exception {
        this.screen = screen;
        prefix = "com.mivorio.dev914781.app1048481." + screen + ".PlaylistManager.";
        manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager")
                .asSubclass(IntentService.class);
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                heard.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private IntentServiceController<? extends IntentService> load(long maxAge) {
        Intent load = new Intent(prefix + "action.LOAD", null, app, manager)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return Robolectric.buildIntentService(manager, load).create();
    }

    private void handle(IntentServiceController<? extends IntentService> controller) {
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void savePlaylist() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = screen + "/playlist";
        expander = expander.addTracks(app, res("_track_files"), res("_track_titles"), res("_track_descriptions"),
                res("_track_types"));
        new Playlist.PlaylistLoader(expander.build()).save(app, screen + "_playlist.json");
    }

    private int res(String suffix) {
        return app.getResources().getIdentifier(screen + suffix, "array", app.getPackageName());
    }

    @Test
    public void loadNotFoundFreshAndStale() throws Exception {
        handle(load(0));
        savePlaylist();
        handle(load(0));
        Thread.sleep(5);
        handle(load(1));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED STALE]", heard.toString());
    }

    @Test
    public void cancelStopsALoadInProgress() throws Exception {
        savePlaylist();
        IntentServiceController<? extends IntentService> controller = load(0);
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
        handle(controller);
        assertEquals("[ERROR CANCELLED_LOADING]", heard.toString());
    }
}
