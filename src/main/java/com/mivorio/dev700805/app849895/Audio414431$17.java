package com.mivorio.dev700805.app849895;

/**
 * Tag lookup result for one item. Fills every track-info field, then swaps dialog 3 for dialog 2.
 */
final class Audio414431$17 implements TrackTagsCallback {
	final Audio414431 ME;
	final AudioItem item;

	Audio414431$17(Audio414431 me, AudioItem i) {
		ME = me;
		item = i;
	}

	@Override
	public final void onResult(TrackTags tags) {
		ME.removeDialog(3);
		ME.stopBlinking();
		ME.trackInfoTitle = item.title;
		// Null tags blank artist, album and year, so nothing from a previous track remains on
		// screen.
		if (tags != null) {
			ME.trackInfoArtist = tags.artist;
			ME.trackInfoAlbum = tags.album;
			ME.trackInfoYear = tags.year;
		} else {
			ME.trackInfoArtist = "";
			ME.trackInfoAlbum = "";
			ME.trackInfoYear = "";
		}
		ME.trackInfoShoutcast = "";
		ME.trackInfoDescription = item.description;
		// All fields are assigned before the views are refreshed and before dialog 2 is shown.
		ME.updateTrackInfoViews();
		ME.showingTrackInfo = true;
		ME.startRefreshAnimation();
		ME.showDialog(2);
	}
}
