/*
 * Drives Audio414434 end to end under Robolectric: each test launches the screen through AppHost,
 * then acts on it with the helpers below. Those actions are row taps, button clicks, options picks
 * and row-menu picks. Each test then checks the views, the bound AudioService, the screen's
 * playlist field, toasts, dialogs, started intents and AudioCacheService. setUp clears static
 * singletons and registers every media source the screen can play before any launch, and tearDown
 * undoes it, so no test sees another's state. Almost every action is followed by AppHost.run()
 * before anything is asserted.
 */
package com.mivorio.dev700805.app849895;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Audio414434 as the app joins it: its list, its controls and its options menu, with
 * AudioService and the playlist manager run by AppHost and the playlist's list from the stand-in.
 * Rows: 0 Prelude, 1 Nocturne (assets), 2 Nocturne (stream), 3 and 4 from the M3U list, 5 live.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio414434Test {
	static final String AUDIO = "http://127.0.0.1:8765/audio/";
	static final String LIVE = "http://127.0.0.1:8765/live/stream";

	HttpStandIn server;
	ActivityController<Audio414434> screen;
	Audio414434 a;

	@Before
	public void setUp() throws Exception {
		// Setting the singleton to null makes a new LocalBroadcastManager for this test, with no
		// receivers left by an earlier test's screens.
		ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
		// Drops whatever an earlier test left in AudioCacheService's static cacheMaps field.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		Audio414434_PlaylistManager.setCurrentPlaylist(null);
		// File-descriptor sources are keyed as "asset@" plus their offset. An asset starting at
		// offset 1234 becomes "asset@1234", the same key the loop below registers.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		// Registers both bundled assets, so the rows played from assets can be prepared by
		// ShadowMediaPlayer.
		for (String asset : new String[] {"track1.wav", "track2.wav"}) {
			AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio414434/" + asset);
			media("asset@" + file.getStartOffset());
			// Only the start offset is needed, so the descriptor is closed at once.
			file.close();
		}
		// The streamed tracks and the live stream get media info too, all with the same one-minute
		// duration.
		media(AUDIO + "track1.wav");
		media(AUDIO + "track2.wav");
		media(LIVE);
		server = HttpStandIn.start(0);
		// The port is only known once the server has started, so routing comes after start.
		AppHost.route(server.getPort());
	}

	@After
	public void tearDown() throws Exception {
		// The screens' receivers would hear the next tests' broadcasts.
		AppHost.finishTasks();
		ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
		// Undoes the file-descriptor transform set in setUp.
		DataSource.reset();
		server.stop();
	}

	static void media(String source) {
		// MediaInfo(60000, 0) is a 60000 ms duration with no preparation delay, which the screen
		// shows as "1:00".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	void launch(Intent intent) {
		// The field a holds this activity instance, so any test that recreates the screen must
		// read a again from the controller.
		screen = AppHost.launch(Audio414434.class, intent);
		a = screen.get();
	}

	AudioService service() {
		return AppHost.service(AudioService.class);
	}

	Playlist playlist() {
		// Reads the private field by reflection, so tests can check with assertSame or
		// assertNotSame that the screen and the service hold the very same Playlist object.
		return ReflectionHelpers.getField(a, "playlist");
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		a.findViewById(id).performClick();
		AppHost.run();
	}

	void tap(int row) {
		a.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
		AppHost.run();
	}

	Menu menu() {
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		// Prepared on every call, so the checked states reflect the playlist's current shuffle and
		// repeat modes.
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	boolean choose(int id) {
		// Returns whether the screen handled the item, read from a freshly prepared menu.
		boolean handled = a.onOptionsItemSelected(menu().findItem(id));
		AppHost.run();
		return handled;
	}

	/** A row menu's item, as onCreateItemContextMenu and PlaylistAdapter add it: the row is its id. */
	boolean pick(int group, int row) {
		// The group picks the action and the row number becomes the item id; for example pick(6,
		// 1) asks for track info of row 1.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return a.onContextItemSelected(item);
	}

	/** Waits for a screen's AsyncTask (held in a field) and its results on the main thread. */
	void finish(String field) throws Exception {
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(a, field);
		// Polls at most 500 times 10 ms, about five seconds, idling the main looper each round so
		// onPostExecute can run. A null field skips the wait and goes straight to AppHost.run.
		for (int i = 0; i < 500 && task != null && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AppHost.run();
	}

	static String dialogText(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// A hidden section gives null rather than its stale text, so tests can tell a hidden
		// section from an empty one.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	String shared() {
		// Each call takes the next started activity off the shadow's queue, so it must follow each
		// share in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listFromTheArraysAndATapPlaysTheRow() {
		launch(new Intent());
		// Six rows: two assets, the stream, two from the M3U list and the live stream.
		assertEquals(6, a.recyclerView.getAdapter().getItemCount());
		View row = a.recyclerView.findViewHolderForAdapterPosition(2).itemView;
		assertEquals("Nocturne (stream)", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("The nocturne streamed", ((TextView) row.findViewById(R.id.description)).getText().toString());
		assertEquals("The Hall (live)", playlist().getItem(5).title);
		assertEquals("No track", text(R.id.track_title));

		tap(1);
		assertTrue(service().isPlaying());
		// The row played from the assets keeps the bare file name as its url.
		assertEquals("track2.wav", service().getCurrentItem().url);
		assertEquals("Nocturne", text(R.id.track_title));
		// 60000 ms is formatted as "1:00"; seeking to 30000 ms below shows "0:30".
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertTrue(a.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.current).isShown());
		service().seekTo(30000);
		AppHost.run();
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void pausePreviousAndNext() {
		launch(new Intent());
		tap(0);
		// Next from row 0 goes to row 1, and prev goes back to row 0.
		click(R.id.next);
		assertEquals("Nocturne", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("track1.wav", service().getCurrentItem().url);
		assertEquals("Prelude", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(service().isPaused() && shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		launch(new Intent());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(choose(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());

		// A new screen instance after destroy must show the same modes, so they are kept outside
		// the activity.
		screen.pause().stop().destroy();
		launch(new Intent());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
		choose(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
		assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		launch(new Intent());
		assertTrue(choose(R.id.share));
		// With nothing played yet, the share falls back to row 0. An asset row shares only its
		// title, while the streamed row adds its URL.
		assertEquals("Listening to Prelude", shared());
		tap(2);
		choose(R.id.share);
		assertEquals("Listening to Nocturne (stream) " + AUDIO + "track2.wav", shared());
		// Group 4 shares a given row; row 3 comes from the M3U list.
		assertTrue(pick(4, 3));
		assertEquals("Listening to Prelude (concert) " + AUDIO + "track1.wav", shared());
	}

	@Test
	public void gotoCurrentTrackAndStopFromTheMenu() {
		launch(new Intent());
		assertTrue(choose(R.id.goto_current_track));
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		tap(0);
		assertTrue(choose(R.id.stop));
		assertTrue(service().isStopped() && shown(R.id.play));
		// After stop the title is empty, not the "No track" shown before anything was played.
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void autoPlayTrackPlaysThatRowOnAColdStartAndWhenAnotherPlaylistIsPaused() {
		// The extra is the row to play, here row 1.
		launch(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(service().isPlaying());
		assertEquals("Nocturne", text(R.id.track_title));
		// A rotation keeps the intent, but a track stopped since stays stopped.
		choose(R.id.stop);
		screen.recreate();
		a = screen.get();
		AppHost.run();
		assertTrue(service().isStopped());
		screen.pause().stop().destroy();

		// Another playlist is set on the service, played and paused through start intents. This
		// sets up a paused service that holds a different list.
		AudioService service = service();
		service.setPlaylist(new Playlist.PlaylistExpander("Other/playlist", null).setTracks(new String[] {AUDIO + "track1.wav"},
				new String[] {"Other"}, new String[] {""}, new String[] {"stream"}).build());
		RuntimeEnvironment.getApplication().startService(new Intent(service.getPlayAction(), null, RuntimeEnvironment.getApplication(), AudioService.class));
		AppHost.run();
		RuntimeEnvironment.getApplication().startService(new Intent(service.getPauseAction(), null, RuntimeEnvironment.getApplication(), AudioService.class));
		AppHost.run();
		assertTrue(service.isPaused());

		launch(new Intent().putExtra("AutoPlayTrack", 2));
		assertTrue(service.isPlaying());
		// Auto-play has replaced the other list with the screen's own Playlist object.
		assertSame(playlist(), service.getPlaylist());
		assertEquals("Nocturne (stream)", text(R.id.track_title));
	}

	@Test
	public void rotationKeepsTheStatusTextAndAnOpenInfoDialog() throws Exception {
		launch(new Intent());
		tap(0);
		// Group 6 is track info, asked here for row 1 while row 0 plays.
		pick(6, 1);
		finish("infoTask");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		screen.recreate();
		a = screen.get();
		AppHost.run();
		assertEquals("Prelude", text(R.id.track_title));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// After recreate the dialog shows the same item as before, not the playing one.
		assertEquals("Nocturne", dialogText(info, R.id.title_text));
		assertEquals("A nocturne for piano", dialogText(info, R.id.description_text));
	}

	@Test
	public void comingBackFromTheBackgroundReloadsThePlaylist() {
		launch(new Intent());
		Playlist before = playlist();
		screen.pause().stop();
		AppHost.run();
		screen.restart().start().resume();
		AppHost.run();
		// A new Playlist instance with the same tracks shows the list was loaded again on restart.
		assertNotSame(before, playlist());
		assertTrue(before.sameTracksAs(playlist()));
		assertEquals(6, a.recyclerView.getAdapter().getItemCount());
	}

	@Test
	public void refreshShowsTheSpinnerUntilTheListIsExpandedAgain() {
		launch(new Intent());
		Playlist before = playlist();
		Menu menu = menu();
		// While the reload runs, the refresh item's action view is expanded as a spinner;
		// AppHost.run lets the reload finish and collapse it.
		assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.refresh)));
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		AppHost.run();
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertNotSame(before, playlist());
		assertEquals(6, a.recyclerView.getAdapter().getItemCount());
		// No toast means the reload reported no error.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void trackInfoForATaggedAssetATrackFromAUrlAndALiveStream() throws Exception {
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio414434/track1.wav");
		// Built from the real descriptor, offset and length, so the transform yields the same
		// "asset@" key the player and retriever see for this asset.
		DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		file.close();
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Intro");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
		// Keyed with an empty header map, so the metadata is only found if the URL is looked up
		// that way.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(AUDIO + "track2.wav", Collections.<String, String>emptyMap()),
				METADATA_KEY_ALBUM, "Nights");
		launch(new Intent());

		assertTrue(pick(6, 0));
		// The progress dialog shows first, while the lookup runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The fields in order are title, artist, album, year, status and description. A tag title
		// differing from the row title is added after a blank line, and a missing tag hides its
		// section, which reads as null.
		assertEquals(Arrays.asList("Prelude\n\nIntro", "The Band", null, "2001", null, "A prelude for piano"), info());
		pick(6, 2);
		assertEquals(Arrays.asList("Nocturne (stream)", null, "Nights", null, null, "The nocturne streamed"), info());
		pick(6, 5);
		// Only the live stream fills the status section, from the server's status page.
		assertEquals(Arrays.asList("The Hall (live)\n\nNight Shift, Live at the Hall", null, null, null,
				"Station is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMost listeners: 100\nBitrate: 128 kbps",
				"Recorded in concert"), info());
		// Null because the status page was read without error.
		assertNull(a.lastBadHtml);
	}

	/** The info dialog's fields once the lookup is done. */
	List<String> info() throws Exception {
		finish("infoTask");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing() && a.showingTrackInfo);
		return fields(dialog);
	}

	static List<String> fields(Dialog dialog) {
		return Arrays.asList(dialogText(dialog, R.id.title_text), dialogText(dialog, R.id.artist_text), dialogText(dialog, R.id.album_text),
				dialogText(dialog, R.id.year_text), dialogText(dialog, R.id.shoutcast_text), dialogText(dialog, R.id.description_text));
	}

	@Test
	public void aLiveStreamWithABadStatusPageIsNotAskedAgain() throws Exception {
		launch(new Intent());
		// The property is set only while this second server starts and is cleared right after, so
		// later servers are started without it.
		System.setProperty("stub.root", "target");
		HttpStandIn empty = HttpStandIn.start(0);
		System.clearProperty("stub.root");
		AppHost.route(empty.getPort());
		pick(6, 5);
		assertEquals(Arrays.asList("The Hall (live)", null, null, null, null, "Recorded in concert"), info());
		empty.stop();
		// The failed status page leaves the live stream's URL in lastBadHtml.
		assertEquals(LIVE, a.lastBadHtml);

		pick(6, 5);
		// With the URL recorded, a second pick starts no task, and the dialog opens once the main
		// looper idles.
		assertNull(a.infoTask);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The Hall (live)", info().get(0));
	}

	@Test
	public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
		launch(new Intent());
		// The lookup waits behind another AsyncTask until the dialog is cancelled.
		CountDownLatch queue = new CountDownLatch(1);
		// This blocker holds AsyncTask's serial executor, and the latch is only released after the
		// cancel. So the lookup is cancelled before it ever starts.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				queue.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		pick(6, 0);
		AsyncTask<?, ?, ?> task = a.infoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		queue.countDown();
		assertTrue(task.isCancelled());
		assertNull(a.infoTask);
		// The same wait as finish() does, but without AppHost.run.
		for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// No dialog follows the cancelled progress dialog, and the screen's flags and pending item
		// are cleared.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing() || a.showingTrackInfo);
		assertNull(a.pendingTrackInfoItem);
	}

	void canWrite(boolean allowed) {
		Application app = RuntimeEnvironment.getApplication();
		// Sets the app's write-settings app-op mode for this uid and package to allowed or
		// errored.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void storage(int requestCode, int result) {
		// Checks the screen asked with the expected request code before answering it.
		assertEquals(requestCode, shadowOf(a).getLastRequestedPermission().requestCode);
		if (result == PackageManager.PERMISSION_GRANTED) {
			// Grants only on a granted result, so the permission check agrees with the result
			// passed.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// As the system answers: the request is no longer pending (else Android answers the next at once).
		ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false);
		a.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {result});
		AppHost.run();
	}

	static Uri sound(int type) {
		// Null while no default sound of that type has been set.
		return RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
	}

	@Test
	public void setAsRingtoneAndAlarmAfterTheWriteSettingsAndStorageSteps() {
		// With a null provider registered for MediaStore, the resolver records inserts instead of
		// refusing them.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		canWrite(false);
		launch(new Intent());

		// Write settings refused, then allowed on the system's screen; storage refused, then granted.
		assertTrue(pick(1, 0));
		// Refusing the explanation dialog starts no activity.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(a).getNextStartedActivity());
		pick(1, 0);
		button(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		canWrite(true);
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		// Storage refused: no ringtone is set.
		storage(1, PackageManager.PERMISSION_DENIED);
		assertNull(sound(RingtoneManager.TYPE_RINGTONE));
		pick(1, 0);
		storage(1, PackageManager.PERMISSION_GRANTED);
		// Exactly one insert, made once storage was granted.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().size());
		assertTrue(sound(RingtoneManager.TYPE_RINGTONE) != null);

		// Both allowed already: the alarm is set at once.
		assertTrue(pick(3, 1));
		AppHost.run();
		assertTrue(sound(RingtoneManager.TYPE_ALARM) != null);
		// The second insert is the alarm, and its DATA path names row 1's file.
		assertEquals("track2.wav", new File(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements()
				.get(1).getContentValues().getAsString(MediaStore.MediaColumns.DATA)).getName());
	}

	@Test
	public void setAsSoundToastsForALiveStreamAndWithoutExternalStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch(new Intent());
		// Storage is set mounted only after launch, before the first pick.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pick(3, 5);
		// The live stream is refused before storage is looked at.
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pick(3, 0);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		// Neither refusal starts a service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
	}

	AudioCacheService cache() {
		return AppHost.service(AudioCacheService.class);
	}

	File file(String url) {
		return new File(cache().getCachePath(url));
	}

	@Test
	public void downloadsPlaysFromTheFileDeletesAndRestarts() throws Exception {
		launch(new Intent());
		String one = AUDIO + "track1.wav";
		String two = AUDIO + "track2.wav";
		// The cache path of track1 is registered as playable, so playback from the downloaded file
		// can be prepared.
		media(AudioCacheService.getCache(AudioService.CACHE_FILENAME).createPath(one));
		// Group 11 downloads and plays row 3; group 12 downloads row 2.
		assertTrue(pick(11, 3));
		assertTrue(pick(12, 2));
		AppHost.run();
		for (String url : new String[] {one, two}) {
			// Each cached file has the same length as the file served from stubs/www/audio.
			assertTrue(cache().isInCache(url) && file(url).length() == new File("stubs/www/audio", url.substring(AUDIO.length())).length());
		}
		// Row 3 plays from the cached file, not from the stream.
		assertTrue(service().isPlaying() && !service().isStreaming());
		assertEquals(3, service().getPlaylist().getCurrentIndex());
		assertSame(playlist(), service().getPlaylist());

		service().seekTo(20000);
		// Group 18 on row 2, which is not playing, leaves the current position of 20000 ms
		// untouched.
		cache().setFileProgress(one, 20000);
		assertTrue(pick(18, 2));
		AppHost.run();
		assertEquals(20000, service().getPosition());

		assertTrue(pick(19, 2));
		// Deletion finishes on its own, so this polls up to about five seconds.
		for (int i = 0; i < 500 && cache().isInCache(two); i++) {
			Thread.sleep(10);
			AppHost.run();
		}
		assertFalse(file(two).exists() || cache().isInCache(two));

		// Group 18 on the playing row 3 sets both the position and the saved progress back to 0.
		assertTrue(pick(18, 3));
		AppHost.run();
		assertEquals(0, service().getPosition());
		assertEquals(0, cache().getCacheItem(one).progress);
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void cancelDownloadStopsItOnTheWay() throws Exception {
		launch(new Intent());
		String url = AUDIO + "track2.wav";
		// Each response is slowed by 50 ms, so the download is still running when cancelled.
		server.slowMillis = 50;
		pick(12, 2);
		// Delivers the started download intent to the service by hand, instead of running the
		// whole app.
		AppHost.deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Waits, up to about five seconds, until the download has begun.
		for (int i = 0; i < 500 && cache().getCacheItem(url).state != CacheItem.CacheState.DOWNLOADING; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Group 13 cancels the download; the entry ends CANCELLED, with no file left.
		assertTrue(pick(13, 2));
		AppHost.run();
		assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(url).state);
		assertFalse(cache().isInCache(url) || file(url).exists());
	}

	@Test
	public void theSyncTaskUnpinsAnEntryWhoseFileIsGone() throws Exception {
		launch(new Intent());
		String url = AUDIO + "track2.wav";
		pick(12, 2);
		AppHost.run();
		// The file is removed behind the cache's back, while its entry stays.
		assertTrue(cache().isInCache(url) && file(url).delete());

		screen.pause().stop();
		screen.restart().start().resume();
		// On the way back, cacheSyncTask finds the file gone and drops the entry.
		finish("cacheSyncTask");
		assertFalse(cache().isInCache(url));
	}
}
