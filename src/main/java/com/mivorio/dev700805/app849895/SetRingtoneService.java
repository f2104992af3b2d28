/*
 * Runs one intent at a time on the IntentService worker thread. onHandleIntent chooses the folder
 * through directoryFor and opens the source through openTrack. It copies the track to a file named
 * after the url's last path segment. It then replaces the file's MediaStore row, typed through
 * mimeType, and makes that row the default sound. Any IOException or RuntimeException ends in the
 * one catch, which deletes the copy and sends ERROR. This includes an unknown type and a missing
 * extra. Only LocalBroadcastManager receivers in this process hear the result.
 */
package com.mivorio.dev700805.app849895;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound. It copies the track to the shared
 * storage folder for that sound type (Ringtones, Notifications or Alarms), adds the copy to the
 * MediaStore as that kind of sound and makes it the default for the type. Then it broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
 *
 * Extras: AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's assets folder) and
 * RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.mivorio.dev700805.app849895.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.mivorio.dev700805.app849895.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.mivorio.dev700805.app849895.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.mivorio.dev700805.app849895.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.mivorio.dev700805.app849895.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type reads as -1, which directoryFor rejects with an IllegalArgumentException,
		// so the intent ends in ERROR before anything is written.
		int type = intent.getIntExtra(RINGTONE_TYPE, -1);
		File copy = null;
		try {
			File folderFile = Environment.getExternalStoragePublicDirectory(directoryFor(type));
			// The result of mkdirs is ignored; if the folder still does not exist, the
			// FileOutputStream below throws and the intent ends in ERROR.
			folderFile.mkdirs();
			File target = new File(folderFile, Uri.parse(item.url).getLastPathSegment());
			// The source is opened before copy is assigned, so a failure to open it leaves copy
			// null and deletes nothing.
			InputStream in = openTrack(item, folder);
			try {
				// From here on a failure leaves no half copy behind.
				copy = target;
				OutputStream out = new FileOutputStream(copy);
				try {
					byte[] buffer = new byte[8192];
					int count;
					// Copies in 8 KB chunks until read reports the end of the stream.
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				// The nested finally blocks close the output before the input, and each is closed
				// even when the other step throws.
				in.close();
			}

			String path = copy.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(path));
			// For a valid type exactly one of the three flags is true; the other two and IS_MUSIC
			// are written as false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// A copy set before is already in the MediaStore: its old entry gives way to the new one.
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// The delete matches on the DATA path, so only the row for this very file is removed
			// before the insert.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			Uri sound = getContentResolver().insert(table, values);
			if (sound == null) {
				// Throwing here sends a refused insert through the same catch, which deletes the
				// copy and broadcasts ERROR.
				throw new IOException("The MediaStore took no entry for " + path);
			}
			// A SecurityException from writing the system setting is a RuntimeException, so it too
			// ends in ERROR and the copy is deleted.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			broadcast(RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			if (copy != null) {
				copy.delete();
			}
			broadcast(ERROR);
		}
	}

	/**
	 * Where the track is read from: the playlist's assets folder for an asset (the url alone when
	 * there is no folder, as the screens open it), the audio cache's downloaded file, or its URL.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// For example, folder "Audio414431" and url "track2.wav" open the asset
			// "Audio414431/track2.wav".
			return getAssets().open(folder == null || "".equals(folder) ? item.url : folder + "/" + item.url);
		}
		AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILENAME);
		// A cached download is read before the network is tried.
		if (cache != null && cache.isCached(item.url)) {
			return new FileInputStream(cache.getPath(item.url));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
		// HttpURLConnection throws an IOException here for an HTTP error response, which ends the
		// intent in ERROR.
		return connection.getInputStream();
	}

	private static String directoryFor(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static String mimeType(String path) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
		return type != null ? type : "audio/*";
	}

	private void broadcast(String action) {
		Intent intent = new Intent(action);
		// Every category of an intent must appear in a receiver's filter, so receivers have to
		// list CATEGORY_DEFAULT to hear these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
