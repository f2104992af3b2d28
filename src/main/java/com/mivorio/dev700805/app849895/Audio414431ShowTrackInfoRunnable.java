/*
 * Shows track info on an Audio414431 screen when there are no tags for the item. run() closes
 * dialog 3, stops the blinking and starts the refresh animation, then fills the fields from the
 * item alone. It refreshes the views and opens dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev700805.app849895;

/**
 * Shows track info with only title and description. Every tag field is cleared so no earlier
 * values remain.
 */
final class Audio414431ShowTrackInfoRunnable implements Runnable {
	final Audio414431 activity;
	final AudioItem item;
	Audio414431ShowTrackInfoRunnable(Audio414431 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBlinking();
        activity.startRefreshAnimation();
        // Title and description are copied from the item as they are, so a null in the item stays
        // null here.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs after every field is assigned and before dialog 2 opens, so the dialog shows the
        // new values.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
