/*
 * Declares only a nested callback that reports a key's new cache state; the outer interface has no
 * methods of its own.
 */
package com.mivorio.dev700805.app849895;

/**
 * What listens to a cache's events: AudioCacheService. A map tells its StatusListener of each
 * change of an entry's state.
 */
public interface CacheEventListener {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
