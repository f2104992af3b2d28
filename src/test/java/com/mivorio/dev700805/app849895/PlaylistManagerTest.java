/*
 * Drives the three playlist manager services through their intents and checks what they broadcast.
 * request builds an intent whose action is the manager's prefix plus "action." and a name, with
 * the file name in an extra; listen registers a local receiver for the prefix's "broadcast."
 * actions and turns each one into "NAME STATUS" in the received list. send clears that list,
 * starts the service, runs AppHost and returns the last entry, so listen has to be called with the
 * same prefix before any send. The cancel test is the exception: it starts the expansion on its
 * own, so the test thread can wait for the fetch and then send CANCEL.
 */
package com.mivorio.dev700805.app849895;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The three playlist managers, driven by their own intents: LOAD, EXPAND, SAVE and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Key prefix shared by every extra the tests set or read; FILENAME, STATUS and the resource
	 * ids are appended to it.
	 */
	private static final String EXTRA = "com.mivorio.dev700805.app849895.PlaylistManager.extra.";
	/**
	 * The part before the slash comes back as the playlist's folder, as the expanded playlist's
	 * "Audio414434" shows.
	 */
	private static final String KEY_434 = "Audio414434/playlist_849895_700805_414434";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver on the main thread; send clears it for each request.
	 */
	private final List<String> received = new ArrayList<>();
	@Test
	public void savesThenLoadsFreshStaleMissingBrokenAndEmptyName() throws Exception {
		String prefix = Audio414431_PlaylistManager.getPrefix();
		listen(prefix);
		// The four arrays are parallel: file, title, description and track type of each track, by
		// index.
		Playlist playlist = new Playlist.PlaylistExpander("Audio414431/playlist", "Nature Sounds")
				.setTracks(new String[] {"track1.wav", "http://127.0.0.1:8765/live"}, new String[] {"Rain", "Radio"},
						new String[] {"Soft rain", "On air"}, new String[] {"asset", "live"}).build();
		playlist.author = "Mivorio";
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		Audio414431_PlaylistManager.setCurrentPlaylist(playlist);
		// A save that succeeds broadcasts PLAYLIST_SAVED with no status extra, which shows up as
		// null.
		assertEquals("PLAYLIST_SAVED null", send(request(Audio414431_PlaylistManager.class, prefix, "SAVE", "431.json")));

		// Clearing the current playlist means the LOAD below has to rebuild it from the file.
		Audio414431_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED null", send(request(Audio414431_PlaylistManager.class, prefix, "LOAD", "431.json")));
		Playlist loaded = Audio414431_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist matches the saved one and has the same tracks, yet is a different
		// object.
		assertTrue(loaded.matches(playlist) && !loaded.isSame(playlist) && loaded.sameTracksAs(playlist));
		assertEquals("Audio414431 Nature Sounds Mivorio 1 ALL_TRACKS SHUFFLE", loaded.folder + " " + loaded.title + " "
				+ loaded.author + " " + loaded.getCurrentIndex() + " " + loaded.repeatMode + " " + loaded.shuffleMode);
		assertEquals("Rain Soft rain ASSET", describe(loaded.getItem(0)));
		assertEquals("Radio On air LIVE", describe(loaded.getItem(1)));
		// Right after a load of a freshly saved file, the manager reports FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio414431_PlaylistManager.getStatus(app));

		// Without a max age, a file older than a day is stale.
		write("stale.json", "{\"savedTimeMillis\":0}\n{}\n");
		// A savedTimeMillis of 0 is far more than a day old, so the load is refused with STALE
		// rather than parsed.
		assertEquals("PLAYLIST_NOT_LOADED STALE", send(request(Audio414431_PlaylistManager.class, prefix, "LOAD", "stale.json")));
		// A file that doesn't exist gives NOT_FOUND.
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(request(Audio414431_PlaylistManager.class, prefix, "LOAD", "none.json")));
		write("broken.json", "{\"savedTimeMillis\":");
		// Text cut off in the middle of the JSON gives ERROR_LOADING, still as
		// PLAYLIST_NOT_LOADED.
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(request(Audio414431_PlaylistManager.class, prefix, "LOAD", "broken.json")));
		// An empty file name is answered with an ERROR broadcast, not with PLAYLIST_NOT_LOADED.
		assertEquals("ERROR ERROR_LOADING", send(request(Audio414431_PlaylistManager.class, prefix, "LOAD", "")));
	}

	@Test
	public void expandsTheArraysWithTheirM3uListAndSaves() throws Exception {
		String prefix = Audio414434_PlaylistManager.getPrefix();
		listen(prefix);
		assertTrue(Playlist.shouldExpand(app, R.array.Audio414434_track_types, R.array.Audio414434_track_files));
		// Port 0 lets the system pick a free port; AppHost.route then points the app's host at it.
		HttpStandIn standIn = HttpStandIn.start(0);
		AppHost.route(standIn.getPort());
		// A playlist with only a key and a title and no tracks, which EXPAND fills in from the
		// resource arrays.
		Playlist contracted = new Playlist.PlaylistExpander(KEY_434, "Classic Recordings").build();
		contracted.author = "Orchestra";
		Audio414434_PlaylistManager.setCurrentPlaylist(contracted);

		Intent expand = expandRequest(Audio414434_PlaylistManager.class, prefix, "434.json");
		assertEquals("PLAYLIST_SAVED null", send(expand));
		// With SAVE_AFTER_EXPANDING the service sends two broadcasts in order, so send only
		// returns the second one.
		assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", received.toString());
		Playlist expanded = Audio414434_PlaylistManager.getCurrentPlaylist();
		// The expanded playlist has six items, built from the arrays together with the M3U list
		// they name.
		assertEquals(6, expanded.size());
		assertEquals("Audio414434 Classic Recordings Orchestra", expanded.folder + " " + expanded.title + " " + expanded.author);
		assertEquals("Nocturne A nocturne for piano ASSET", describe(expanded.getItem(1)));
		assertEquals("http://127.0.0.1:8765/audio/track2.wav", expanded.getUrl(2));
		assertEquals("Prelude (concert) Recorded in concert STREAM", describe(expanded.getItem(3)));
		assertEquals("http://127.0.0.1:8765/audio/track1.wav", expanded.getUrl(3));
		assertEquals("Nocturne (concert) Recorded in concert STREAM", describe(expanded.getItem(4)));

		Audio414434_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED null", send(request(Audio414434_PlaylistManager.class, prefix, "LOAD", "434.json")));
		// Loading the file saved after expanding gives back the same tracks.
		assertTrue(Audio414434_PlaylistManager.getCurrentPlaylist().sameTracksAs(expanded));

		// A list that can't be fetched (a stand-in without it answers 404) fails the expansion.
		standIn.stop();
		// The property is set just for this start and cleared right after, so only this server
		// instance reads the root "target".
		System.setProperty("stub.root", "target");
		HttpStandIn empty = HttpStandIn.start(0);
		System.clearProperty("stub.root");
		AppHost.route(empty.getPort());
		// The failed fetch ends in an ERROR broadcast with ERROR_EXPANDING as its status.
		assertEquals("ERROR ERROR_EXPANDING", send(expandRequest(Audio414434_PlaylistManager.class, prefix, "434.json")));
		empty.stop();
	}

	@Test
	public void cancelStopsAnExpansionWhileItFetches() throws Exception {
		// This manager exposes its prefix through getActionPrefix rather than getPrefix.
		String prefix = Audio414438_PlaylistManager.getActionPrefix();
		listen(prefix);
		// A server that takes the request and answers nothing for 20 s (lest a failed cancel hang).
		final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final CountDownLatch asked = new CountDownLatch(1);
		Thread server = new Thread(() -> {
			// Try-with-resources closes the socket and the server socket on every exit; reading
			// one byte proves the request has arrived.
			try (ServerSocket listening = silent; Socket socket = listening.accept()) {
				socket.getInputStream().read();
				asked.countDown();
				Thread.sleep(20000);
			} catch (IOException | InterruptedException e) {
				// Closed
			}
		});
		// A daemon thread can't keep the JVM alive if the test ends while it still sleeps.
		server.setDaemon(true);
		server.start();
		AppHost.route(silent.getLocalPort());
		// A title of null is passed to the builder.
		Audio414438_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(KEY_434, null).build());

		app.startService(expandRequest(Audio414438_PlaylistManager.class, prefix, "438.json"));
		// Here the expansion is delivered on its own rather than through send, so this thread is
		// free to wait for the server and then send CANCEL.
		AppHost.deliver(shadowOf(app).getNextStartedService());
		// Waits at most 10 s for the expansion's request to reach the silent server.
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		assertEquals("ERROR CANCELLED_EXPANDING", send(request(Audio414438_PlaylistManager.class, prefix, "CANCEL", null)));
		// The server is still sleeping, so the fetch ended because of the cancel and not because
		// the server gave up after 20 s.
		assertTrue("broken off before the server gave up", server.isAlive());
		// The cancel is also kept as the status that readStatus returns.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio414438_PlaylistManager.readStatus(app));
		// The cancelled expansion added no tracks.
		assertEquals(0, Audio414438_PlaylistManager.getCurrentPlaylist().size());
		// Ends the server's sleep; the thread's catch takes the InterruptedException and lets it
		// finish.
		server.interrupt();
	}

	private void write(String fileName, String text) throws IOException {
		// Writes to the app's private files folder, where the LOAD requests look up their file
		// names.
		OutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private static String describe(AudioItem item) {
		return item.title + " " + item.description + " " + item.playerType;
	}

	private Intent request(Class<?> manager, String prefix, String action, String fileName) {
		// The file name may be null, as for CANCEL; the intent names the manager's class, so it
		// starts that service.
		return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", fileName);
	}

	private Intent expandRequest(Class<?> manager, String prefix, String fileName) {
		// The four parallel arrays the expansion reads, by resource id, and the flag that makes it
		// save to the file name afterwards.
		return request(manager, prefix, "EXPAND", fileName)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio414434_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio414434_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio414434_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio414434_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Starts the request, runs the app, and tells the last broadcast and its status. */
	private String send(Intent intent) {
		received.clear();
		app.startService(intent);
		AppHost.run();
		// Only the last broadcast is returned; a request that broadcast nothing makes get(-1)
		// throw.
		return received.get(received.size() - 1);
	}

	private void listen(String prefix) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		// Broadcasts sent with the default category still match, since every category of an intent
		// has to be in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Keeps the text after the last dot of the action, so ".broadcast.PLAYLIST_SAVED"
				// with no STATUS extra becomes "PLAYLIST_SAVED null".
				received.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS"));
			}
		}, filter);
	}
}
