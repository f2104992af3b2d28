/*
 * A static-only holder whose private constructor keeps it from being instantiated.
 */
package com.mivorio.dev700805.app849895;

import android.content.Context;

/** The app's playback settings. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player that plays streams: the app has no setting for it, so always the stream player. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
