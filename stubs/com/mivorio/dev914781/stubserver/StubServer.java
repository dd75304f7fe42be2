package com.mivorio.dev914781.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not part of the app: a small local HTTP server in place of the remote audio host and the
 * Shoutcast (v1) stream server that the playlists point at. It listens on 127.0.0.1 only, on the port
 * of the system property stub.port (default 8765), and serves
 * - /files/NAME: the file NAME of the folder stub.files (default stubs/files);
 * - /live: the live stream, the file remote_tone.wav of that folder; each client counts as a listener
 *   while it is fed;
 * - /7.html: the stream's status page "current,status,peak,max,unique,bitrate,songtitle" from the
 *   fields below (the listeners counted by /live; a test may set them all); like Shoutcast, only a
 *   browser (User-Agent Mozilla) gets it, other clients get the stream.
 * Start by hand: mvn -q -o compile && java -cp target/classes com.mivorio.dev914781.stubserver.StubServer
 */
public final class StubServer implements HttpHandler {
    public volatile int status = 1;
    public volatile int currentListeners;
    public volatile int uniqueListeners;
    public volatile int peakListeners;
    public volatile int maxListeners = 32;
    public volatile int bitrate = 128; // kbit/s of the tone: 8 kHz, 16 bit, mono
    public volatile String songTitle = "Plain tone 440 Hz";
    private final Set<String> listenerAddresses = new HashSet<String>();
    private final File folder;
    private final HttpServer server;

    private StubServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts a server on the port of the system property stub.port (default 8765). */
    public static StubServer start() throws IOException {
        return start(Integer.getInteger("stub.port", 8765));
    }

    /** Starts a server on the port (0: any free one), its folder from stub.files. */
    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(port, new File(System.getProperty("stub.files", "stubs/files")));
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        try {
            if (path.equals("/7.html") && agent != null && agent.contains("Mozilla")) {
                String page;
                synchronized (this) {
                    page = currentListeners + "," + status + "," + peakListeners + "," + maxListeners + ","
                            + uniqueListeners + "," + bitrate + "," + songTitle;
                }
                send(exchange, "text/html", ("<html><body>" + page + "</body></html>").getBytes("UTF-8"));
            } else if (path.equals("/live") || path.equals("/7.html")) {
                synchronized (this) {
                    peakListeners = Math.max(peakListeners, ++currentListeners);
                    if (listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress())) {
                        uniqueListeners++;
                    }
                }
                try {
                    send(exchange, "audio/x-wav", Files.readAllBytes(new File(folder, "remote_tone.wav").toPath()));
                } finally {
                    synchronized (this) {
                        currentListeners--;
                    }
                }
            } else {
                File file = new File(folder, new File(path).getName());
                if (!path.startsWith("/files/") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                send(exchange, path.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg",
                        Files.readAllBytes(file.toPath()));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start();
        System.out.println("Stub server on http://127.0.0.1:" + stub.getPort() + "/ (files, /live, /7.html)");
    }
}
