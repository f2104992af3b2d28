/*
 * Applies one finished download to a cache file. It prefers the live map registered under that
 * name, so the running app sees the change and its later saves keep it. Otherwise it works on a
 * copy read from disk, or on a new empty map. Like AudioCacheSaver, it enters the foreground in
 * onStartCommand before the intent is queued, using its own notification id.
 */
package com.mivorio.dev700805.app849895;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): in the map registered under that name if there is one,
 * else in the file's contents, and writes the file. Answers SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService, so it runs in
 * the foreground.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.runInForeground(this, 2);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.PATH");
		String result = "SAVED";
		try {
			// Held across read, change and write, so a save of the same file can't come between.
			synchronized (AudioCacheMap.class) {
				// A registered map is changed in place; a loaded one is used only to write the
				// file and is then dropped.
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename);
					} catch (FileNotFoundException e) {
						// A missing file starts an empty map, so the first download recorded for a
						// file creates that file.
						map = new AudioCacheMap(null);
					}
				}
				// setStatus comes last and would notify the map's status listener. A map just
				// loaded or created here has no listener, so only a registered map's listener
				// hears of it.
				map.setPath(key, path);
				map.setDownloaded(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				map.save(this, filename);
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev700805.app849895.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so the receiver gets KEY, PATH and the autoplay extras
		// back without this service reading them.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
