package com.mivorio.dev700805.app849895;

/**
 * Track-info listener bound to one item. The details go straight to showTrackInfo.
 */
final class Audio414431$16 implements UrlTrackInfoTask.Listener {
	final Audio414431 ME;
	final AudioItem item;
	Audio414431$16(Audio414431 me, AudioItem i) {
		ME = me;
		item = i;
	}

	@Override
	public final void onTrackInfo(StreamInfo details) {
		ME.showTrackInfo(item, details);
	}

	@Override
	public final void onFailure(String url, int reason) {
		// Only these two reasons record the URL in lastBadHtml. Other failures are dropped without
		// effect.
		if (reason == -3 || reason == -1) {
			ME.lastBadHtml = url;
		}
	}
}
