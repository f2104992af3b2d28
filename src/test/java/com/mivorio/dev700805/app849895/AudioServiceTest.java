/*
 * Drives AudioService with the screens' started-service intents and follows it through a compact
 * log of its local broadcasts. Each log entry is the action's last segment plus the value of one
 * extra. Playback runs on Robolectric's ShadowMediaPlayer, so every source a test plays must first
 * be registered with a 1000 ms duration, through tracks or addMediaInfo. Assets are named by their
 * package offset through the transform set in setUp and cleared in tearDown. send and finishTrack
 * advance the service through AppHost, and events() returns the log and clears it.
 */
package com.mivorio.dev700805.app849895;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService driven by the screens' intents, followed through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.mivorio.dev700805.app849895.";
	private static final String STREAM = "http://127.0.0.1:8765/audio/track2.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// An asset's data source is told by its offset in the app's package.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		service = AppHost.bind(AudioService.class);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				String action = intent.getAction();
				// Logs only the first key in the bundle's key-set iteration, for example
				// "STATE_CHANGED Playing". Broadcasts without extras log the bare name, for
				// example "TRACK_CHANGED".
				events.add(action.substring(action.lastIndexOf('.') + 1)
						+ (extras == null ? "" : " " + extras.get(extras.keySet().iterator().next())));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		DataSource.reset();
	}

	@Test
	public void playsPausesStopsAndStepsByRepeatAndShuffle() throws Exception {
		Playlist playlist = tracks("Audio414434/playlist", "track1.wav", "track2.wav", STREAM);
		service.setPlaylist(playlist);

		send(service.getPlayAction(), 0);
		assertEquals("[TRACK_CHANGED, STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Track 0, STATE_CHANGED Playing]", events());
		assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);
		// The duration is the 1000 ms that tracks registered.
		assertEquals(1000, service.getDuration());

		// An index of -1 sends no TRACK_INDEX extra.
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		service.seekTo(400);
		send(service.getPlayAction(), -1);
		assertEquals("[STATE_CHANGED Paused, POSITION_CHANGED 400, STATE_CHANGED Playing]", events());
		assertEquals(400, service.getPosition());

		send(service.getNextAction(), -1);
		assertEquals("track2.wav", service.getCurrentItem().url);
		// From index 1, two steps back reach index 0 and then wrap to the last track, index 2,
		// which is STREAM.
		send(service.getPrevAction(), -1);
		send(service.getPrevAction(), -1);
		assertEquals(STREAM, service.getCurrentItem().url);
		assertTrue(service.isPlaying() && service.isStreaming());

		// At the end of the last track: OFF stops, ALL_TRACKS starts again, ONE_TRACK repeats it.
		finishTrack();
		assertTrue(service.isStopped() && !service.hasTrack());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Playing index 2 under ALL_TRACKS and finishing it wraps playback to index 0.
		send(service.getPlayAction(), 2);
		finishTrack();
		assertEquals("track1.wav", service.getCurrentItem().url);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		events.clear();
		// ONE_TRACK replays the current track, producing the same events as a fresh start.
		finishTrack();
		assertEquals("[TRACK_CHANGED, STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Track 0, STATE_CHANGED Playing]", events());

		// Shuffled, every track plays once, and then it stops.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		Set<String> played = new HashSet<>();
		// Three finishes with repeat OFF must yield three distinct URLs and then a stop.
		for (int i = 0; i < 3; i++) {
			played.add(service.getCurrentItem().url);
			finishTrack();
		}
		assertEquals(3, played.size());
		assertTrue(service.isStopped());

		send(service.getPlayAction(), 1);
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped() && service.getCurrentItem() == null && service.getPosition() == -1);

		// Preparing this source now throws, and the service must broadcast the error and end up
		// stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM + "?gone"), new IOException("gone"));
		service.setPlaylist(tracks("Audio414434/playlist", STREAM + "?gone"));
		events.clear();
		send(service.getPlayAction(), 0);
		assertTrue(events().endsWith(", ERROR Can't play " + STREAM + "?gone: gone]"));
		assertTrue(service.isStopped());
	}

	@Test
	public void playRequestForAnotherPlaylistLoadsItThenPlaysTheTrack() throws Exception {
		Playlist saved = tracks("Audio414438/playlist_849895_700805_414438", "track1.wav", "track2.wav");
		new Playlist.PlaylistStorage(saved).save(app, "Audio414438_playlist.json");
		service.setPlaylist(tracks("Audio414434/playlist", "track1.wav"));

		Intent load = Audio414438_PlaylistManager.createLoadIntent(app, "Audio414438_playlist.json");
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", saved.id)
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// Delivering the play intent alone only records the start index; no track is set until the
		// load PendingIntent has run.
		AppHost.deliver(play);
		assertEquals(1, service.startIndex);
		assertFalse(service.hasTrack());

		// Running the load replaces the playlist with the saved one, and only then does index 1
		// play.
		AppHost.run();
		assertEquals(PlaylistStatus.FRESH, Audio414438_PlaylistManager.readStatus(app));
		assertTrue(saved.matches(service.getPlaylist()) && saved.sameTracksAs(service.getPlaylist()));
		assertEquals("track2.wav", service.getCurrentItem().url);
		assertTrue(service.isPlaying());
	}

	@Test
	public void playsADownloadedTrackFromItsFile() throws Exception {
		HttpStandIn server = HttpStandIn.start(0);
		String url = server.url("/audio/track1.wav");
		AudioCacheService cache = AppHost.bind(AudioCacheService.class);
		cache.switchCache(AudioService.CACHE_FILENAME);
		cache.downloadFile(url);
		AppHost.run();
		server.stop();
		// The cache file's path is registered as a 1000 ms source; the server is already stopped,
		// so only that file can be played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCachePath(url)), new ShadowMediaPlayer.MediaInfo(1000, 0));

		service.setPlaylist(new Playlist.PlaylistExpander("Audio414434/playlist", null)
				.setTracks(new String[] {url}, new String[] {"Track"}, new String[] {""}, new String[] {"stream"}).build());
		send(service.getPlayAction(), 0);
		// The track's type is "stream", yet it must not be streaming, so the downloaded copy is
		// what plays.
		assertTrue(service.isPlaying() && !service.isStreaming());
	}

	/**
	 * Builds a playlist titled "Track i", typed "stream" for http URLs and "asset" otherwise. An
	 * asset path is id up to and including its first '/' plus the file name, for example
	 * "Audio414434/track1.wav". Each source is registered for 1000 ms.
	 */
	private Playlist tracks(String id, String... files) throws IOException {
		String[] titles = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "Track " + i;
			types[i] = files[i].startsWith("http") ? "stream" : "asset";
			String source = files[i];
			if (!files[i].startsWith("http")) {
				AssetFileDescriptor asset = app.getAssets().openFd(id.substring(0, id.indexOf('/') + 1) + files[i]);
				source = "asset@" + asset.getStartOffset();
				asset.close();
			}
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		return new Playlist.PlaylistExpander(id, null).setTracks(files, titles, titles, types).build();
	}

	/**
	 * Sends the action to AudioService and runs everything it leads to; a negative index leaves
	 * TRACK_INDEX out.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
		app.startService(intent);
		AppHost.run();
	}

	/**
	 * Idles the main looper through the 1000 ms registered duration so the playing track
	 * completes, then runs what follows from that.
	 */
	private void finishTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		AppHost.run();
	}

	private String events() {
		String told = events.toString();
		events.clear();
		return told;
	}
}
