/*
 * Holds a screen's tracks with a current index, and steps through them either in list order or in
 * a shuffle order built on demand, applying the repeat mode. PlaylistExpander builds a playlist
 * from index-aligned resource arrays, fetching M3U lists over HTTP, and can be cancelled from
 * another thread. PlaylistStorage writes a playlist to a private two-line file and reads it back
 * in two calls. readHeader stores the body line and the saved time, and readPlaylist then parses
 * that body, so it must follow a successful readHeader. PlaylistStorage's begin, end and fail
 * never overwrite a CANCELLED state.
 */
package com.mivorio.dev700805.app849895;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's playlist: its tracks, the current index, the shuffle and repeat modes and the
 * playlist's metadata. The id is the screen's storage key, such as
 * "Audio414434/playlist_849895_700805_414434", and the part before the slash is the assets
 * folder of its asset tracks.
 */
public class Playlist {
	/**
	 * The track type of a remote M3U list in the screens' track_types arrays. The other types are
	 * PlayerType names in lower case: "asset", "stream" and "live".
	 */
	static final String TYPE_M3U = "m3u";

	public enum AdvanceType {
		/** The listener asked for the next track. */
		MANUAL,
		/** A track came to its end. */
		AUTOMATIC
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * The key that matches() compares; when it is null the folder is empty and matches() is always
	 * false.
	 */
	public String id;
	public String title;
	public String author;
	public String album;
	public String description;
	public String genre;
	public String copyright;
	public String artwork;
	/** The assets folder of the asset tracks: the part of the id before the slash. */
	public String folder;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;

	/**
	 * Stored as given, not copied, so the list passed to the constructor stays the playlist's own.
	 */
	private final List<AudioItem> items;
	private int currentIndex;
	/** The order of the indexes in shuffle mode, the current track first. */
	private int[] order;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		// "Audio414434/playlist_849895_700805_414434" gives the folder "Audio414434"; an id with
		// no slash gives "".
		int slash = id == null ? -1 : id.indexOf('/');
		folder = slash < 0 ? "" : id.substring(0, slash);
		// -1 only for a list that is empty at construction; setCurrentIndex and stepping keep the
		// index in range after that.
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * Whether a screen's playlist has to be expanded: some entry's type names a remote list (M3U)
	 * that has to be fetched. The type alone tells, so the files array is not read.
	 */
	public static boolean shouldExpand(Context context, int typesArrayId, int filesArrayId) {
		for (String type : context.getResources().getStringArray(typesArrayId)) {
			if (TYPE_M3U.equals(type)) return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The current track, or null when there is none. */
	public AudioItem getItem() {
		return getItem(currentIndex);
	}

	public String getUrl(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of range leaves the current index as it was. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) currentIndex = index;
	}

	/** The index of this very item, or -1. */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			// A null url never matches; with duplicate URLs the first one wins.
			if (url != null && url.equals(items.get(i).url)) return i;
		}
		return -1;
	}

	/** The same playlist: the same id, though perhaps another copy of it. */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same object. */
	public boolean isSame(Playlist other) {
		return this == other;
	}

	/** The same tracks in the same order. */
	public boolean sameTracksAs(Playlist other) {
		// Sizes must agree first; after that each pair is compared in order with
		// AudioItem.matches.
		if (other == null || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) return false;
		}
		return true;
	}

	/** Makes a new shuffle order that starts with the current track. */
	public void shuffle() {
		// With 4 tracks and current index 2, rest holds {0,1,3}; shuffled to {3,0,1}, it gives the
		// order [2,3,0,1].
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) rest.add(i);
		}
		Collections.shuffle(rest);
		order = new int[items.size()];
		int position = 0;
		// Skipped when there is no current track, so the array is filled exactly by rest.
		if (isValidIndex(currentIndex)) order[position++] = currentIndex;
		for (int index : rest) order[position++] = index;
	}

	/** Steps back one track in the playing order; from the first it goes to the last. */
	public void previous() {
		if (items.isEmpty()) return;
		int position = positionOf(currentIndex);
		// In sequential mode with 5 tracks at index 0, position 0 wraps to 4; a position of -1
		// (not found in the order) wraps the same way.
		currentIndex = indexAt(position <= 0 ? items.size() - 1 : position - 1);
	}

	/**
	 * Steps on in the playing order (the shuffle order in shuffle mode). At the end of a track
	 * (AUTOMATIC) repeat ONE_TRACK stays on it, and after the last track only ALL_TRACKS starts
	 * again; a MANUAL step always goes on, from the last to the first. Returns false when
	 * nothing is left to play.
	 */
	public boolean advance(AdvanceType type) {
		if (items.isEmpty()) return false;
		// Returning true without moving makes the caller replay the same index.
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) return true;
		int position = positionOf(currentIndex) + 1;
		// With 3 tracks in sequential mode at index 2, position is 3: AUTOMATIC with OFF returns
		// false and keeps index 2, while ALL_TRACKS or MANUAL wrap to 0.
		if (position >= items.size()) {
			if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Rebuilt when missing or when the size of items has changed; setCurrentIndex doesn't rebuild
	 * it, so after a jump positionOf finds the current track by search rather than at the front.
	 */
	private int[] order() {
		if (order == null || order.length != items.size()) shuffle();
		return order;
	}

	private int indexAt(int position) {
		// Takes a place in the playing order and returns an index into items.
		return shuffleMode == ShuffleMode.SHUFFLE ? order()[position] : position;
	}

	private int positionOf(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE) return index;
		int[] shuffled = order();
		for (int position = 0; position < shuffled.length; position++) {
			if (shuffled[position] == index) return position;
		}
		// Reached only for an index that isn't in the order, such as -1.
		return -1;
	}

	/**
	 * Keeps a playlist in the app's private file of a given name: a first line holding the
	 * header {"savedTimeMillis": ...} and a second line holding the playlist as JSON. The
	 * managers cancel it from another thread through state.
	 */
	public static class PlaylistStorage {
		public enum State {
			IDLE,
			LOADING,
			SAVING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * volatile so that a CANCELLED set from another thread is seen by the worker; it only
		 * marks the state, and the read or write itself still runs.
		 */
		public volatile State state = State.IDLE;
		/** When the file read by readHeader was saved. */
		public long savedTimeMillis;
		/**
		 * Set only by the one-argument constructor; save() dereferences it, so an instance made
		 * without a playlist can only read.
		 */
		private Playlist playlist;
		/**
		 * The second line of the file, stored by readHeader and parsed later by readPlaylist.
		 */
		private String body;

		public PlaylistStorage() {
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Reads the file and its header; a missing file throws FileNotFoundException. */
		public void readHeader(Context context, String fileName) throws IOException {
			begin(State.LOADING);
			try {
				// A missing file throws FileNotFoundException, which is an IOException, so the
				// catch below marks FAILED before rethrowing.
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
				try {
					String header = reader.readLine();
					body = reader.readLine();
					// Both lines must be present: a file holding only a header is rejected.
					if (header == null || body == null) throw new IOException("Not a playlist file: " + fileName);
					savedTimeMillis = new JSONObject(header).getLong("savedTimeMillis");
				} finally {
					reader.close();
				}
			} catch (JSONException e) {
				fail();
				throw new IOException(e);
			} catch (IOException e) {
				fail();
				throw e;
			}
			// Reached only when nothing was thrown; the state becomes DONE unless it was
			// cancelled.
			end();
		}

		/** The playlist of the file that readHeader read. */
		public Playlist readPlaylist(Context context) throws IOException {
			begin(State.LOADING);
			try {
				// Parses the body kept by the last readHeader.
				JSONObject json = new JSONObject(body);
				JSONArray tracks = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// Missing strings come back as null through optString(…, null); playerType is
					// required and must be an exact enum name, otherwise the
					// IllegalArgumentException is turned into an IOException below.
					AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
							track.optString("description", null), PlayerType.valueOf(track.getString("playerType")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				// The playlist is built from the saved id, so its folder is derived from that id
				// again.
				Playlist loaded = new Playlist(json.optString("id", null), items);
				loaded.title = json.optString("title", null);
				loaded.author = json.optString("author", null);
				loaded.album = json.optString("album", null);
				loaded.description = json.optString("description", null);
				loaded.genre = json.optString("genre", null);
				loaded.copyright = json.optString("copyright", null);
				loaded.artwork = json.optString("artwork", null);
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// A saved index out of range, such as 7 for 3 tracks, is ignored and the index
				// stays 0, or -1 when there are no tracks.
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				end();
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				fail();
				throw new IOException(e);
			}
		}

		/** Writes the playlist given to the constructor, with the time now. */
		public void save(Context context, String fileName) throws IOException {
			begin(State.SAVING);
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					// org.json's put removes the key when the value is null, so null fields aren't
					// written and read back as null through optString.
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("playerType", item.playerType.name()));
				}
				// currentIndex is written even when it is -1; on reading, setCurrentIndex ignores
				// that value.
				JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("author", playlist.author).put("album", playlist.album)
						.put("description", playlist.description).put("genre", playlist.genre)
						.put("copyright", playlist.copyright).put("artwork", playlist.artwork)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("items", tracks);
				// JSONObject.toString() escapes line breaks inside values, so each of the two
				// lines comes back whole through readLine.
				String header = new JSONObject().put("savedTimeMillis", System.currentTimeMillis()).toString();
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write((header + "\n" + json + "\n").getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				fail();
				throw new IOException(e);
			} catch (IOException e) {
				fail();
				throw e;
			}
			end();
		}

		private void begin(State running) {
			// A cancelled state sticks, so callers polling isCancelled still see it after the work
			// ends or fails.
			if (state != State.CANCELLED) state = running;
		}

		private void end() {
			if (state != State.CANCELLED) state = State.DONE;
		}

		private void fail() {
			if (state != State.CANCELLED) state = State.FAILED;
		}
	}

	/**
	 * Builds a screen's playlist from its four string arrays (files, titles, descriptions and
	 * track types). A track's type is "asset" (a file in the playlist's assets folder), "stream"
	 * (a URL) or "live" (a live stream's URL), or "m3u": a remote M3U list that build() fetches and
	 * replaces by the tracks it lists (relative entries resolved against the list's URL, titles
	 * from #EXTINF, a duration of -1 marking a live stream). It can be cancelled from another
	 * thread while it fetches.
	 */
	public static class PlaylistExpander {
		/**
		 * PENDING until build() starts, DONE after a success or a failed fetch, CANCELLED once
		 * cancel() has run.
		 */
		private enum Progress {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		/** The playlist's id. */
		public String storageKey;
		/** The class name of the screen the playlist is for. */
		public String ownerName;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String author;
		public String album;
		public String description;
		public String genre;
		public String copyright;
		public String artwork;

		private final String title;
		/**
		 * Empty by default, so build() without setTracks gives an empty playlist; the other arrays
		 * stay null and must be at least as long as files once they are set.
		 */
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		/**
		 * volatile because cancel() writes it on one thread while build() reads it on the worker.
		 */
		private volatile Progress progress = Progress.PENDING;
		/**
		 * Holds the connection only while fetchList runs, so that cancel() can reach it; null the
		 * rest of the time.
		 */
		private volatile HttpURLConnection connection;

		/** An expander for a screen: the playlist takes the screen's title. */
		public PlaylistExpander(Context context) {
			// A context that isn't an Activity gives a null title.
			title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
		}

		public PlaylistExpander(String storageKey, String title) {
			this.storageKey = storageKey;
			this.title = title;
		}

		public PlaylistExpander loadResources(Context context, int filesArrayId, int titlesArrayId,
				int descriptionsArrayId, int typesArrayId) {
			return setTracks(context.getResources().getStringArray(filesArrayId),
					context.getResources().getStringArray(titlesArrayId),
					context.getResources().getStringArray(descriptionsArrayId),
					context.getResources().getStringArray(typesArrayId));
		}

		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		public boolean isPending() {
			return progress == Progress.PENDING;
		}

		public boolean isRunning() {
			return progress == Progress.RUNNING;
		}

		public boolean isCancelled() {
			return progress == Progress.CANCELLED;
		}

		/** Stops build(), breaking off a list being fetched. */
		public void cancel() {
			// The flag is set before disconnecting, so when the broken connection makes fetchList
			// fail, the failure is read as a cancellation.
			progress = Progress.CANCELLED;
			disconnect(connection);
		}

		/** One thread at a time: the worker's and cancel()'s calls may otherwise meet. */
		private synchronized void disconnect(HttpURLConnection fetching) {
			if (fetching != null) fetching.disconnect();
		}

		/** The playlist, or null when it was cancelled or a list could not be fetched. */
		public Playlist build() {
			// A cancel before the build starts ends it at once.
			if (progress == Progress.CANCELLED) return null;
			progress = Progress.RUNNING;
			List<AudioItem> items = new ArrayList<AudioItem>();
			try {
				for (int i = 0; i < files.length; i++) {
					// An m3u entry's title isn't used, because its tracks take their titles from
					// the list; its description is given to each of them.
					if (TYPE_M3U.equals(types[i])) {
						fetchList(files[i], descriptions[i], items);
					} else {
						// "live" becomes LIVE; an unknown type throws IllegalArgumentException,
						// which isn't caught here and reaches build()'s caller.
						items.add(new AudioItem(files[i], titles[i], descriptions[i],
								PlayerType.valueOf(types[i].toUpperCase(Locale.US))));
					}
				}
			} catch (IOException e) {
				// A cancellation also lands here, because fetchList throws IOException; it keeps
				// CANCELLED and isn't logged.
				if (progress != Progress.CANCELLED) {
					progress = Progress.DONE;
					Log.w("Playlist", "Can't expand " + storageKey, e);
				}
				// One failed list discards the whole playlist, not just that list's tracks.
				return null;
			}
			// A cancel that comes after the last fetch still makes build() return null.
			if (progress == Progress.CANCELLED) return null;
			Playlist playlist = new Playlist(storageKey, items);
			playlist.title = title;
			playlist.author = author;
			playlist.album = album;
			playlist.description = description;
			playlist.genre = genre;
			playlist.copyright = copyright;
			playlist.artwork = artwork;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			progress = Progress.DONE;
			return playlist;
		}

		private void fetchList(String listUrl, String description, List<AudioItem> items) throws IOException {
			URL base = new URL(listUrl);
			HttpURLConnection fetching = (HttpURLConnection) base.openConnection();
			// Published through the volatile field so that cancel() on another thread can
			// disconnect it.
			connection = fetching;
			try {
				// Connected first: from then on, cancel() breaks the connection off.
				fetching.connect();
				// Catches a cancel() that came before or during connect, before any line is read.
				if (progress == Progress.CANCELLED) throw new IOException("Cancelled");
				BufferedReader reader = new BufferedReader(new InputStreamReader(fetching.getInputStream(), "UTF-8"));
				String line;
				String trackTitle = null;
				boolean live = false;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					// "#EXTINF:-1,Evening News" gives that title and a live stream, and
					// "#EXTINF:215,Song" gives "Song" and a plain stream; other # lines such as
					// #EXTM3U are skipped and keep any pending title.
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						live = line.startsWith("#EXTINF:-1");
						trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// For a list at …/lists/a.m3u, the line "b.mp3" resolves to …/lists/b.mp3,
						// and absolute URLs pass through unchanged; an entry with no #EXTINF
						// before it uses the line itself as its title.
						items.add(new AudioItem(new URL(base, line).toString(), trackTitle != null ? trackTitle : line,
								description, live ? PlayerType.LIVE : PlayerType.STREAM));
						// Reset so that an #EXTINF applies only to the entry that follows it.
						trackTitle = null;
						live = false;
					}
				}
				reader.close();
			} catch (RuntimeException e) {
				// A connection broken off from another thread may fail in any way.
				if (progress != Progress.CANCELLED) throw e;
				// An IOException from a broken connection skips this catch and passes through
				// unchanged; build() then sorts it out by the flag.
				throw new IOException("Cancelled", e);
			} finally {
				// Cleared before disconnecting, so a later cancel() finds nothing to disconnect.
				connection = null;
				disconnect(fetching);
			}
		}
	}
}
