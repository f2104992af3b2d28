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
	 * Only response codes -3 and -1 keep the message, stored as lastBadHtml. Other errors are
	 * dropped.
	 */
	@Override 
	public final void onFailure(String errorMessage, int responseCode) {
		if (responseCode == -3 
				|| responseCode == -1) {
			activity.lastBadHtml = errorMessage;
		}
	}
}
