package com.mivorio.dev700805.app849895;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast. Track-info fields and showingTrackInfo
 * stay unchanged.
 */
final class Audio414431$19 implements Runnable {
	final Audio414431 ME;
	Audio414431$19(Audio414431 me) {
		ME = me;
	}

	@Override
	public final void run() {
		ME.removeDialog(3);
		Toast.makeText(ME, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
