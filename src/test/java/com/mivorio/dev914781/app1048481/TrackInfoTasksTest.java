/*
 * Runs three AsyncTasks: asset metadata, stream metadata and Shoutcast status. Each reports to a
 * listener that appends to the shared calls list. The tests then compare that list with the
 * expected values, in order. Tags arrive as four-element lists and status as TrackInfo2 objects.
 * Errors arrive as strings of the URL and the code.
 */
package com.mivorio.dev914781.app1048481;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.mivorio.dev914781.stubserver.StubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * One list shared by both listeners, so a test's assertion also checks the order of callbacks.
     */
    private final List<Object> calls = new ArrayList<Object>();

    private final MetadataTask.Listener tags = new MetadataTask.Listener() {
        @Override
        public void onMetadataLoaded(String title, String artist, String album, String year) {
            // A 4-element list lets a whole answer, nulls included, be compared with
            // Arrays.asList.
            calls.add(Arrays.asList(title, artist, album, year));
        }
    };

    private final ShoutcastInfoTask.Listener status = new ShoutcastInfoTask.Listener() {
        @Override
        public void onTrackInfoLoaded(TrackInfo2 info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    /**
     * get blocks until the background work ends; idling the main looper then runs the result step,
     * which calls the listener, before the test asserts.
     */
    @SafeVarargs
    private final <P> void run(AsyncTask<P, ?, ?> task, P... source) throws Exception {
        task.execute(source).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tags of a remote file reach the screens' dialog in AudioScreenTest; an asset's, only here. */
    @Test
    public void tagsOfAnAssetReachTheListenerAndASourceThatCannotBeReadGivesNone() throws Exception {
        File file = new File("stubs/files/remote_tone.wav");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow's tags are keyed by this source: descriptor, offset 0 and full file length,
        // matching the AssetFileDescriptor above.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Asset");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
        run(new AssetMetadataTask(tags), asset);
        // a source that can't be read still answers, with no tags (the screen then shows the item's own)
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.mp3"),
                new IllegalArgumentException());
        // The exception added above is thrown for this path, and the expected callback is four
        // nulls.
        run(new StreamMetadataTask(tags), "/no/such.mp3");

        assertEquals(Arrays.asList(Arrays.asList("Asset", "Artist", "Album", "2020"), Arrays.asList(null, null, null, null)),
                calls);
    }

    @Test
    public void liveStreamStatusIsParsedFromTheStubServer() throws Exception {
        // Port 0 takes any free port, so this server does not clash with one on the default port.
        StubServer server = StubServer.start(0);
        try {
            String live = "http://127.0.0.1:" + server.getPort() + "/live";
            server.currentListeners = 3;
            server.uniqueListeners = 5;
            server.peakListeners = 7;
            server.maxListeners = 50;
            server.bitrate = 64;
            // status is left at the stub's default 1, and the stub renders the page as
            // "3,1,7,50,5,64,Tone, slow": current, status, peak, max, unique, bitrate, title.
            server.songTitle = "Tone, slow";
            run(new ShoutcastInfoTask(status), live);
        } finally {
            server.stop();
        }
        TrackInfo2 info = (TrackInfo2) calls.get(0);
        // The title keeps its own comma, so parsing must treat everything after the sixth field as
        // the title.
        assertEquals(Arrays.asList(1, 3, 5, 7, 50, 64, "Tone, slow"), Arrays.asList(info.status,
                info.currentListeners, info.uniqueListeners, info.peakListeners, info.maxListeners,
                info.bitrate, info.getSongTitle()));
    }

    @Test
    public void answersThatAreNoStatusAndUnreachableServersReportTheirCode() throws Exception {
        // A one-element array, so the handler sees the type changed between the two runs.
        final String[] type = {"text/html"};
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "<html><body>Welcome</body></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", type[0]);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        other.start();
        String page = "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
        try {
            run(new ShoutcastInfoTask(status), page);
            // The same page, now answering with audio, is expected to give code -1 instead of the
            // -3 for HTML.
            type[0] = "audio/mpeg";
            run(new ShoutcastInfoTask(status), page);
        } finally {
            other.stop(0);
        }
        // Takes a free loopback port and closes it at once, so the URL points at a port with no
        // listener.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        run(new ShoutcastInfoTask(status), closed);

        // Each failing run gives two callbacks: onError with its code, then an empty TrackInfo2.
        assertEquals(Arrays.asList(page + " -3", TrackInfo2.empty(), page + " -1", TrackInfo2.empty(),
                closed + " -2", TrackInfo2.empty()), calls);
    }
}
