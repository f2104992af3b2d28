/*
 * Keeps the task repeating by having it post itself again after each run, so start() and stop()
 * only add or remove that one pending task on the main looper.
 */
package com.mivorio.dev700805.app849895;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at once and then every half second until stopped: the
 * screens use it to blink the time of a paused track. Starting again restarts the ticks.
 */
public class Blinker {
	private static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public Blinker(final Runnable runnable) {
		tick = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				// Posting this same Runnable again is what makes it repeat; once stop() removes
				// it, the chain ends.
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	public void start() {
		// Cleared first so that calling start() twice doesn't leave two chains running, each
		// posting itself.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
