/*
 * Drives Audio414438 end to end under Robolectric, with its services bound and run by AppHost: the
 * list, the controls, the options menu and the row menu. settle() follows every action; it runs
 * the app and then finishes the screen's AsyncTasks, so assertions see finished lookups and syncs.
 * Row-menu items are taken from a context menu built by the row view itself, so a test can also
 * check that a row does not offer an item. Permission requests are answered through the
 * activity-result intent that the screen starts.
 */
package com.mivorio.dev700805.app849895;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Audio414438 as the app joins it: its list, the controls and the options menu, and the row menu
 * (track info, set as sound, share, downloads), with the services bound and run by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
// Tall enough for all four rows.
@Config(qualifiers = "h720dp")
public class Audio414438Test {
	static final String URL = "http://127.0.0.1:8765/audio/track1.wav";
	final Application app = RuntimeEnvironment.getApplication();
	HttpStandIn server;
	ActivityController<Audio414438> controller;
	Audio414438 screen;

	@Before
	public void setUp() throws Exception {
		// An asset's data source is told by its offset in the app's package.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		// The durations differ so the total time tells the tracks apart: 65000 ms is "1:05" and
		// 3000 ms is "0:03".
		media(asset("track1.wav"), 65_000);
		media(asset("track2.wav"), 3_000);
		media(URL, 1_000);
		// Puts null under AudioService.CACHE_FILENAME before any launch.
		AudioCacheService.putCache(AudioService.CACHE_FILENAME, null);
		server = HttpStandIn.start(0);
		AppHost.route(server.getPort());
	}

	@After
	public void tearDown() throws Exception {
		// Its receivers stay in the LocalBroadcastManager, which outlives the test, till it stops.
		AppHost.finishTasks();
		// Every test must launch first, since controller is only set in launch.
		controller.pause().stop().destroy();
		server.stop();
		DataSource.reset();
	}

	String asset(String name) throws Exception {
		AssetFileDescriptor file = app.getAssets().openFd("Audio414438/" + name);
		// The start offset is still read after close, and it is all the key needs.
		file.close();
		// Matches the "asset@" key made by the transform in setUp.
		return "asset@" + file.getStartOffset();
	}

	static void media(String source, int duration) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	void launch(Intent intent) {
		controller = AppHost.launch(Audio414438.class, intent);
		screen = controller.get();
		// Settles at once, so the AsyncTasks started on create have finished before a test looks
		// at the screen.
		settle();
	}

	/** Runs the app until quiet, the screen's AsyncTasks included (they run one after another). */
	void settle() {
		AppHost.run();
		AppHost.finishTasks();
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	View row(int index) {
		// A frame, for the list's layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	String text(View view, int id) {
		return String.valueOf(((TextView) view.findViewById(id)).getText());
	}

	String text(int id) {
		// Searches the whole decor view, so ids outside the content view are found too.
		return text(screen.getWindow().getDecorView(), id);
	}

	boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	Menu menu() {
		// Invalidating and then idling rebuilds the menu, so the checked states reflect the
		// current modes.
		screen.supportInvalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	void option(int id) {
		screen.onOptionsItemSelected(menu().findItem(id));
		settle();
	}

	AudioService service() {
		return AppHost.service(AudioService.class);
	}

	/** The row's context menu item of a group, as a long press offers it, or null. */
	MenuItem item(int row, int group) {
		// Built as a long press builds it, so only the items the row really offers are present.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Returns the first item of the group; tests look for one item per group.
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	void pick(int row, int group) {
		// Fails the test if the screen does not handle the item.
		assertTrue(screen.onContextItemSelected(item(row, group)));
		AppHost.run();
	}

	Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** The info dialog's text of a section, or null when the section is hidden. */
	String info(int id) {
		View view = dialog().findViewById(id);
		// Text is read through the root view; a hidden section gives null.
		return view.getVisibility() == View.VISIBLE ? text(view.getRootView(), id) : null;
	}

	void button(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		settle();
	}

	String shared() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		// Fails unless the next started activity is a send intent; the intent is consumed.
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listComesFromTheArraysAndATapPlaysTheRow() {
		launch(null);
		// Four rows: two assets, the stream and the live radio.
		assertEquals(4, list().getAdapter().getItemCount());
		String[] titles = {"Morning", "Evening", "Morning (stream)", "Night Radio"};
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], text(row(i), R.id.title));
		}
		assertEquals("The morning song streamed", text(row(2), R.id.description));
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));

		row(1).performClick();
		settle();
		assertEquals("Evening", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertTrue(row(1).findViewById(R.id.current).getVisibility() == View.VISIBLE);

		click(R.id.pause);
		assertTrue(service().isPaused() && shown(R.id.play) && !shown(R.id.pause));
		// Next from the paused Evening plays Morning (stream); two prevs then lead back to row 0.
		click(R.id.next);
		assertEquals("Morning (stream)", text(R.id.track_title));
		assertTrue(service().isPlaying() && shown(R.id.pause));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Morning", text(R.id.track_title));
		assertEquals("1:05", text(R.id.time_total));

		option(R.id.stop);
		assertTrue(service().isStopped() && shown(R.id.play) && !shown(R.id.pause));
		assertEquals("", text(R.id.track_title));
		// Stop clears the title and sets the current time back to "0:00".
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptForTheNextStart() {
		launch(null);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		option(R.id.shuffle_mode_off);
		assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
		option(R.id.repeat_mode_all);
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		// Shuffle is turned on again, and this is what the next start must show.
		click(R.id.indicator_shuffle);

		controller.pause().stop().destroy();
		launch(null);
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked() && menu().findItem(R.id.repeat_mode_all).isChecked());
		// From all tracks, the repeat button turns repeat off.
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareFromTheMenuAndOfARowAndGoToCurrentTrack() {
		launch(null);
		option(R.id.share);
		assertEquals("Listening to Morning", shared());
		row(2).performClick();
		settle();
		option(R.id.share);
		assertEquals("Listening to Morning (stream) " + URL, shared());
		// Group 4 shares row 1; as an asset it is shared without a URL.
		pick(1, 4);
		assertEquals("Listening to Evening", shared());
		option(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		// The extra is row 1, whose track is track2.wav.
		launch(new Intent(app, Audio414438.class).putExtra("AutoPlayTrack", 1));
		assertEquals("track2.wav", service().getCurrentItem().url);
		assertTrue(service().isPlaying());
		assertEquals("Evening", text(R.id.track_title));
		// A rotation keeps the intent, but a track stopped since stays stopped.
		option(R.id.stop);
		controller.recreate();
		screen = controller.get();
		settle();
		assertTrue(service().isStopped());
	}

	@Test
	public void rotationKeepsTheStatusTextAndAnOpenInfoDialog() {
		launch(null);
		row(1).performClick();
		settle();
		click(R.id.pause);
		// Info is asked for row 0 while row 1 is paused; the dialog must reopen after recreate.
		pick(0, 6);
		settle();
		controller.recreate();
		screen = controller.get();
		settle();
		assertEquals("Evening", text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertEquals("Morning", info(R.id.title_text));
		assertEquals("A morning song", info(R.id.description_text));
	}

	@Test
	public void trackInfoOfAnAssetAUrlTrackAndALiveStreamAndACancelledOne() throws Exception {
		DataSource asset = DataSource.toDataSource(asset("track2.wav"));
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// Keyed with an empty header map, so the metadata is only found if the URL is looked up
		// that way.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(URL, Collections.<String, String>emptyMap()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Solo");
		launch(null);
		pick(1, 6);
		settle();
		// Title, artist, album, year, status and description, in order; a missing tag hides its
		// section, which reads as null.
		assertEquals(Arrays.asList("Evening", "Ann", "Days", "1999", null, "An evening song"), infos());
		button(DialogInterface.BUTTON_POSITIVE);

		pick(3, 6);
		settle();
		// The live stream's text is joined with the platform line separator, so it is built the
		// same way here.
		String line = System.getProperty("line.separator");
		assertEquals(Arrays.asList("Night Radio" + line + line + "Night Shift, Live at the Hall", null, null, null,
				"Station is online" + line + "Listeners: 12 (9 unique)" + line + "Peak listeners: 40" + line
				+ "Most listeners: 100" + line + "Bitrate: 128 kbps", "Live from the hall"), infos());
		assertNull(screen.lastBadHtml);
		button(DialogInterface.BUTTON_POSITIVE);

		pick(2, 6);
		settle();
		assertEquals(Arrays.asList("Morning (stream)", "Solo", null, null, null, "The morning song streamed"), infos());
		button(DialogInterface.BUTTON_POSITIVE);

		// Cancelled while the task waits its turn: no dialog follows, nothing waits.
		CountDownLatch gate = new CountDownLatch(1);
		// This blocker holds AsyncTask's serial executor until the gate opens. The lookup queued
		// behind it is therefore cancelled before it starts.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... nothing) {
				try {
					gate.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return null;
			}
		}.execute();
		pick(0, 6);
		Dialog progress = dialog();
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		gate.countDown();
		settle();
		assertFalse(progress.isShowing());
		assertSame(progress, ShadowDialog.getLatestDialog());
		// The cancel clears both the task and the item being looked up.
		assertNull(screen.trackInfoTask);
		assertNull(screen.gettingTrackInfoItem);
	}

	List<String> infos() {
		List<String> texts = new ArrayList<>();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			texts.add(info(id));
		}
		return texts;
	}

	@Test
	public void aBadStatusPageIsRecordedAndTheNextTryOpensAtOnce() throws Exception {
		launch(null);
		// Unreachable: not recorded.
		server.stop();
		pick(3, 6);
		settle();
		assertEquals("Night Radio", info(R.id.title_text));
		assertNull(screen.lastBadHtml);
		button(DialogInterface.BUTTON_POSITIVE);

		// A server without that status page.
		System.setProperty("stub.root", Files.createTempDirectory("empty").toString());
		server = HttpStandIn.start(0);
		System.clearProperty("stub.root");
		AppHost.route(server.getPort());
		pick(3, 6);
		settle();
		// The bad page leaves the stream's URL in lastBadHtml.
		assertEquals("http://127.0.0.1:8765/live/stream", screen.lastBadHtml);
		assertEquals("Night Radio", info(R.id.title_text));
		button(DialogInterface.BUTTON_POSITIVE);

		pick(3, 6);
		// With the URL recorded, the next pick starts no task and opens the dialog at once.
		assertNull(screen.trackInfoTask);
		assertEquals("Night Radio", info(R.id.title_text));
	}

	void canWrite(boolean allowed) {
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Asked for write settings: goes to the system's page, where the user allows it or not. */
	void writeSettings(boolean allowed) {
		// The explanation dialog must come first; its positive button leads on to the system page.
		assertEquals("To set the sound, allow the app to change system settings.", text(dialog().getWindow().getDecorView(), android.R.id.message));
		button(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The system page is opened for this app's own package.
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		canWrite(allowed);
		// The result code follows the user's choice, and the app-op mode is set before the result
		// arrives.
		shadowOf(screen).receiveResult(settings, allowed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		AppHost.run();
	}

	/** Answers the storage permission request the screen made, as the system's dialog does. */
	void storage(boolean granted) {
		// Robolectric records the permission request as an activity started for result, carrying
		// the asked names.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
		// Grants only on success, so the permission check agrees with the results sent back.
		if (granted) shadowOf(app).grantPermissions(asked);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
						new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
		AppHost.run();
	}

	Uri sound(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(app, type);
	}

	@Test
	public void setAsRingtoneAndAsAlarmThroughBothPermissionSteps() {
		// Robolectric's MediaStore refuses DATA: without a provider the resolver records the insert.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		canWrite(false);
		launch(null);
		// Group 1 sets row 0 as ringtone: first write settings, then storage.
		pick(0, 1);
		writeSettings(true);
		storage(true);
		assertNotNull(sound(RingtoneManager.TYPE_RINGTONE));

		// Write settings refused: the alarm is not set and storage is never asked.
		canWrite(false);
		pick(1, 3);
		writeSettings(false);
		assertNull(sound(RingtoneManager.TYPE_ALARM));
		// Storage is denied again, so the next pick must ask for it.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		canWrite(true);
		pick(1, 3);
		storage(false);
		assertNull(sound(RingtoneManager.TYPE_ALARM));
		pick(1, 3);
		storage(true);
		assertNotNull(sound(RingtoneManager.TYPE_ALARM));

		// Row 3 is the live stream, refused with a toast.
		pick(3, 3);
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pick(0, 1);
		assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
	}

	AudioCacheService cache() {
		return AppHost.service(AudioCacheService.class);
	}

	File file() {
		return new File(cache().getCachePath(URL));
	}

	@Test
	public void downloadPlayFromTheFileRestartCancelAndDelete() throws Exception {
		// The service holds another screen's list: download and play loads this one, expanded.
		AppHost.bind(AudioService.class).setPlaylist(new Playlist.PlaylistExpander("Other/playlist", null)
				.setTracks(new String[] {URL}, new String[] {"Other"}, new String[] {""}, new String[] {"stream"}).build());
		launch(null);
		// Row 0 is an asset and row 3 the live stream; neither offers a download.
		assertNull(item(0, 12));
		assertNull(item(3, 12));
		pick(2, 12);
		settle();
		assertTrue(cache().isInCache(URL) && file().exists());
		// A row already downloaded no longer offers a download.
		assertNull(item(2, 12));
		// Group 19 deletes both the file and the entry.
		pick(2, 19);
		settle();
		assertFalse(cache().isInCache(URL) || file().exists());

		// The cache path is registered as playable, so group 11 can play from the file once it is
		// downloaded.
		media(AudioCacheService.getCache(AudioService.CACHE_FILENAME).createPath(URL), 1_000);
		pick(2, 11);
		settle();
		assertTrue(file().exists());
		assertTrue(service().isPlaying() && !service().isStreaming());
		assertEquals(URL, service().getCurrentItem().url);
		assertEquals("Morning (stream)", text(R.id.track_title));

		// Group 18 on the playing row sets the position back to 0.
		service().seekTo(600);
		pick(2, 18);
		assertEquals(0, service().getPosition());

		option(R.id.stop);
		pick(2, 19);
		settle();
		server.slowMillis = 100;
		// Selected without AppHost.run, so the queued service intents can be delivered one at a
		// time below.
		screen.onContextItemSelected(item(2, 12));
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			AppHost.deliver(intent);
		}
		// Waits, up to about five seconds, until the slowed download has begun, then cancels it
		// with group 13.
		for (int i = 0; i < 500 && cache().getCacheItem(URL).state != CacheItem.CacheState.DOWNLOADING; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		pick(2, 13);
		assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(URL).state);
		assertFalse(cache().isInCache(URL) || file().exists());
	}

	@Test
	public void syncTaskCorrectsAnEntryWhoseFileIsGone() {
		launch(null);
		pick(2, 12);
		settle();
		assertTrue(file().delete());
		controller.stop();
		// Stopping the screen unbinds all of its services.
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
		// On the way back the sync task drops the entry whose file is gone, so the row no longer
		// offers delete.
		controller.restart().resume();
		settle();
		assertFalse(cache().isInCache(URL));
		assertNull(item(2, 19));
	}
}
