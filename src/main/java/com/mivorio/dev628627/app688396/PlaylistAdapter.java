/*
 * Rows come from the current Playlist, which setPlaylist can swap, plus a state label built from
 * the playback state and the cache status. The cache binding and the broadcast receiver exist only
 * while the RecyclerView is attached to a window. onAttachedToRecyclerView and
 * onDetachedFromRecyclerView hook windowListener up to drive them, so every bind is matched by an
 * unbind. Taps and context-menu creation are forwarded with the holder's current adapter position.
 * addCacheItems fills a row's menu for the screens.
 */
package com.mivorio.dev628627.app688396;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description, and the track's state (playing or paused for the
 * current track, downloaded, downloading …). While the list is on screen the adapter binds
 * AudioCacheService to read the cache states and redraws when the cache reports a change.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    interface TrackClickListener {
        void onTrackClicked(int position);
    }

    /**
     * The row's context menu is being built; its items use groupId = action, itemId = position.
     */
    interface PlaylistContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_row_title);
            description = row.findViewById(R.id.track_row_description);
            state = row.findViewById(R.id.track_row_state);
        }
    }

    /**
     * Binding and registration use its application context, so the detach listener must release
     * them; the activity ending does not.
     */
    private final Context context;
    private final TrackClickListener clickListener;
    private final PlaylistContextListener contextListener;
    private final int rowLayoutRes;
    private Playlist playlist;
    /**
     * Null while unbound; rows then show no cache label.
     */
    private AudioCacheService cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get() can be null if the service has been collected, which leaves the adapter as if
            // unbound. All rows are redrawn so the cache labels appear.
            cache = (AudioCacheService) ((LocalBinder) service).get();
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Rows keep their labels until the next redraw.
            cache = null;
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Any of the four cache broadcasts redraws every row; the intent's content is not
            // read.
            notifyDataSetChanged();
        }
    };

    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            Context app = context.getApplicationContext();
            // BIND_AUTO_CREATE creates the service if it is not running.
            app.bindService(new Intent("com.mivorio.dev628627.app688396.AudioCache.action.START", null, app,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"STATUS_CHANGE", "LOADED", "DOWNLOADED", "DELETED"}) {
                filter.addAction("com.mivorio.dev628627.app688396.AudioCache.broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Same rule as MivorioActivity.registerAppReceiver: from Android 13 only the app's own
            // broadcasts are received.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(cacheReceiver, filter);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            Context app = context.getApplicationContext();
            // Released in reverse order of registration. cache is cleared here because a normal
            // unbind does not call onServiceDisconnected.
            app.unregisterReceiver(cacheReceiver);
            app.unbindService(cacheConnection);
            cache = null;
        }
    };

    PlaylistAdapter(Context context, TrackClickListener clickListener, PlaylistContextListener contextListener,
                    Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // If the list is already on screen, no attach event will come, so the binding is made at
        // once.
        if (recyclerView.isAttachedToWindow()) {
            windowListener.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // The listener is already removed, so the detach event would never arrive; the release is
        // done now.
        if (recyclerView.isAttachedToWindow()) {
            windowListener.onViewDetachedFromWindow(recyclerView);
        }
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(
                LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time rather than bind time, so the position stays right after rows
                // move. It can be RecyclerView.NO_POSITION (-1) during a layout change and is
                // passed on as it is.
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Non-null because position is below getItemCount, so a playlist is set.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

        StringBuilder state = new StringBuilder();
        if (playlist.isCurrentIndex(position)) {
            // The label is indexed by the PlaybackState ordinal, so track_play_states needs one
            // entry per constant in enum order.
            append(state, context.getResources().getStringArray(R.array.track_play_states)[playlist.playbackState.ordinal()]);
        }
        if (cache != null && item.uri != null) {
            // A downloaded track shows DOWNLOADED whatever its status. track_cache_states needs
            // one entry per CacheItemState constant in enum order.
            CacheItem.CacheItemState status = cache.isDownloaded(item.uri)
                    ? CacheItem.CacheItemState.DOWNLOADED : cache.getStatus(item.uri);
            append(state, context.getResources().getStringArray(R.array.track_cache_states)[status.ordinal()]);
        }
        holder.state.setText(state);
        // Hidden when both parts are empty or missing, since append skips empty strings.
        holder.state.setVisibility(state.length() == 0 ? View.GONE : View.VISIBLE);
        // Set on the current row only, and cleared again when a recycled holder is rebound to
        // another row.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * The cache items of a row's menu (groups 11-19), each where the screens' handlers act on it:
     * when caching is on, download only for a web file, pause and stop for the track playing.
     */
    static void addCacheItems(ContextMenu menu, int position, AudioItem item, Playlist playlist,
                              AudioService player, boolean cacheBound) {
        if (!AppSettings.isCacheEnabled() || item == null) {
            return;
        }
        // Needs the player's list to have the same id, and the row to be the current index of this
        // list, not of the player's list.
        final boolean current = (player != null) && playlist.isSamePlaylist(player.getPlaylist())
                && playlist.isCurrentIndex(position);
        // Download items only for a downloadable track that is not a live stream.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (cacheBound) {
            menu.add(13, position, 0, R.string.audio_context_menu_forget_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
        if (current) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Reset appears for the current track, or for any row when a player exists and the cache
        // is bound.
        if (current || ((player != null) && cacheBound)) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }

    private static void append(StringBuilder state, String part) {
        if (part.length() > 0) {
            // Parts are joined by " · ", e.g. "A" then "B" gives "A · B"; an empty part adds no
            // separator.
            state.append(state.length() > 0 ? " · " : "").append(part);
        }
    }
}
