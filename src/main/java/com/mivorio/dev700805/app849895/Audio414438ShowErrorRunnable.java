/*
 * Closes the activity's track-info progress dialog and shows a long toast saying that track info
 * could not be obtained.
 */
package com.mivorio.dev700805.app849895;

import android.widget.Toast;

final class Audio414438ShowErrorRunnable implements Runnable  {
	final Audio414438 activity;

	Audio414438ShowErrorRunnable(Audio414438 activity) {
		this.activity = activity;
	}

	@Override 
	public final void run() {
		activity.removeDialog(Audio414438.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
