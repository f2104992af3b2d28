/*
 * Connects a UrlTrackInfoTask to one Audio414434 screen: a result goes to showTrackInfo together
 * with the item this listener was built for. A failure can at most record its URL, and no dialog
 * or toast is touched here.
 */
package com.mivorio.dev700805.app849895;

/**
 * Track-info listener bound to one item. The details go straight to showTrackInfo.
 */
final class Audio414434TrackInfoListener implements UrlTrackInfoTask.Listener {
	final Audio414434 activity;
	final AudioItem item;
	Audio414434TrackInfoListener(Audio414434 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(StreamInfo details) {
		activity.showTrackInfo(item, details);
	}

	@Override
	public final void onFailure(String url, int reason) {
		// Only these two reasons record the URL in lastBadHtml. Other failures are dropped without
		// effect.
		if (reason == UrlTrackInfoTask.NO_STATUS_PAGE || reason == UrlTrackInfoTask.NOT_A_STATUS_PAGE) {
			activity.lastBadHtml = url;
		}
	}
}
