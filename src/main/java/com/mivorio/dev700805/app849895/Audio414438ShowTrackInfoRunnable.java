/*
 * Shows the track-info dialog using only the item's own title and description. It closes the
 * progress dialog, swaps the blinking for the refresh animation, blanks the tag fields and
 * refreshes the views before opening the dialog.
 */
package com.mivorio.dev700805.app849895;

final class Audio414438ShowTrackInfoRunnable implements Runnable  {
	final Audio414438 activity;
	final AudioItem item;

	Audio414438ShowTrackInfoRunnable(Audio414438 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override 
	public final void run() {
		activity.removeDialog(Audio414438.DIALOG_TRACK_INFO_PROGRESS);
		activity.stopBlinking();
		activity.startRefreshAnimation();

		// The fields are filled before updateTrackInfoViews, so the views show this item and not
		// the previous one's tags.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.showDialog(Audio414438.DIALOG_TRACK_INFO);
	}

}
