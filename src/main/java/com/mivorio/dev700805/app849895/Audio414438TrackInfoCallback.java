/*
 * Receives a tag lookup result for an item and shows it in the activity's track-info dialog. The
 * title and description always come from the item; artist, album and year come from the tags.
 */
package com.mivorio.dev700805.app849895;

final class Audio414438TrackInfoCallback implements TrackTagsCallback {
	final Audio414438 activity;
	final AudioItem item;

	Audio414438TrackInfoCallback(Audio414438 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override 
	public final void onResult(TrackTags trackInfo) {
		activity.removeDialog(Audio414438.DIALOG_TRACK_INFO_PROGRESS);
		activity.stopBlinking();

		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty strings replacing any tags left over
		// from an earlier track.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.startRefreshAnimation();
		activity.showDialog(Audio414438.DIALOG_TRACK_INFO);
	}
}
