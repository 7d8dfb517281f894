package com.mivorio.dev449071.app469452;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, one a track, in the row layout it is given (a TextView title and a
 * playing_indicator view). A tap reports the row to the click listener, a long press opens the
 * context menu through the context menu listener, and the track a player plays shows its
 * indicator.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int index);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	/**
	 * Each row's views are looked up once, when its holder is made, and reused on every later
	 * bind.
	 */
	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final View playingIndicator;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.title);
			playingIndicator = itemView.findViewById(R.id.playing_indicator);
		}
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * Not final because setPlaylist swaps it. While it is null the list shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is redrawn, since the new playlist may differ in length and order.
		notifyDataSetChanged();
	}

	/**
	 * Returns null for an index outside the list.
	 */
	public AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackViewHolder holder = new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time, not when the holder is made, because a holder
				// is reused for other rows. It is RecyclerView.NO_POSITION (-1) while the list is
				// being laid out anew.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// As with taps, the row is found when the menu opens, so a recycled holder reports
				// its current row.
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// A missing item gets an empty title, so a recycled row never keeps the text of the row it
		// showed before.
		holder.title.setText(item != null ? item.title : "");
		// Both VISIBLE and GONE are set on every bind, so a recycled row does not keep another
		// track's indicator.
		holder.playingIndicator.setVisibility(AudioService.isPlayingTrack(playlist, position) ? View.VISIBLE : View.GONE);
	}
}
