/*
 * Keeps cache entries in a ConcurrentHashMap so that several services and the player can read and
 * change them from different threads, and turns them to and from JSON. Only item() creates
 * entries; readers get CacheItem.empty() for a missing key instead. Reading or writing a file
 * holds the lock on AudioCacheMap.class, which AudioCacheUpdater also holds across its whole read,
 * change and write.
 */
package com.mivorio.dev700805.app849895;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by track URL. Downloaded files go to getDirectory(), a
 * folder of the app's private files that AudioCacheService sets when it is created. Each change of
 * an entry's state goes to statusListener. A cache file, in the app's private files, is a JSON
 * object by URL: {"url": {"state": "DOWNLOADED", "pinned": true, "fileName": "...", "progress": 0}}.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String uri, String path, boolean success);
	}

	/**
	 * Shared instance built with no delete listener; it starts with no entries.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The folder of downloaded files: set by AudioCacheService.onCreate. */
	static volatile String directory;

	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	/** The service's listener for file deletions; this map deletes no file itself. */
	public volatile DeleteListener deleteListener;
	public volatile CacheEventListener.StatusListener statusListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Gets or creates a key's entry without a lock. putIfAbsent returns the entry another thread
	 * added first, so two racing callers end up with the same CacheItem and neither change is
	 * lost. A null key throws, since ConcurrentHashMap rejects null keys.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			CacheItem added = new CacheItem();
			item = items.putIfAbsent(key, added);
			if (item == null) {
				item = added;
			}
		}
		return item;
	}

	public boolean contains(String key) {
		// Checked for null first, because ConcurrentHashMap.containsKey throws on a null key.
		return key != null && items.containsKey(key);
	}

	/** The entry of a key, or CacheItem.empty() for a key the map doesn't hold. */
	public CacheItem getItem(String key) {
		// A null key also gets the empty item, so callers can read .state or .pinned without
		// checking.
		CacheItem item = key == null ? null : items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	/**
	 * Creates the entry if it is missing. The listener hears only real changes, so setting the
	 * same state twice sends a single event.
	 */
	public void setStatus(String key, CacheItem.CacheState status) {
		CacheItem item = item(key);
		if (item.state != status) {
			item.state = status;
			// The volatile field is read once into a local, so the null check and the call always
			// see the same listener.
			CacheEventListener.StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	/** Whether the key's downloaded file is there to be used. */
	public boolean isCached(String key) {
		// Reads pinned, the flag that setDownloaded writes.
		return getItem(key).pinned;
	}

	public void setDownloaded(String key, boolean downloaded) {
		item(key).pinned = downloaded;
	}

	public void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public String getDirectory() {
		return directory;
	}

	/** A path in the directory for a key's file: a hash of the URL, then its file name. */
	public String createPath(String key) {
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getDirectory(), name).getPath();
	}

	public void setPath(String key, String path) {
		// Only the last path segment is stored, so getPath finds the file again only inside
		// getDirectory(). For example, ".../cache/abc_song.mp3" stores "abc_song.mp3".
		item(key).fileName = new File(path).getName();
	}

	/**
	 * The path of a key's file ("" while it has none). Given a name the map holds no entry for,
	 * such as a CacheItem.fileName, the path of that file in the directory.
	 */
	public String getPath(String key) {
		CacheItem item = items.get(key);
		// Uses items.get, not getItem, so an unknown key falls through and is treated as a file
		// name itself.
		String name = item == null ? key : item.fileName;
		// An entry with an empty fileName gives "" rather than the directory's own path.
		return name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
	}

	/** Takes the entries of another map: they replace the entries here under the same URL. */
	public void merge(AudioCacheMap other) {
		// putAll copies references, so both maps share the same CacheItem objects afterwards. No
		// status event is sent, and other's listeners are not taken over.
		items.putAll(other.items);
	}

	/** Writes the entries to the app's private file of that name. */
	void save(Context context, String filename) throws IOException {
		// The entries are read under the lock too, so a save can't write an older state over a
		// newer one (AudioCacheUpdater).
		synchronized (AudioCacheMap.class) {
			write(context, filename);
		}
	}

	private void write(Context context, String filename) throws IOException {
		// The whole JSON is built in memory first, so the file is opened only once every entry has
		// been converted.
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject()
						.put("state", item.state.name())
						.put("pinned", item.pinned)
						.put("fileName", item.fileName)
						.put("progress", item.progress));
			}
		} catch (JSONException e) {
			// JSON errors are rethrown as IOException, so callers handle one error type.
			throw new IOException(e);
		}
		// MODE_PRIVATE without APPEND replaces the file's contents, so the file always holds the
		// complete map.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			// Closed in finally, so the stream is released even when the write fails.
			out.close();
		}
	}

	/** Reads a map from the app's private file of that name: FileNotFoundException if it's missing. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		// Only the file read happens under the lock. Parsing runs afterwards on the copied bytes,
		// so a slow parse doesn't hold up savers.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		synchronized (AudioCacheMap.class) {
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// With a non-empty buffer, read returns a positive count or -1 at the end, so the
				// loop stops only at end of file.
				while ((count = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
		}
		// The loaded map has no delete or status listener, so setStatus on it notifies no one.
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// A missing or non-object value, or a missing field below, throws JSONException.
				JSONObject value = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				// valueOf throws IllegalArgumentException for a state name the enum doesn't hold.
				// That exception is caught alongside JSON errors, so a bad file always surfaces as
				// IOException.
				item.state = CacheItem.CacheState.valueOf(value.getString("state"));
				item.pinned = value.getBoolean("pinned");
				item.fileName = value.getString("fileName");
				item.progress = value.getInt("progress");
				map.items.put(key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
