/*
 * Keeps a replaceable Playlist and turns it into RecyclerView rows inflated from the layout id it
 * is given. A null playlist counts as an empty list. Each RowHolder reports the adapter position
 * to the screen's listeners. The context menu is built in two steps: the screen's
 * ContextMenuListener adds its items first. addCacheAndPlaybackItems then adds its items only for
 * a valid row. It decides them from the AudioCacheMap's state for the track's url and from the
 * playlist's playback state.
 */
package com.mivorio.dev700805.app849895;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title and description, and marks the
 * current track. A tap plays the row through the ItemClickListener. A long press opens the row's
 * context menu: the screen adds its items through the ContextMenuListener, and the cache and
 * playback items (groups 11 to 19, the menu item id being the row) follow where the screen's
 * handler can act on that row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * Not final: setPlaylist swaps it, and null stands for an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, because the new list may differ in size and in its current index.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		// Gives null when there is no playlist, otherwise whatever Playlist.getItem returns for
		// that position.
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		// When this is 0 for a null playlist, RecyclerView binds no rows, so onBindViewHolder
		// never meets a null playlist.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// INVISIBLE rather than GONE keeps the marker's space, so the row's text does not shift
		// when the current track changes.
		holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}

	/** The cache and playback items that the screens' onContextItemSelected handles for a row. */
	private void addCacheAndPlaybackItems(ContextMenu menu, int position) {
		AudioItem item = playlist.getItem(position);
		// A row with no item gets no cache or playback items, only what the screen added.
		if (item == null) return;
		AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILENAME);
		// Without a cache every track counts as NONE, so neither downloaded nor downloading holds.
		CacheItem.CacheState cacheState = cache == null ? CacheItem.CacheState.NONE : cache.getStatus(item.url);
		boolean downloaded = cache != null && cache.isCached(item.url);
		boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
		// Current only while the player is not stopped. For example, a paused current row gets
		// Stop and Restart but no Pause.
		boolean current = playlist.isCurrentIndex(position) && playlist.state != AudioService.PlaybackState.Stopped;

		// Download is offered only for a streamable, non-live track that is neither cached nor
		// queued or downloading.
		if (item.isStreamable() && !item.playerType.isLive() && !downloaded && !downloading) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (downloading) {
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		// Play is always added, in group 15 when the file is cached and 14 otherwise, so the group
		// tells which source plays.
		menu.add(downloaded ? 15 : 14, position, 0, R.string.audio_context_menu_play);
		if (current && playlist.state == AudioService.PlaybackState.Playing) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if (current) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		// Restart needs either a running current track or a cached file to start over from.
		if (current || downloaded) {
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
		if (downloaded) {
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View current;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.title);
			description = row.findViewById(R.id.description);
			current = row.findViewById(R.id.current);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
			// removed, and it is passed on as it is.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			contextMenuListener.onCreateItemContextMenu(menu, position);
			// isValidIndex keeps out NO_POSITION and rows of a playlist that was replaced after
			// they were drawn.
			if (playlist != null && playlist.isValidIndex(position)) {
				addCacheAndPlaybackItems(menu, position);
			}
		}
	}
}
