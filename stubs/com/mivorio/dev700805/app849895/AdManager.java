/*
 * Both calls return at once and change no state.
 */
package com.mivorio.dev700805.app849895;

/**
 * Stand-in for the app's glue to an ad service, which is not rebuilt here: the screens call it
 * when their ad slot (R.id.contentAdLayout) is ready or they come back, and it shows no ad.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Loads an ad into the screen's slot: nothing here. */
	public static void refresh() {
	}

	/** Resumes ads when a screen comes back from the background: nothing here. */
	public static void resume() {
	}
}
