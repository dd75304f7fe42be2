package com.mivorio.dev914781.app1048481;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page (/7.html on the stream's host and port,
 * a comma list "current,status,peak,max,unique,bitrate,songtitle") and hands it to its Listener as a
 * TrackInfo2. On failure the listener gets onError(streamUri, code) and then TrackInfo2.empty().
 */
public class ShoutcastInfoTask extends MetadataTask<String> {
    /** The answer is not text (the server sent the stream itself, say). */
    public static final int NOT_TEXT = -1;
    /** The server could not be reached or the answer not read. */
    public static final int UNREACHABLE = -2;
    /** The answer is text but not a status page. */
    public static final int NOT_STATUS = -3;

    public interface Listener {
        /** The stream's status; TrackInfo2.empty() when there is none. */
        void onTrackInfoLoaded(TrackInfo2 info);

        /** Codes NOT_TEXT and NOT_STATUS: the server answered with something that is not its status.
         *  Else UNREACHABLE or the HTTP status code. */
        default void onError(String url, int code) {
        }
    }

    private final Listener listener;
    private String url;

    public ShoutcastInfoTask(Listener listener) {
        super(null);
        this.listener = listener;
    }

    /** Returns the TrackInfo2 or the error code. */
    @Override
    protected Object doInBackground(String... uris) {
        url = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast servers send the status page only to a browser, others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return code;
                }
                String type = connection.getContentType();
                if (type == null || !type.startsWith("text/")) {
                    return NOT_TEXT;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
                return new TrackInfo2(Integer.parseInt(fields[1]), Integer.parseInt(fields[0]),
                        Integer.parseInt(fields[4]), Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                        Integer.parseInt(fields[5]), fields[6]);
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return NOT_STATUS;
        } catch (IOException e) {
            return UNREACHABLE;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackInfo2) {
            listener.onTrackInfoLoaded((TrackInfo2) result);
        } else {
            listener.onError(url, (Integer) result);
            listener.onTrackInfoLoaded(TrackInfo2.empty());
        }
    }
}
