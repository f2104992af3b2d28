/*
 * Takes the TrackTags answer for one item and shows it on an Audio414431 screen. Title and
 * description always come from the item, while artist, album and year come from the tags, and the
 * shoutcast field is always blank. Once the views are refreshed, showingTrackInfo is set, the
 * refresh animation starts and dialog 2 opens.
 */
package com.mivorio.dev700805.app849895;

/**
 * Tag lookup result for one item. Fills every track-info field, then swaps dialog 3 for dialog 2.
 */
final class Audio414431TrackInfoCallback implements TrackTagsCallback {
	final Audio414431 activity;
	final AudioItem item;

	Audio414431TrackInfoCallback(Audio414431 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackTags tags) {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		// Null tags blank artist, album and year, so nothing from a previous track remains on
		// screen.
		if (tags != null) {
			// Tag values are copied unchanged, so a null field inside non-null tags stays null.
			activity.trackInfoArtist = tags.artist;
			activity.trackInfoAlbum = tags.album;
			activity.trackInfoYear = tags.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// All fields are assigned before the views are refreshed and before dialog 2 is shown.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.startRefreshAnimation();
		activity.showDialog(2);
	}
}
