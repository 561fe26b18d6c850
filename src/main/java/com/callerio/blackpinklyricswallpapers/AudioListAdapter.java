/*
 * Binds a Playlist to a RecyclerView, one row per track, using the row layout the caller gives.
 * The playlist object is shared with AudioService, which writes playerState into it, so rows read
 * the play state straight from the list. setPlaylist swaps the list and redraws every row; a null
 * list shows no rows. Each view holder forwards taps and context-menu creation, with its current
 * adapter position, to the listeners passed in.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The tracks of an audio section: each row shows the track's title and description, and marks the
 * current track with its play state. A tap goes to the click listener, a long press to the menu
 * listener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    /**
     * Lets the screen fill the long-press menu for the row at a given position.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * The track at the position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new list may differ entirely in size and content.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description collapses to the height of
        // its title.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

        boolean current = playlist.isCurrentIndex(position);
        // The activated state lets the row layout's state list highlight the current track.
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playerState;
        // Only the current row shows an icon: pause while paused, play while playing or preparing.
        // INVISIBLE keeps the space, so titles stay aligned across rows.
        if (current && state != AudioService.PlaybackState.Stopped) {
            holder.status.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause : R.drawable.ic_play);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.INVISIBLE);
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView status;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            status = (ImageView) itemView.findViewById(R.id.status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at the time of the tap, which can differ
            // from the position it was bound at after the list changes.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
