package com.mivorio.dev914781.app1048481;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's playlist: its items, a cursor on the current one and, for shuffle, a play order.
 * The activity and AudioService share one instance, so a move of the cursor is seen by both.
 * The screen's PlaylistManager expands it (PlaylistExpander) and saves and loads it (PlaylistLoader).
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** Why the cursor moves on: MANUAL is the user's "next"; null is the end of the track. */
    public enum AdvanceReason { MANUAL }

    /** The key "Audio6091xx/playlist_…": the folder of the screen's assets, then the list's name. */
    public String id;
    public String title;
    /** The asset folder of the items that are assets. */
    public String folder;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> items;
    /** The play order under SHUFFLE, as indexes into items. */
    private final List<Integer> order = new ArrayList<Integer>();
    private int current;

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        current = items.isEmpty() ? -1 : 0;
    }

    /** A new random play order that starts with the current item. */
    public void shuffle() {
        Collections.shuffle(order);
        if (current >= 0) {
            order.remove(Integer.valueOf(current));
            order.add(0, current);
        }
    }

    /**
     * Moves to the next item in play order. At the end of a track (reason null) ONE_TRACK stays on
     * it, and past the last item the cursor wraps under ALL_TRACKS and ends (-1) under OFF; the
     * user's MANUAL next always moves on and wraps.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty() || (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && current >= 0)) {
            return;
        }
        int pos = position() + 1;
        if (pos >= items.size()) {
            pos = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        current = pos < 0 ? -1 : itemAt(pos);
    }

    /** Moves back one item in play order, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            int pos = position() - 1;
            current = itemAt(pos < 0 ? items.size() - 1 : pos);
        }
    }

    private int position() {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(current) : current;
    }

    private int itemAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(current);
    }

    public int getCurrentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        current = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == current;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the item at index, its key in the cache. */
    public String getItemKey(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int size() {
        return items.size();
    }

    /** The same logical list (same id), whichever instance or order. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** True when other plays the same items in the same order, so it needs no shuffle of its own. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int pos = 0; pos < size(); pos++) {
            if (!TextUtils.equals(getItemKey(itemAt(pos)), other.getItemKey(other.itemAt(pos)))) {
                return false;
            }
        }
        return true;
    }

    /** Called before the service's list and a new one are compared; the lists keep no state to settle. */
    public static void checkState() {
    }

    /** True when a screen's arrays hold an entry (a feed) that the manager must expand in the background. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.MediaType.fromString(type).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a Playlist: the activity adds a screen's tracks from its resource arrays (addTracks), the
     * manager expands the feeds among them (expand, on its worker thread: each feed is an RSS-like list
     * of &lt;item&gt;s whose &lt;enclosure url&gt; is a track).
     */
    public static class PlaylistExpander {
        public String key;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The asset folder; when null, build() takes the folder part of the key. */
        public String folder;
        public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
        public String description;
        public String album;
        public String artist;
        public String artwork;

        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String key, String title) {
            this.key = key;
            this.title = title;
        }

        /** Adds the entries of the four parallel string arrays as they are. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.MediaType.fromString(types[i])));
            }
            return this;
        }

        /** Adds the entries, each expandable one replaced by the tracks its feed lists. A failure makes build() give null. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            finish(PlaylistLoader.LoaderState.RUNNING);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.MediaType type = AudioItem.MediaType.fromString(types[i]);
                    if (type.isExpandable()) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                finish(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                finish(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            URL base = new URL(feedUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                String uri = null, itemTitle = "", itemDescription = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        uri = null;
                        itemTitle = itemDescription = "";
                    } else if (event == XmlPullParser.START_TAG && "title".equals(name)) {
                        itemTitle = XmlHelper.readText(parser);
                    } else if (event == XmlPullParser.START_TAG && "description".equals(name)) {
                        itemDescription = XmlHelper.readText(parser);
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name)) {
                        // a relative url is taken from the feed's own location
                        uri = new URL(base, XmlHelper.getAttribute(parser, "url")).toString();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name) && uri != null) {
                        items.add(new AudioItem(uri, itemTitle, itemDescription, AudioItem.MediaType.TRACK));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private synchronized void finish(PlaylistLoader.LoaderState end) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = end;
            }
        }

        /** The playlist built; null when expanding failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = key;
            playlist.title = title;
            playlist.folder = folder != null ? folder : key.substring(0, key.indexOf('/'));
            playlist.playerState = playerState;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /** Saves a playlist to a JSON file in the app's private storage and reads it back. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** The managers set CANCELLED from another thread. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. A file that is not a saved
         * playlist leaves isFailed() true.
         */
        public void read(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException e) {
                playlist = null;
            } finally {
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist).put("timestamp", timestamp).toString().getBytes("UTF-8"));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name()));
            }
            return new JSONObject().put("id", p.id).put("title", p.title).put("folder", p.folder)
                    .put("description", p.description).put("album", p.album).put("artist", p.artist)
                    .put("artwork", p.artwork).put("playerState", p.playerState.name())
                    .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("current", p.current).put("order", new JSONArray(p.order)).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new AudioItem(item.getString("uri"), string(item, "title"), string(item, "description"),
                        AudioItem.MediaType.valueOf(item.getString("type"))));
            }
            Playlist p = new Playlist(items);
            p.id = string(json, "id");
            p.title = string(json, "title");
            p.folder = string(json, "folder");
            p.description = string(json, "description");
            p.album = string(json, "album");
            p.artist = string(json, "artist");
            p.artwork = string(json, "artwork");
            p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.setCurrentIndex(json.getInt("current"));
            JSONArray order = json.getJSONArray("order");
            p.order.clear();
            for (int i = 0; i < order.length(); i++) {
                p.order.add(order.getInt(i));
            }
            return p;
        }

        private static String string(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}
