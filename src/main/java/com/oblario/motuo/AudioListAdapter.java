/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu from two sources: the
 * player state recorded in the playlist and the download state in the shared cache map. Every bind
 * reads the playlist through the adapter, so rows refresh only after a notify call, which
 * setPlaylist and the cache receiver make. Cache entries come from the map
 * AudioCacheService.getCache returns for CACHE_FILENAME. A local receiver, registered on attach
 * and removed on detach, redraws the rows when a changed file belongs to this playlist. Taps and
 * menu creation go to the screen's listeners with the holder's current position.
 */
package com.oblario.motuo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description, the playing or paused marker of the
 * current track and the track's download state. A tap plays the row; a long-press opens its
 * context menu with the screen's entries and the row actions that apply to the row's state.
 * While it is attached to a list, the rows follow the cache's status broadcasts.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Receives the adapter position read at click time, which can be RecyclerView.NO_POSITION
     * while the list is changing.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before the adapter adds its own row actions, so the screen's entries are added first.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // The cache file all screens switch AudioCacheService to; its states mark the rows.
    static final String CACHE_FILENAME = "audio_cache.dat";

    // Row actions; the screens' onContextItemSelected handles these groups, item id = position.
    static final int GROUP_PLAY_AFTER_DOWNLOAD = 11;
    static final int GROUP_DOWNLOAD_ONLY = 12;
    static final int GROUP_REMOVE_FROM_QUEUE = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_PLAY_NOW = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESET_POSITION = 18;
    static final int GROUP_DELETE_CACHE = 19;

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row. A layout may lack any of the four row views, because
     * bind null-checks each one.
     */
    private final int rowLayout;
    private Playlist playlist;

    /**
     * A status change for a url outside this playlist is ignored. A match redraws the whole list,
     * not just the one row.
     */
    private final BroadcastReceiver cacheStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The changed entry's key is looked up among the playlist's track urls, which
            // getCacheItem also uses as cache keys.
            String key = intent.getStringExtra("com.oblario.motuo.extra.FILE");
            if (playlist != null && key != null && playlist.indexOfUrl(key) >= 0) {
                notifyDataSetChanged();
            }
        }
    };

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track of a row, or null when the position holds none.
     */
    public AudioItem getItem(int position) {
        // Holder positions may be stale, so a position the playlist rejects gives null and every
        // caller handles the null.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Matches the action and DEFAULT category of the cache's status broadcast. A filter with
        // categories still accepts intents that carry none.
        IntentFilter filter = new IntentFilter("com.oblario.motuo.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheStatusReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Pairs with the registration in onAttachedToRecyclerView, so the receiver does not
        // outlive the list and keep the adapter and its context reachable.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheStatusReceiver);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's layout params are applied.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read when the tap happens, not captured when the holder is
                    // created, because a holder is reused for different rows.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Read at long-press time for the same reason as the tap.
                int position = holder.getAdapterPosition();
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateItemContextMenu(menu, position);
                }
                addRowActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // A null item blanks the texts and the cache label, so a recycled row does not keep its
        // old values.
        AudioItem item = getItem(position);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.description != null) {
            holder.description.setText(item != null ? item.description : null);
        }
        if (holder.state != null) {
            // Playing is tested first, so a row shows at most one marker. INVISIBLE, not GONE,
            // keeps the row's layout from shifting when the marker appears.
            if (isCurrent(position, AudioService.PlayerState.Playing)) {
                holder.state.setImageResource(android.R.drawable.ic_media_play);
                holder.state.setVisibility(View.VISIBLE);
            } else if (isCurrent(position, AudioService.PlayerState.Paused)) {
                holder.state.setImageResource(android.R.drawable.ic_media_pause);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                holder.state.setVisibility(View.INVISIBLE);
            }
        }
        if (holder.cache != null) {
            holder.cache.setText(getCacheLabel(item));
        }
    }

    /**
     * Adds the row actions that apply to the track at position: download actions for a remote
     * file not yet downloaded, queue actions while it waits or downloads, play, pause and stop as
     * the player stands on it, and reset and delete for a downloaded or started track.
     */
    void addRowActions(Menu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Example: a remote, non-live file with no cache entry that is not current gets Play after
        // download, Download and Play. Once QUEUED, with cached unset, it gets Remove from queue
        // and Play now instead. A downloaded file that is paused gets Play, Stop, Reset position
        // and Delete download.
        boolean playing = isCurrent(position, AudioService.PlayerState.Playing);
        boolean paused = isCurrent(position, AudioService.PlayerState.Paused);
        CacheItem cacheItem = getCacheItem(item);
        CacheItem.CacheState cacheState = cacheItem != null ? cacheItem.state : CacheItem.CacheState.NONE;
        // Either the cached flag or the DOWNLOADED state counts, as in getCacheLabel, so the menu
        // and the label agree.
        boolean downloaded = cacheItem != null
                && (cacheItem.cached || cacheState == CacheItem.CacheState.DOWNLOADED);
        boolean queued = cacheState == CacheItem.CacheState.QUEUED
                || cacheState == CacheItem.CacheState.DOWNLOADING;

        // Assets and live streams never get download actions, and a track already queued or
        // downloaded does not get them again.
        if (item.isRemote() && !item.type.isLiveStream() && !downloaded && !queued) {
            menu.add(GROUP_PLAY_AFTER_DOWNLOAD, position, 0, R.string.audio_context_menu_play_after_download);
            menu.add(GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
        }
        // A queued or downloading track gets Play now instead of Play, even while it is the
        // playing track; in that case Pause and Stop are added as well.
        if (queued) {
            menu.add(GROUP_REMOVE_FROM_QUEUE, position, 0, R.string.audio_context_menu_remove_from_queue);
            menu.add(GROUP_PLAY_NOW, position, 0, R.string.audio_context_menu_play_now);
        } else if (!playing) {
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        if (playing || paused || downloaded) {
            menu.add(GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (downloaded) {
            menu.add(GROUP_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * True when position is the playlist's current track and the player is in the given state.
     */
    private boolean isCurrent(int position, AudioService.PlayerState state) {
        // AudioService.setState copies the player state into the playlist, so a row can be marked
        // without binding to the service. Only the current index is ever marked.
        return playlist != null && playlist.isCurrentIndex(position) && playlist.playerState == state;
    }

    private CacheItem getCacheItem(AudioItem item) {
        // Runs on every bind and every menu. No map for the file, a track without a url, and a url
        // the map lacks all give no entry.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (item == null || item.url == null || cache == null || !cache.hasItem(item.url)) {
            return null;
        }
        return cache.getItem(item.url);
    }

    private String getCacheLabel(AudioItem item) {
        CacheItem cacheItem = getCacheItem(item);
        if (cacheItem == null) {
            return "";
        }
        // The downloaded check runs before the switch, so an entry flagged cached shows Downloaded
        // even when its state is ERROR.
        if (cacheItem.cached || cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
            return context.getString(R.string.cache_state_downloaded);
        }
        switch (cacheItem.state) {
            case QUEUED:
                return context.getString(R.string.cache_state_queued);
            case DOWNLOADING:
                return context.getString(R.string.cache_state_downloading);
            case ERROR:
                return context.getString(R.string.cache_state_error);
            // NONE, and any state not listed above, shows no label.
            default:
                return "";
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView cache;

        /**
         * Views are looked up once per holder, not on every bind. Any of them may be null when the
         * row layout lacks that id.
         */
        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            state = itemView.findViewById(R.id.row_state);
            cache = itemView.findViewById(R.id.row_cache);
        }
    }
}
