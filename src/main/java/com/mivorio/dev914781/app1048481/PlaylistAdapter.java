/*
 * Each row shows the AudioItem at the same index in the Playlist, with its state read from the
 * shared cache map when the row is bound. A RowHolder sends taps to the screen and builds the
 * context menu in two steps: first the screen's listener, then addPlaybackAndCacheItems. Those
 * added items use the action as the group id and the row index as the item id. setPlaylist
 * replaces the list and redraws every row.
 */
package com.mivorio.dev914781.app1048481;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description and state (current, cached, downloading).
 * A tap and a long press on a row go to the screen's listeners. The row's context menu also gets
 * the playback and cache groups the screens handle in onContextItemSelected (item id = index):
 * 11 download and play, 12 download, 13 cancel download, 14 play, 15 play the local copy,
 * 16 pause, 17 stop, 18 rewind, 19 delete the local copy.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /** The shared cache index that every screen's cache connection makes current. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null. getItem and getItemCount then act as if the list were empty, so no rows are
     * shown until setPlaylist gives one.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    /** The AudioItem at a row, null when there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Rows are only bound for positions below getItemCount, so playlist is non-null here and
        // the item exists.
        AudioItem item = (AudioItem) getItem(position);
        CacheItem cached = getCacheItem(item);
        boolean current = playlist.isCurrentIndex(position);
        // The labels are joined with spaces, then trimmed. A current, saved track shows both
        // labels. A track that is only saved starts as " " plus its label, and trim removes the
        // leading space.
        String state = current ? context.getString(R.string.row_state_current) : "";

        if (cached != null && cached.saved) {
            state += " " + context.getString(R.string.row_state_cached);
        } else if (isDownloading(cached)) {
            state += " " + context.getString(R.string.row_state_downloading);
        }

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.state.setText(state.trim());
        // The activated state lets the row layout highlight the current track.
        holder.itemView.setActivated(current);
    }

    private static CacheItem getCacheItem(AudioItem item) {
        // A null map leaves every row with no cache state.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // The map is checked with contains before getItem, so a track it does not hold gives null.
        return cache != null && cache.contains(item.uri) ? cache.getItem(item.uri) : null;
    }

    private static boolean isDownloading(CacheItem cached) {
        // A queued track counts as downloading, so its menu offers cancel rather than download.
        return cached != null
                && (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING);
    }

    private void addPlaybackAndCacheItems(ContextMenu menu, int index) {
        AudioItem item = (AudioItem) getItem(index);

        if (item == null) {
            return;
        }

        CacheItem cached = getCacheItem(item);
        boolean saved = cached != null && cached.saved;
        boolean current = playlist.isCurrentIndex(index);
        // A saved copy gets group 15, play local; otherwise the row gets group 14, play.
        menu.add(saved ? 15 : 14, index, 0, saved ? R.string.audio_context_menu_play_local : R.string.audio_context_menu_play);

        if (current) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }

        // Rewind is offered for the current track and for any track with a cache entry, even one
        // that is not saved yet.
        if (current || cached != null) {
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
        }

        if (item.isCacheable()) {
            // Downloading is checked before saved, so each cacheable row gets exactly one of:
            // cancel, delete, or the two download items.
            if (isDownloading(cached)) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else if (saved) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) while a layout change is pending,
            // and it is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // The screen's items go in before the adapter's. For index -1, getItem gives null, so
            // only the screen's items are added.
            menuListener.onCreateContextMenu(menu, index);
            addPlaybackAndCacheItems(menu, index);
        }
    }
}
