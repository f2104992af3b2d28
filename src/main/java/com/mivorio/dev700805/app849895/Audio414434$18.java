package com.mivorio.dev700805.app849895;

/**
 * Shows track info with only title and description. Every tag field is cleared so no earlier
 * values remain.
 */
final class Audio414434$18 implements Runnable {
	final Audio414434 ME;
	final AudioItem item;
	Audio414434$18(Audio414434 me, AudioItem i) {
		ME = me;
		item = i;
	}

	@Override
	public final void run() {
		ME.removeDialog(3);
		ME.stopBlinking();
        ME.startRefreshAnimation();
        ME.trackInfoTitle = item.title;
        ME.trackInfoArtist = "";
        ME.trackInfoAlbum = "";
        ME.trackInfoYear = "";
        ME.trackInfoShoutcast = "";
        ME.trackInfoDescription = item.description;
        // Runs after every field is assigned and before dialog 2 opens, so the dialog shows the
        // new values.
        ME.updateTrackInfoViews();
        ME.showingTrackInfo = true;
		ME.showDialog(2);
	}
}
