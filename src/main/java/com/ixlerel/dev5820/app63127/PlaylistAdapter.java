/*
 * Binds each track of a Playlist to a row inflated from the given layout, filling title and
 * description and a status label that comes from the playlist's current index and its state field.
 * Taps and long presses are caught by TrackViewHolder and passed to the two listeners with the
 * row's adapter position. For a long press the context menu first gets this adapter's cache and
 * player entries, then the listener adds its own. setPlaylist swaps the data and redraws every
 * row, and a null playlist shows an empty list.
 */
package com.ixlerel.dev5820.app63127;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track with its title and description; the current track is
 * marked as playing or paused. A tap plays the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the value of getAdapterPosition for the tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called after addTrackEntries, so the menu already holds the track entries when the listener
     * adds its own.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Inflated for every row; the layout needs TextViews with ids title, description and status,
     * because the holder casts what findViewById returns.
     */
    private final int rowLayoutId;
    /**
     * Not final because setPlaylist replaces it; it may be null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in size and order, so every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * Returns null when no playlist is set; index bounds are left to Playlist.getItem.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(
                LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        // A null item gives blank texts instead of failing.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        final AudioService.PlaybackState state = currentState(position);
        if (state == AudioService.PlaybackState.Paused) {
            holder.status.setText(R.string.status_paused);
            holder.status.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Preparing) {
            holder.status.setText(R.string.status_playing);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so this branch must hide a label left showing by the row's
            // earlier track; GONE also frees the label's space.
            holder.status.setVisibility(View.GONE);
        }
    }

    /** The player's state when the row is the current track, else null. */
    private AudioService.PlaybackState currentState(int position) {
        // Only the current row gets a state: with current index 2, position 2 gets playlist.state
        // and position 0 gets null.
        return playlist != null && playlist.isCurrentIndex(position) ? playlist.state : null;
    }

    /**
     * Adds the entries for the cache and the player that apply to the row; the group id names
     * the action and the item id is the row's index, as the activity's handlers read them.
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        final AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // With no cache, an empty CacheItem is used and the track counts as neither cached nor
        // downloading.
        final AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILENAME);
        final CacheItem cacheItem = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        final boolean cached = cache != null && cache.isCached(item.uri);
        final boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        // The two download entries need a downloadable, non-live track that is neither cached nor
        // queued or downloading.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        // Worked cases: Paused gives resume and stop; Playing gives pause and stop; null,
        // Preparing or any other state gives play only.
        final AudioService.PlaybackState state = currentState(position);
        if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
        } else if (state != AudioService.PlaybackState.Playing) {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Paused) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Reset progress depends only on stored progress being above zero, whether or not the file
        // is cached.
        if (cacheItem.progress > 0) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_progress);
        }
        if (cached) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached);
        }
    }

    /**
     * Not static, so it can reach the adapter's listeners and addTrackEntries.
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            status = (TextView) itemView.findViewById(R.id.status);
            // Set once per holder; the position is read when the event fires, so a recycled holder
            // reports the row it shows now.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // The same position goes to the entries and to the listener, so their item ids agree.
            final int position = getAdapterPosition();
            addTrackEntries(menu, position);
            contextMenuListener.onCreateContextMenu(menu, position);
        }
    }
}
