package com.mivorio.dev914781.app1048481;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file with an HTTP GET (redirects followed). The body goes to a ".part" file
 * that takes the target's name only when it is complete, so a failed or cancelled download never
 * leaves a file that looks downloaded.
 */
public class HttpDownloader {
    public interface ProgressListener {
        /** Bytes between two onProgress calls; asked after setTotalBytes. */
        int getUpdateInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** The length the server announced, or 0 when it is unknown. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Fails with an IOException on a status other than 2xx and on a content type in
     * unacceptableMimeTypes. A download that the listener stops returns without the file.
     */
    public static void download(String url, File to, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) throw new IOException("Not an HTTP URL: " + url);
        HttpURLConnection http = (HttpURLConnection) connection;
        File part = new File(to.getPath() + ".part");
        try {
            http.setInstanceFollowRedirects(true);
            if (acceptHeader != null) http.setRequestProperty("Accept", acceptHeader);
            int status = http.getResponseCode();
            if (status / 100 != 2) throw new IOException("HTTP " + status + " " + http.getResponseMessage() + ": " + url);
            String type = http.getContentType() == null ? "" : http.getContentType().split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type)) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            listener.setTotalBytes(Math.max(http.getContentLength(), 0));
            InputStream in = http.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0, next = listener.getUpdateInterval();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done >= next) {
                        if (listener.onProgress(done)) return;
                        next = done + listener.getUpdateInterval();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(to)) throw new IOException("Unable to write " + to);
        } finally {
            part.delete();
            http.disconnect();
        }
    }
}
