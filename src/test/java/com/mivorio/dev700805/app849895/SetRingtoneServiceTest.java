/*
 * Starts SetRingtoneService the way a screen does, with an asset track of the Audio414434 folder
 * and a ringtone type, and checks three things: the broadcast it sends, the copy it writes to the
 * public folder for that type, and the MediaStore entry the type's default points at. listen runs
 * before each test, so every broadcast the service sends lands in heard. set starts the service
 * and lets AppHost run it to the end before anything is checked. defaultEntry turns the default's
 * URI back into the insert that created it.
 */
package com.mivorio.dev700805.app849895;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SetRingtoneService started as the screens start it, with a track of a playlist's assets folder. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix of both the extra keys and the two broadcast actions.
	 */
	private static final String P = "com.mivorio.dev700805.app849895.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();

	@Before
	public void listen() {
		// Robolectric's fake MediaStore is the scoped-storage one, which refuses DATA. Without a
		// provider the resolver records each insert and gives it the URI <table>/1, /2, ...
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
	}

	private void set(String url, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		// The item's first argument is the file name inside AUDIO_FOLDER; "Intro" is its title and
		// its description is empty.
		intent.putExtra(P + "AUDIO_ITEM", new AudioItem(url, "Intro", "", PlayerType.ASSET));
		intent.putExtra(P + "AUDIO_FOLDER", "Audio414434");
		intent.putExtra(P + "RINGTONE_TYPE", type);
		app.startService(intent);
		// The service has finished and broadcast by the time set returns.
		AppHost.run();
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies until read returns -1 at the end of the stream.
		for (int count; (count = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	/** The copy's MediaStore entry that the type's default points at. */
	private ContentValues defaultEntry(int type) {
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// The last segment of the URI counts inserts from 1, so a URI ending in /2 is the second
		// insert, at index 1.
		int insert = Integer.parseInt(sound.getLastPathSegment()) - 1;
		return shadowOf(app.getContentResolver()).getInsertStatements().get(insert).getContentValues();
	}

	@Test
	public void setsAnAssetTrackAsRingtoneAndAsAlarm() throws Exception {
		set("track1.wav", RingtoneManager.TYPE_RINGTONE);
		set("track2.wav", RingtoneManager.TYPE_ALARM);
		// Each of the two requests ends in one RINGTONE_SET broadcast.
		assertEquals(Arrays.asList(P + "RINGTONE_SET", P + "RINGTONE_SET"), heard);

		// The ringtone copy keeps the asset's file name, in the public Ringtones folder.
		File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav");
		assertArrayEquals(read(app.getAssets().open("Audio414434/track1.wav")), read(new FileInputStream(ringtone)));
		ContentValues entry = defaultEntry(RingtoneManager.TYPE_RINGTONE);
		assertEquals(ringtone.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Intro", entry.getAsString(MediaStore.MediaColumns.TITLE));
		// A ringtone entry is flagged as a ringtone only, not as a notification or an alarm.
		assertEquals(Arrays.asList(true, false, false), Arrays.asList(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE),
				entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION), entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM)));

		// The alarm copy goes to the public Alarms folder and carries the alarm flag instead.
		File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track2.wav");
		assertArrayEquals(read(app.getAssets().open("Audio414434/track2.wav")), read(new FileInputStream(alarm)));
		entry = defaultEntry(RingtoneManager.TYPE_ALARM);
		assertEquals(alarm.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertFalse(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
	}

	@Test
	public void aTrackItCantReadSendsError() {
		set("missing.wav", RingtoneManager.TYPE_NOTIFICATION);
		// An asset that can't be opened gives a single ERROR broadcast and no RINGTONE_SET.
		assertEquals(Arrays.asList(P + "ERROR"), heard);
		// No default notification sound is set when the copy fails.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
