package com.mivorio.dev914781.app1048481;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.util.HashMap;

/**
 * Base of the track-info tasks, the one the screens hold in a field and cancel. By itself it reads
 * the tags (title, artist, album, year) of an asset (an AssetFileDescriptor) or of a file or remote
 * uri (a String) through MediaMetadataRetriever and hands them to its Listener on the main thread.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {
    public interface Listener {
        /** Tags of the track; a tag the file lacks is null. */
        void onMetadataLoaded(String title, String artist, String album, String year);

        /** The tags could not be read: unless overridden, the dialog opens with the item's own data. */
        default void onError() {
            onMetadataLoaded(null, null, null, null);
        }
    }

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (sources[0] instanceof AssetFileDescriptor) {
                AssetFileDescriptor fd = (AssetFileDescriptor) sources[0];
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else if (((String) sources[0]).matches("(?i)https?://.*")) {
                retriever.setDataSource((String) sources[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource((String) sources[0]);
            }
            return new String[]{retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        String[] tags = (String[]) result;
        if (tags == null) {
            listener.onError();
        } else {
            listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
