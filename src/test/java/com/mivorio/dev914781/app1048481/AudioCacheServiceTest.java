/*
 * Drives AudioCacheService through the binder a screen gets and through its intents. A loopback
 * HttpServer meanwhile serves 3 MB audio bodies, an HTML page, a 404, and a download that stops
 * halfway until released. Broadcasts under the package prefix are recorded, and received() and
 * errors() pick out those of one action and key. Each test calls download(), or deliver() and
 * settle() on StartedServices, before it reads states, files and broadcasts. tearDown releases the
 * held handler and clears the static cache table, so each test begins with no index.
 */
package com.mivorio.dev914781.app1048481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The offline cache as the screens drive it: AudioCacheService's binder and intents, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the service uses, e.g. P + "extra.FROM_URI".
     */
    static final String P = "com.mivorio.dev914781.app1048481.";
    static final int SIZE = 3 * 1024 * 1024;  // over FileDownloader's 2 MB progress interval

    HttpServer server;
    /**
     * slowStarted opens once the handler has sent half of /slow.mp3; slowRelease lets it finish,
     * and the handler waits at most 10 seconds for it.
     */
    final CountDownLatch slowStarted = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
    final List<String> served = Collections.synchronizedList(new ArrayList<String>());
    List<Intent> broadcasts;
    final StartedServices started = new StartedServices();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    CacheBinding cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                served.add(path);
                // Only /page.mp3 is labelled HTML and every other path audio, so the cache's type
                // check fails for that path alone.
                exchange.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                int status = path.equals("/missing.mp3") ? 404 : 200;
                // A 404 gets length -1, which HttpServer takes as no body; a 200 announces the
                // full SIZE.
                exchange.sendResponseHeaders(status, status == 200 ? SIZE : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    // 3 MB in 64 KiB chunks is 48 writes, and SIZE / 2 = 1572864 is exactly 24
                    // chunks, so the /slow.mp3 pause is hit once, before the 25th chunk.
                    for (int sent = 0; status == 200 && sent < SIZE; sent += 65536) {
                        if (path.equals("/slow.mp3") && sent == SIZE / 2) {
                            slowStarted.countDown();
                            slowRelease.await(10, TimeUnit.SECONDS);
                        }
                        out.write(new byte[65536]);
                    }
                } catch (InterruptedException | java.io.IOException e) {
                    // the client stopped reading
                }
            }
        });
        server.start();
        broadcasts = LocalBroadcasts.record(P, "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.PROGRESS",
                "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED");
        bind();
    }

    @After
    public void tearDown() {
        // Frees a handler still held at the halfway point before the server is stopped.
        slowRelease.countDown();
        controller.destroy();
        started.destroy();
        server.stop(0);
        AudioCacheService.putCacheMap("audio_cache.dat", null);  // the static table outlives the test
    }

    /** What a screen does on connecting: take the service from the binder and name the cache index. */
    void bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The binder of a START intent carries a reference to the CacheBinding that screens call;
        // the test keeps it as cache.
        cache = (CacheBinding) ((ServiceBinder<?>) service.onBind(new Intent(P + "AudioCache.action.START"))).serviceReference.get();
        service.save("audio_cache.dat");
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The broadcasts of that action that name the key (as FROM_URI or FILENAME). */
    List<Intent> received(String action, String key) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : broadcasts) {
            // A broadcast matches when its action does and the key is its source uri or its index
            // file name, so one helper serves both download and index events.
            if (i.getAction().equals(P + action) && (key.equals(i.getStringExtra(P + "extra.FROM_URI"))
                    || key.equals(i.getStringExtra(P + "extra.FILENAME")))) {
                found.add(i);
            }
        }
        return found;
    }

    /** The cache's ERROR broadcasts for a download, which name the track as FILE with the downloader's message (a missing index sends an empty FILE). */
    List<Intent> errors() {
        List<Intent> found = new ArrayList<>();
        for (Intent i : broadcasts) {
            // An ERROR with an empty FILE is no download failure and is left out; the rest keep
            // their broadcast order.
            if (i.getAction().equals(P + "AudioCache.broadcast.ERROR") && !"".equals(i.getStringExtra(P + "extra.FILE"))) found.add(i);
        }
        return found;
    }

    static String extra(List<Intent> intents, String name) {
        return intents.get(0).getStringExtra(P + "extra." + name);
    }

    String download(String url) throws Exception {
        assertTrue(cache.download(url, false, false, null));
        started.settle();
        return cache.getFilePath(url);
    }

    @Test
    public void aDownloadReportsItsProgress() throws Exception {
        String url = url("/track.mp3");
        download(url);
        Intent progress = received("FileDownloader.broadcast.PROGRESS", url).get(0);
        long bytes = progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0);
        // The first PROGRESS comes after at least 2 MB and before all 3 MB, since the progress
        // interval is 2 MB.
        assertTrue(bytes >= 2 * 1024 * 1024 && bytes < SIZE);
        assertEquals(SIZE, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
    }

    @Test
    public void aTrackAlreadyInTheCacheIsNotFetchedAgain() throws Exception {
        String url = url("/track.mp3");
        String path = download(url);
        // The repeated request is still accepted but starts no service; the answer comes as an
        // ALREADY_IN_CACHE broadcast once the main looper runs, and the server saw one request in
        // all.
        assertTrue(cache.download(url, false, false, null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, extra(received("AudioCache.broadcast.ALREADY_IN_CACHE", url), "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, served.size());
    }

    @Test
    public void anUnacceptableTypeAndAMissingFileAreErrors() throws Exception {
        for (String url : new String[]{url("/page.mp3"), url("/missing.mp3")}) {
            String path = download(url);
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
            assertFalse(cache.isCached(url));
            // Neither the final file nor its .part copy may remain after a failed download.
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
        }
        List<Intent> errors = errors();
        // Errors come in request order: the HTML page first, with its content type in the message,
        // then the 404.
        assertEquals(url("/page.mp3"), extra(errors, "FILE"));
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndSkipsAQueuedOne() throws Exception {
        String slow = url("/slow.mp3"), queued = url("/track.mp3");
        cache.download(slow, false, false, null);
        cache.download(queued, false, false, null);
        started.deliver();
        // The cancels are sent only once the server is halfway through /slow.mp3, so they hit a
        // running download while /track.mp3 is still queued.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        service.cancelDownload(slow);
        service.cancelDownload(queued);
        started.deliver();
        slowRelease.countDown();
        started.settle();
        for (String url : new String[]{slow, queued}) {
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
            String path = cache.getFilePath(url);
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
            assertEquals(1, received("FileDownloader.broadcast.CANCELLED", url).size());
        }
        assertEquals(0, errors().size());
        // The queued track was cancelled before its turn, so the server never got a request for
        // it.
        assertFalse(served.contains("/track.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theCacheIndexIsSavedAndLoadedBack() throws Exception {
        String url = url("/track.mp3");
        String path = download(url);  // the download's end saves the index
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        started.settle();
        // Two SAVED broadcasts: one from the end of the download, one from the SAVE_CACHE command.
        assertEquals(2, received("AudioCache.broadcast.SAVED", "audio_cache.dat").size());
        controller.destroy();
        // With the static table cleared, the rebind has to read the index back from its file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);  // a new process
        bind();
        started.settle();
        assertEquals(1, received("AudioCache.broadcast.LOADED", "audio_cache.dat").size());
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getFilePath(url));
    }
}
