/*
 * Saves one registered map per request. onStartCommand first puts the service in the foreground,
 * then onHandleIntent looks the map up by FILENAME, calls AudioCacheMap.save and broadcasts the
 * outcome locally. The broadcast action ends in SAVED, CANCELLED or ERROR and carries only the
 * file name. AudioCacheUpdater shares runInForeground, passing id 2 where this class passes 1.
 */
package com.mivorio.dev700805.app849895;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name (AudioCacheService.putCache) to that file,
 * and answers AudioCacheService with SAVED, CANCELLED (no map registered) or ERROR. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Puts a cache service in the foreground, as startForegroundService requires, under the
	 * channel AudioCacheService uses. Each service has its own id, so one's end leaves the others'
	 * notifications.
	 */
	static void runInForeground(Service service, int id) {
		// Notification channels exist only from Android O on; earlier versions ignore the
		// builder's channel id. Creating a channel that already exists makes no duplicate, so this
		// can run on every start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("audio_cache",
					service.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW));
		}
		// setOngoing keeps the user from swiping the notification away while the work runs.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start request, before super queues the intent, so the foreground call
		// comes as soon as startForegroundService requires.
		runInForeground(this, 1);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "SAVED";
		// With no map registered under that name there is nothing to write, and the file is left
		// as it was.
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				// save holds the AudioCacheMap.class lock, so it can't interleave with an
				// AudioCacheUpdater change to the same file.
				map.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev700805.app849895.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev700805.app849895.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
