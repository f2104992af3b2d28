/*
 * Three fixed modes; only isLive singles one out, and Playlist maps the lower-case track type
 * strings onto these names.
 */
package com.mivorio.dev700805.app849895;

/**
 * How a track plays: from the app's assets, streamed from its URL, or as a live stream that has
 * no end and can't be downloaded.
 */
public enum PlayerType {
	ASSET,
	STREAM,
	LIVE;

	public boolean isLive() {
		return this == LIVE;
	}
}
