/*
 * Error step for an Audio414431 screen when track info can't be had: run() takes dialog 3 off the
 * screen, then shows the toast, and changes no other state of the activity.
 */
package com.mivorio.dev700805.app849895;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast. Track-info fields and showingTrackInfo
 * stay unchanged.
 */
final class Audio414431ShowErrorRunnable implements Runnable {
	final Audio414431 activity;
	Audio414431ShowErrorRunnable(Audio414431 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
