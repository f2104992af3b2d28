/*
 * Holds static queries only: storage depends on AudioCacheMap's static directory field, and the
 * other two answers are fixed at true.
 */
package com.mivorio.dev700805.app849895;

/**
 * The cache's settings. The app has no settings screen for them: downloaded files are always used
 * (offline) and queued downloads always resumed. Storage is available once AudioCacheService has
 * set the folder of downloaded files.
 */
public final class CachePreferences {
	private CachePreferences() {
	}

	public static boolean isStorageAvailable() {
		// Checked on every call, so it turns true as soon as that field is set and false again if
		// the field is cleared.
		return AudioCacheMap.directory != null;
	}

	public static boolean isOfflineEnabled() {
		return true;
	}

	public static boolean isQueueEnabled() {
		return true;
	}
}
