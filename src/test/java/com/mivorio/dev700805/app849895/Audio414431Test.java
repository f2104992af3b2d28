/*
 * Runs Audio414431 under Robolectric, with AppHost driving its services and HttpStandIn serving
 * the lists, audio and live status over HTTP. Each test launches the screen and acts through row
 * taps, toolbar items or onContextItemSelected. It lets AppHost settle the app and then checks the
 * rows, the private playlist field, AudioService or the info dialog. setUp clears the manager's
 * static playlist and registers the media the shadows need. tearDown drains pending tasks before
 * the screen is destroyed.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Audio414431 as the app joins it: its list, expanded or loaded through Audio414431_PlaylistManager,
 * a tap that plays, refresh, and track info through its helper classes. Rows: 0 Rain, 1 Birdsong
 * (assets), 2 Forest Radio (live), 3 Waves and 4 Wind from the M3U list.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio414431Test {
	/**
	 * These urls use the port that AppHost.route redirects; for example, AUDIO + "track2.wav" is
	 * row 4's url.
	 */
	static final String AUDIO = "http://127.0.0.1:8765/audio/";
	static final String LIVE = "http://127.0.0.1:8765/live/stream";

	/**
	 * Started on a port of its own; route sends the playlists' requests there.
	 */
	HttpStandIn server;
	ActivityController<Audio414431> screen;
	/**
	 * The current screen instance; it is replaced after recreate.
	 */
	Audio414431 a;

	@Before
	public void setUp() throws Exception {
		// Clears the manager's static current playlist, which would otherwise carry over from an
		// earlier test.
		Audio414431_PlaylistManager.setCurrentPlaylist(null);
		// Turns a descriptor data source into a key built from its offset, so the asset the app
		// opens by descriptor matches the key registered below.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio414431/track2.wav");
		// Gives the player 60000 ms of media for the asset, prepared with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + file.getStartOffset()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		file.close();
		server = HttpStandIn.start(0);
		AppHost.route(server.getPort());
	}

	@After
	public void tearDown() throws Exception {
		// Its receivers would hear the next tests' broadcasts.
		AppHost.finishTasks();
		screen.pause().stop().destroy();
		// Undoes the descriptor transform, so the next test starts with the default mapping.
		DataSource.reset();
		server.stop();
	}

	void launch() {
		screen = AppHost.launch(Audio414431.class, new Intent());
		a = screen.get();
	}

	Playlist playlist() {
		// The screen's private playlist field, read by reflection.
		return ReflectionHelpers.getField(a, "playlist");
	}

	String row(int index, int id) {
		// A frame, for the list's layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, which fails
		// the test with a NullPointerException.
		return ((TextView) a.recyclerView.findViewHolderForAdapterPosition(index).itemView.findViewById(id)).getText().toString();
	}

	MenuItem refresh() {
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	/** Track info from the row menu, as onCreateItemContextMenu adds it (group 6, the row as id). */
	void info(int row) {
		// The item id is the row, as the adapter's context menu gives it.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		// true means the screen handled the item.
		assertTrue(a.onContextItemSelected(item));
	}

	/** The info dialog's fields once the lookup is done (hidden ones null). */
	List<String> shown() throws Exception {
		// infoTask is null when no lookup was started, and then the loop does not wait.
		AsyncTask<?, ?, ?> task = a.infoTask;
		// Polls for up to 500 × 10 ms = 5 s, idling the main looper each time so onPostExecute can
		// run once the background step is done.
		for (int i = 0; i < 500 && task != null && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog must be showing and the screen must also record that it shows track info.
		assertTrue(dialog.isShowing() && a.showingTrackInfo);
		String[] fields = new String[6];
		// The list keeps this order: title, artist, album, year, status text, description.
		int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
		for (int i = 0; i < ids.length; i++) {
			View view = dialog.findViewById(ids[i]);
			// A field that is GONE or INVISIBLE reads as null.
			fields[i] = view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
		}
		return Arrays.asList(fields);
	}

	@Test
	public void listFromItsArraysExpandedAndSavedAndATapPlaysTheRow() {
		launch();
		assertEquals(5, a.recyclerView.getAdapter().getItemCount());
		assertEquals("Forest Radio", row(2, R.id.title));
		assertEquals("Live from the forest", row(2, R.id.description));
		assertEquals("Waves", playlist().getItem(3).title);
		assertEquals("Recorded by the sea", playlist().getItem(3).description);
		assertEquals(AUDIO + "track2.wav", playlist().getItem(4).url);
		assertEquals("Audio414431", playlist().folder);
		// After launch the expanded list has been written, which is what the status and the file
		// show.
		assertEquals(PlaylistStatus.SAVED, Audio414431_PlaylistManager.getStatus(a));
		// getFileStreamPath points into the app's private files folder.
		assertTrue(a.getFileStreamPath("Audio414431_playlist.json").isFile());

		// The tap goes through the adapter's ItemClickListener, and run delivers the resulting
		// intent to AudioService.
		a.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
		AppHost.run();
		AudioService service = AppHost.service(AudioService.class);
		assertTrue(service.isPlaying());
		// Birdsong's url is the bare asset name, the asset whose media setUp registered.
		assertEquals("track2.wav", service.getCurrentItem().url);
		assertEquals("Birdsong", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void autoPlayTrackPlaysThatRowAndARotationDoesNotPlayItAgain() {
		// AutoPlayTrack 1 is row 1, Birdsong.
		screen = AppHost.launch(Audio414431.class, new Intent().putExtra("AutoPlayTrack", 1));
		a = screen.get();
		AudioService service = AppHost.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.stop));
		AppHost.run();
		// The new instance gets the same intent, extra included. The service staying stopped shows
		// that the extra is not acted on again.
		screen.recreate();
		a = screen.get();
		AppHost.run();
		assertTrue(service.isStopped());
	}

	@Test
	public void theNextStartLoadsTheSavedListAndRefreshExpandsItAgain() throws Exception {
		launch();
		// The first screen is destroyed so the second launch starts a fresh instance.
		screen.pause().stop().destroy();
		// The list can't be fetched now: the next start shows the one it saved.
		AppHost.route(1);
		launch();
		assertEquals(5, a.recyclerView.getAdapter().getItemCount());
		assertEquals("Birdsong", row(1, R.id.title));
		assertEquals("Wind", playlist().getItem(4).title);
		// The status stays SAVED after the saved list is loaded.
		assertEquals(PlaylistStatus.SAVED, Audio414431_PlaylistManager.getStatus(a));

		AppHost.route(server.getPort());
		Playlist before = playlist();
		// While the refresh runs, its action view is expanded, which shows the spinner.
		assertTrue(a.onOptionsItemSelected(refresh()));
		assertTrue(refresh().isActionViewExpanded());
		AppHost.run();
		assertFalse(refresh().isActionViewExpanded());
		// The refresh builds a new Playlist object rather than changing the old one.
		assertNotSame(before, playlist());
		assertEquals(5, a.recyclerView.getAdapter().getItemCount());
	}

	@Test
	public void trackInfoForALiveStreamThenItsBadStatusPageIsNotAskedAgain() throws Exception {
		launch();
		info(2);
		// The song follows the title after a blank line, its comma kept by the split limit of 7.
		// The status text uses 12 current, 9 unique, 40 peak, 100 max and 128 kbit/s, and the
		// artist, album and year are hidden.
		assertEquals(Arrays.asList("Forest Radio\n\nNight Shift, Live at the Hall", null, null, null,
				"Station is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMost listeners: 100\nBitrate: 128 kbps",
				"Live from the forest"), shown());
		// A successful lookup records no bad stream.
		assertNull(a.lastBadHtml);

		// A server without a status page: Audio414431TrackInfoListener records the stream, and the
		// dialog opens without status.
		System.setProperty("stub.root", "target");
		HttpStandIn empty = HttpStandIn.start(0);
		System.clearProperty("stub.root");
		AppHost.route(empty.getPort());
		info(2);
		// Without status, the title stands alone and the status field is hidden.
		assertEquals(Arrays.asList("Forest Radio", null, null, null, null, "Live from the forest"), shown());
		empty.stop();
		// The failed lookup recorded the stream's url.
		assertEquals(LIVE, a.lastBadHtml);
		assertFalse(refresh().isActionViewExpanded());

		// The next try asks nothing: Audio414431ShowTrackInfoRunnable opens the dialog (and starts
		// the refresh spinner).
		info(2);
		// No lookup task was started for the recorded stream.
		assertNull(a.infoTask);
		assertEquals(Arrays.asList("Forest Radio", null, null, null, null, "Live from the forest"), shown());
		assertTrue(refresh().isActionViewExpanded());
	}

	@Test
	public void trackInfoForATaggedAssetAndATrackFromAUrl() throws Exception {
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio414431/track1.wav");
		// Keyed by descriptor, offset and length, so the tags match when the app reads this asset
		// by descriptor.
		DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		file.close();
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Storm");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "The Field Recorders");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2001");
		// The url key has an empty header map, as StreamTrackInfoTask passes to setDataSource.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(AUDIO + "track2.wav", Collections.<String, String>emptyMap()),
				METADATA_KEY_ALBUM, "Coast");
		launch();

		// Audio414431TrackInfoCallback shows the playlist's title alone, and the file's other tags.
		info(0);
		// The playlist's "Rain" wins over the file's "Storm", and the album, which is not tagged,
		// stays hidden.
		assertEquals(Arrays.asList("Rain", "The Field Recorders", null, "2001", null, "Rain on the roof"), shown());
		info(4);
		// From the url's tags only the album is set, so the artist and year stay hidden.
		assertEquals(Arrays.asList("Wind", null, "Coast", null, null, "Recorded by the sea"), shown());
	}
}
