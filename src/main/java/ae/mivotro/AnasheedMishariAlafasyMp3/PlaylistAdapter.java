/*
 * Binds a Playlist to RecyclerView rows built from a layout id chosen by the screen, reading each
 * track's title and status by position. The playlist and the cache source can be swapped at any
 * time, and each swap redraws every row. Row taps and context-menu requests go back to the screen
 * as adapter positions through the two listener interfaces.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title and its status, which is the play state for the
 * current track and else the cache state of a remote track. A tap opens the track; a long press
 * opens the row's context menu, which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row; it must contain row_title and row_status views.
     */
    private final int rowLayout;
    private Playlist playlist;
    /**
     * May be null, e.g. before the cache service binds or after it unbinds; rows then show no
     * cache status.
     */
    private AudioCacheApi cacheApi;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, AudioCacheApi cacheApi, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheApi = cacheApi;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full redraw, since the new list may differ in length and content.
        notifyDataSetChanged();
    }

    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while there is no playlist, so onBindViewHolder() is only called with a
        // playlist set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached; RecyclerView attaches the
        // row itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // position is below getItemCount(), so getItem() returns an item here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        String status = "";
        // The play state of the current row wins over its cache state: the current row while
        // Preparing shows the buffering text even if its file is cached. A current row in any
        // other state falls through to the cache check.
        if (playlist.isCurrent(position) && playlist.state == AudioService.PlaybackState.Playing) {
            status = CacheItem.CacheState.PLAYING.getLabel(context);
        } else if (playlist.isCurrent(position) && playlist.state == AudioService.PlaybackState.Paused) {
            status = CacheItem.CacheState.PAUSED.getLabel(context);
        } else if (playlist.isCurrent(position) && playlist.state == AudioService.PlaybackState.Preparing) {
            status = context.getString(R.string.buffering);
        } else if (cacheApi != null && item.isRemote()) {
            status = cacheApi.getItemStatus(item.uri).getLabel(context);
        }
        holder.status.setText(status);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        /**
         * Listeners are set once per holder; the position is looked up at event time, so recycled
         * rows report their new position.
         */
        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() can return RecyclerView.NO_POSITION (-1) while the row is being
            // removed; the screen's click handler ignores negatives.
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
