/*
 * Binds a Playlist to RecyclerView rows inflated from the given layout. The playlist supplies the
 * count and the items. The optional ItemSource supplies each uri's cache status and stored
 * position. setPlaylist and setItemSource replace their source and redraw all rows. Dates go
 * through DateParser and are shown as an abbreviated date for the device locale.
 */
package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * One row per playlist episode: title, date, description and status. The status is the playback
 * state for the playlist's current episode, else the cache status (blank for NONE, READY and
 * STOPPED), followed by the stored position when there is one. A click calls onEpisodeClick, a
 * long press opens a context menu filled by onCreateEpisodeMenu.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    /**
     * trackIndex is the adapter position the row had when it was bound.
     */
    public interface EpisodeClickListener {
        void onEpisodeClick(int trackIndex);
    }

    public interface EpisodeMenuListener {
        void onCreateEpisodeMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Looks up the four TextViews once per inflated row, so rebinding a recycled row skips
     * findViewById. The row layout must contain all four ids, or binding throws on a null view.
     */
    public static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView dateView;
        final TextView descriptionView;
        final TextView statusView;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.episode_title);
            dateView = (TextView) itemView.findViewById(R.id.episode_date);
            descriptionView = (TextView) itemView.findViewById(R.id.episode_description);
            statusView = (TextView) itemView.findViewById(R.id.episode_status);
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    /**
     * Inflated for every row, so this layout must hold the four ids the view holder looks up.
     */
    private final int rowLayoutRes;
    private Playlist playlist;
    private ItemSource itemSource;

    /**
     * itemSource may be null (no cache states shown until setItemSource).
     */
    public EpisodeAdapter(Context context, EpisodeClickListener clickListener,
            EpisodeMenuListener menuListener, Playlist playlist, ItemSource itemSource,
            int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.itemSource = itemSource;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole data set is redrawn because the new playlist can differ in size and order.
        notifyDataSetChanged();
    }

    /**
     * null clears the source.
     */
    public void setItemSource(ItemSource itemSource) {
        this.itemSource = itemSource;
        notifyDataSetChanged();
    }

    /**
     * The playlist item at position, null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout params. attachToRoot is false because RecyclerView
        // adds the row itself.
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        return new EpisodeViewHolder(row);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, final int position) {
        // onBindViewHolder is called only for positions below getItemCount. getItemCount is 0
        // without a playlist, so the playlist is non-null here and in getStatusText.
        AudioItem item = getItem(position);
        holder.titleView.setText(item.title);
        holder.dateView.setText(formatDate(item.date));
        holder.descriptionView.setText(item.description);
        holder.statusView.setText(getStatusText(position, item));
        // Both listeners are set again on each bind because rows are recycled for other positions.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onEpisodeClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateEpisodeMenu(menu, position);
            }
        });
    }

    /**
     * The feed date as a short date, the raw text when it does not parse.
     */
    private String formatDate(String date) {
        // An empty date gives a blank label without trying the parser.
        if (date.length() == 0) {
            return "";
        }
        Date parsed = DateParser.parse(date);
        // When the text does not parse, it is shown as written, so an unknown feed format still
        // shows something.
        if (parsed == null) {
            return date;
        }
        return DateUtils.formatDateTime(context, parsed.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }

    private String getStatusText(int position, AudioItem item) {
        String status = "";
        AudioService.PlaybackState state = playlist.playbackState;
        // The playback state is used only for the current row and only while it is not Stopped.
        // Otherwise the row falls through to the cache status. For example, the current row while
        // Preparing shows the buffering text, not its cache label.
        if (playlist.isCurrent(position) && state != AudioService.PlaybackState.Stopped) {
            switch (state) {
                case Preparing:
                    status = context.getString(R.string.buffering);
                    break;
                case Playing:
                    status = context.getString(R.string.status_playing);
                    break;
                case Paused:
                    status = context.getString(R.string.status_paused);
                    break;
                // Any other playback state leaves the label blank.
                default:
                    break;
            }
        } else if (itemSource != null) {
            CacheItem.CacheStatus cacheStatus = itemSource.getItemState(item.uri);
            // A non-current row that is DOWNLOADING shows the downloading label. One that is READY
            // shows nothing.
            if (cacheStatus != CacheItem.CacheStatus.NONE
                    && cacheStatus != CacheItem.CacheStatus.READY
                    && cacheStatus != CacheItem.CacheStatus.STOPPED) {
                status = cacheStatus.getLabel(context);
            }
        }
        // The stored position is added whether or not the row is current. Only a value above 0 is
        // shown, so -1 (none) and 0 add nothing.
        if (itemSource != null) {
            int progress = itemSource.getItemProgress(item.uri);
            if (progress > 0) {
                String storedPosition = FormatUtils.formatMillis(progress);
                // Joined to the status with one space. With no status, the position stands alone.
                status = status.length() > 0 ? status + " " + storedPosition : storedPosition;
            }
        }
        return status;
    }
}
