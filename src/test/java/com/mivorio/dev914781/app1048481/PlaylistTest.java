package com.mivorio.dev914781.app1048481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist tones(int count) {
        String[] files = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "tone" + i + ".wav";
            types[i] = "track";
        }
        return new Playlist.PlaylistExpander("Test/playlist", "Tones").expand(files, files, files, types).build();
    }

    @Test
    public void addTracksBuildsTheFirstScreensPlaylistFromItsArrays() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio609123/playlist_1048481_914781_609123";
        Playlist p = expander.addTracks(context, R.array.Audio609123_track_files, R.array.Audio609123_track_titles,
                R.array.Audio609123_track_descriptions, R.array.Audio609123_track_types).build();
        assertEquals(6, p.size());
        assertEquals("Audio609123", p.folder);
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.getItem(0).isAsset());
        assertTrue(p.getItem(3).isCacheable());
        assertTrue(p.getItem(4).type.isLiveStream());
        assertTrue(Playlist.isExpandable(context, R.array.Audio609123_track_types, R.array.Audio609123_track_files));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = tones(3);
        p.setCurrentIndex(2);
        p.advance(null);
        assertEquals("OFF ends after the last track", -1, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("the user's next wraps", 0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(null);
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.advance(null);
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachTrackOnce() {
        Playlist p = tones(20), sequential = tones(20);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(7);
        p.shuffle();
        assertEquals(7, p.getCurrentIndex());
        assertFalse(p.hasSameOrder(sequential));
        Set<Integer> played = new HashSet<Integer>();
        for (int i = 0; i < 20; i++) {
            played.add(p.getCurrentIndex());
            p.advance(null);
        }
        assertEquals(20, played.size());
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(7);
        p.advance(Playlist.AdvanceReason.MANUAL);
        int second = p.getCurrentIndex();
        p.advance(Playlist.AdvanceReason.MANUAL);
        p.previous();
        assertEquals(second, p.getCurrentIndex());
    }

    @Test
    public void lookupsOnBadIndexesGiveNothing() {
        Playlist p = tones(2);
        assertNull(p.getItem(-1));
        assertNull(p.getItem(2));
        assertNull(p.getItemKey(2));
        assertFalse(p.isCurrentIndex(-1));
        assertEquals(-1, p.indexOf("missing.wav"));
        assertEquals(1, p.indexOf(p.getItem(1)));
        p.setCurrentIndex(5);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
    }

    @Test
    public void aSavedPlaylistReadsBackAndMissingOrCorruptFilesAreReported() throws Exception {
        Playlist p = tones(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.shuffle();
        new Playlist.PlaylistLoader(p).save(context, "Audio609123_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(context, "Audio609123_playlist.json");
        Playlist read = loader.createPlaylist(context);
        assertFalse(loader.isFailed());
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        assertTrue(read.isSamePlaylist(p) && !read.isSameInstance(p) && read.hasSameOrder(p));
        assertEquals("Tones", read.title);
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);

        try {
            new Playlist.PlaylistLoader().read(context, "none.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        loader = new Playlist.PlaylistLoader();
        loader.read(context, "bad.json");
        assertTrue(loader.isFailed());
        assertNull(loader.createPlaylist(context));
    }

    @Test
    public void expandReplacesTheFeedWithTheTracksItListsAndFailsWhenItCannotBeHad() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/feed.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] feed = Files.readAllBytes(Paths.get("stubs/files/feed.xml"));
                exchange.sendResponseHeaders(200, feed.length);
                exchange.getResponseBody().write(feed);
                exchange.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
            Resources res = context.getResources();
            String[] files = res.getStringArray(R.array.Audio609123_track_files);
            files[5] = base + "feed.xml";
            String[] titles = res.getStringArray(R.array.Audio609123_track_titles);
            String[] descriptions = res.getStringArray(R.array.Audio609123_track_descriptions);
            String[] types = res.getStringArray(R.array.Audio609123_track_types);

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio609123/playlist", "Tones");
            Playlist p = expander.expand(files, titles, descriptions, types).build();
            assertFalse(expander.isRunning() || expander.isPending());
            assertEquals(7, p.size());
            assertEquals(base + "tone_b4.wav", p.getItemKey(5));
            assertEquals("D4 tone (feed)", p.getItem(6).title);

            files[5] = base + "missing.xml";
            assertNull(new Playlist.PlaylistExpander("Audio609123/playlist", "Tones")
                    .expand(files, titles, descriptions, types).build());
        } finally {
            server.stop(0);
        }
    }
}
