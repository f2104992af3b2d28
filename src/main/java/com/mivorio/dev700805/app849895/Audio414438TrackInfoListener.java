package com.mivorio.dev700805.app849895;

final class Audio414438TrackInfoListener implements UrlTrackInfoTask.Listener {
	final Audio414438 activity;
	final AudioItem item;

	Audio414438TrackInfoListener(Audio414438 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override 
	public final void onTrackInfo(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	/**
	 * Only the reasons NO_STATUS_PAGE and NOT_A_STATUS_PAGE keep the url, stored as lastBadHtml.
	 * Other failures are dropped.
	 */
	@Override 
	public final void onFailure(String url, int reason) {
		if (reason == UrlTrackInfoTask.NO_STATUS_PAGE 
				|| reason == UrlTrackInfoTask.NOT_A_STATUS_PAGE) {
			activity.lastBadHtml = url;
		}
	}
}
