/*
 * doInBackground reads the tags on a worker thread, and onPostExecute hands them to the callback
 * on the main thread. A cancelled task skips onPostExecute, so its callback hears nothing.
 */
package com.mivorio.dev700805.app849895;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track played from its URL with the platform's MediaMetadataRetriever.
 * Executed with the URL; the callback gets the tags, or TrackTags.empty() when the track can't
 * be read.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, TrackTags> {
	private final TrackTagsCallback callback;

	public StreamTrackInfoTask(TrackTagsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackTags doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty header map selects the network form of setDataSource. An unreadable source
			// throws a RuntimeException, which turns into TrackTags.empty().
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackTags.from(retriever);
		} catch (RuntimeException e) {
			return TrackTags.empty();
		} finally {
			try {
				// The retriever is released on every path, including after a failed setDataSource.
				// release is declared to throw IOException, which is why it sits in its own try.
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
