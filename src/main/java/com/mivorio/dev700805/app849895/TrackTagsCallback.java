/*
 * StreamTrackInfoTask calls onResult from onPostExecute, once for each run that is not cancelled.
 */
package com.mivorio.dev700805.app849895;

/**
 * Receives the tags that StreamTrackInfoTask or AssetTrackInfoTask read, on the main thread.
 * A track whose tags can't be read gives TrackTags.empty().
 */
public interface TrackTagsCallback {
	void onResult(TrackTags tags);
}
