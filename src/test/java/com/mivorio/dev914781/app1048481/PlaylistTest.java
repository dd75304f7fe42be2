/*
 * Robolectric tests of Playlist on its own. They cover the repeat modes in advance and previous,
 * and shuffle order. They also save and read a list with PlaylistLoader and expand a feed entry
 * with PlaylistExpander against a local StubServer. tones builds a plain list whose every entry is
 * a track.
 */
package com.mivorio.dev914781.app1048481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import com.mivorio.dev914781.stubserver.StubServer;
import java.io.OutputStream;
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
        // Each entry's file, title and description are all "toneN.wav", so entries differ only by
        // N.
        String[] files = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "tone" + i + ".wav";
            types[i] = "track";
        }
        return new Playlist.PlaylistExpander("Test/playlist", "Tones").expand(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = tones(3);
        // With 3 tracks, index 2 is the last. An automatic advance (null) under OFF ends at -1,
        // while a MANUAL advance wraps to 0 and previous wraps back to 2.
        p.setCurrentIndex(2);
        p.advance(null);
        assertEquals("OFF ends after the last track", -1, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("the user's next wraps", 0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK keeps index 2 on an automatic advance, but a MANUAL advance still moves on,
        // here to 0. ALL_TRACKS wraps the automatic advance from 2 to 0.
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
        // Shuffling keeps the current track at 7 and changes the order of the other tracks.
        assertEquals(7, p.getCurrentIndex());
        assertFalse(p.hasSameOrder(sequential));
        Set<Integer> played = new HashSet<Integer>();
        // Twenty automatic advances visit twenty distinct indexes and then end at -1.
        for (int i = 0; i < 20; i++) {
            played.add(p.getCurrentIndex());
            p.advance(null);
        }
        assertEquals(20, played.size());
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(7);
        p.advance(Playlist.AdvanceReason.MANUAL);
        int second = p.getCurrentIndex();
        // After two manual steps, previous returns to the first one reached.
        p.advance(Playlist.AdvanceReason.MANUAL);
        p.previous();
        assertEquals(second, p.getCurrentIndex());
    }

    @Test
    public void aSavedPlaylistReadsBackAndACorruptFileIsReported() throws Exception {
        Playlist p = tones(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.shuffle();
        // The list is saved with shuffle on, ALL_TRACKS and index 2, and read back through a fresh
        // loader.
        new Playlist.PlaylistLoader(p).save(context, "Audio609123_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(context, "Audio609123_playlist.json");
        Playlist read = loader.createPlaylist(context);
        assertFalse(loader.isFailed());
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        // The list read back counts as the same playlist but is a different instance, and it keeps
        // the shuffled order.
        assertTrue(read.isSamePlaylist(p) && !read.isSameInstance(p) && read.hasSameOrder(p));
        assertEquals("Tones", read.title);
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);

        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // The truncated JSON makes read mark the loader as failed, and createPlaylist then returns
        // null.
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        loader = new Playlist.PlaylistLoader();
        loader.read(context, "bad.json");
        assertTrue(loader.isFailed());
        assertNull(loader.createPlaylist(context));
    }

    @Test
    public void expandReplacesTheFeedWithTheTracksItListsAndFailsWhenItCannotBeHad() throws Exception {
        // The server's port is read back with getPort to build the base URL.
        StubServer server = StubServer.start(0);
        try {
            String base = "http://127.0.0.1:" + server.getPort() + "/files/";
            Resources res = context.getResources();
            String[] files = res.getStringArray(R.array.Audio609123_track_files);
            // Entry 5 becomes a feed URL; the expanded list has 7 entries, whose entry 5 is the
            // feed's first track and entry 6 is titled "D4 tone (feed)".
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

            // A feed that cannot be fetched makes build return null.
            files[5] = base + "missing.xml";
            assertNull(new Playlist.PlaylistExpander("Audio609123/playlist", "Tones")
                    .expand(files, titles, descriptions, types).build());
        } finally {
            // The server is stopped even if an assertion fails.
            server.stop();
        }
    }
}
