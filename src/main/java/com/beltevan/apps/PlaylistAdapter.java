/*
 * Binds each track of a Playlist to a row inflated from the given layout id. The track's title and
 * description go into the row's two TextViews, and the playlist's current index is shown bold and
 * activated. Row taps and long-press context menus are wired once per holder in onCreateViewHolder
 * and pass the holder's live adapter position to the optional listeners. A null playlist counts as
 * empty, and setPlaylist swaps the list and redraws every row.
 */
package com.beltevan.apps;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row a track, with the current track's row marked. A tap selects a track,
 * a long press opens the track's context menu; both go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the position of a tapped row. Either listener may be null, and the adapter then
     * ignores that gesture.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface OnCreateItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener itemSelectedListener;
    private final OnCreateItemContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null, in which case getItemCount reports 0 and no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemSelectedListener itemSelectedListener,
            OnCreateItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemSelectedListener = itemSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Redraws all rows, since the adapter keeps no record of which tracks changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and look up the position when the event fires
        // rather than capturing it, so a holder reused for another row reports its current row.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemSelectedListener != null) {
                    itemSelectedListener.onItemSelected(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // No null check is needed for playlist here: rows are bound only for positions below
        // getItemCount, which is 0 while playlist is null.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : "");
        // The activated state is set on the whole row so its drawables can react to it, in step
        // with the bold title.
        holder.itemView.setActivated(current);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
        }
    }
}
