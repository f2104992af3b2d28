/*
 * Holds one cache entry as mutable public fields, which start as NONE, unpinned, an empty file
 * name and zero progress.
 */
package com.mivorio.dev700805.app849895;

/**
 * One track's entry in an AudioCacheMap: its state, whether its downloaded file is to be used
 * (pinned), the file's name in the map's directory, and the playback position to resume from.
 */
public class CacheItem {
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/**
	 * One instance is handed out for every absent track, so writing to its public fields would
	 * change them for all callers at once.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	public boolean pinned;
	public String fileName = "";
	int progress;

	/** The entry of a track the cache doesn't hold: shared, and never changed. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
