/*
 * An immutable value. The constructor stores its strings as given, while from() reads each tag
 * through tag(), which turns a missing tag into "".
 */
package com.mivorio.dev700805.app849895;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track (title, artist, album, year), each "" when the track has none. empty() is
 * the shared value for a track whose tags could not be read, told apart by reference.
 */
public class TrackTags {
	/**
	 * Compared by reference: a track read with no tags at all gets a new object with the same four
	 * "" values, which is still not empty(). This keeps "tags read but none present" apart from
	 * "could not read".
	 */
	private static final TrackTags EMPTY = new TrackTags("", "", "", "");

	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	public TrackTags(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	public static TrackTags empty() {
		return EMPTY;
	}

	/** The tags of the retriever's data source. */
	static TrackTags from(MediaMetadataRetriever retriever) {
		// The retriever must already have a data source; StreamTrackInfoTask sets it just before
		// calling this.
		return new TrackTags(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}
}
