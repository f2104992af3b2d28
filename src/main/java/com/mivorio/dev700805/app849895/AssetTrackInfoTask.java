/*
 * Reads the tags of one asset track for a caller that wants them back through a callback.
 * doInBackground points the platform retriever at the descriptor's byte range and builds the tags,
 * and onPostExecute hands them on.
 */
package com.mivorio.dev700805.app849895;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets, from its AssetFileDescriptor (which it closes),
 * with the platform's MediaMetadataRetriever. The callback gets the tags, or TrackTags.empty()
 * when the track can't be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {
	private final TrackTagsCallback callback;

	public AssetTrackInfoTask(TrackTagsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackTags doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read and closed. Any further descriptors passed in are left
		// untouched.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length limit reading to this track's region, because an asset
			// descriptor covers part of a larger file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackTags.from(retriever);
		} catch (RuntimeException e) {
			// A RuntimeException from any retriever call gives empty tags instead of failing the
			// task.
			return TrackTags.empty();
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				// Already closed
			}
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing more to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackTags tags) {
		callback.onResult(tags);
	}
}
