/*
 * IntentService worker that loads one cache file on its own worker thread. onHandleIntent reads
 * the request's extras, registers the parsed map with AudioCacheService, then reports the outcome
 * as a local broadcast whose action ends in the result word. A receiver can therefore tell the
 * outcome from the action alone.
 */
package com.mivorio.dev700805.app849895;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map and registers it under the file's name
 * (AudioCacheService.putCache) before it answers LOADED; a missing file answers FILE_NOT_FOUND,
 * an unreadable one ERROR. Each answer names the file and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev700805.app849895.extra.MERGE_AND_DELETE", false);
		// Starts as LOADED and only a catch replaces it, so a map is registered exactly when the
		// result stays LOADED.
		String result = "LOADED";
		try {
			AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// For example, a missing file gives the action
		// "com.mivorio.dev700805.app849895.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
		Intent broadcast = new Intent("com.mivorio.dev700805.app849895.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev700805.app849895.extra.FILENAME", filename);
		broadcast.putExtra("com.mivorio.dev700805.app849895.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
