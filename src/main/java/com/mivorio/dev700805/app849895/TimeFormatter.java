/*
 * Integer division drops partial seconds, and Locale.US keeps the digits ASCII whatever the device
 * locale is.
 */
package com.mivorio.dev700805.app849895;

import java.util.Locale;

/** Formats a track time: "m:ss", or "h:mm:ss" from an hour on. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(int ms) {
		// For example, 3,725,000 ms is 3725 s, which is 1 h and gives "1:02:05"; 65,000 ms is 65 s
		// and gives "1:05".
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
