/*
 * Runs playlist work (load, expand, save) as an IntentService, one request at a time on its worker
 * thread, and reports each outcome by local broadcast. Every status change is also committed to
 * shared preferences, so other components can poll progress through getStatus and the isXxx
 * helpers without binding to the service. A successful load or expand replaces the static current
 * playlist, which a later save writes out. A cancel request is intercepted in onStartCommand on
 * the main thread, where it marks the running storage or expander as cancelled so the worker's
 * checks can take the cancel path.
 */
package com.mivorio.dev700805.app849895;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio414434_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.";
	/**
	 * Preferences file and key holding the name of the last status passed to setStatus; getStatus
	 * reads the same pair back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev700805.app849895.Audio414434.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by request intents and result broadcasts; senders and receivers must use
	 * these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev700805.app849895.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev700805.app849895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev700805.app849895.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev700805.app849895.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev700805.app849895.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev700805.app849895.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev700805.app849895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev700805.app849895.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev700805.app849895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance and can be read or set through the static
	 * accessors. It is replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	
	/**
	 * Builds an explicit load request for this service.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio414434_PlaylistManager.ACTION_LOAD, 
				null, context, Audio414434_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads only the header first, so the saved time can be checked before the full playlist is
	 * read. Example: maxAgeMillis 86,400,000 and a save two days old gives an age of 172,800,000,
	 * which is too old, so the result is STALE and null. A negative age, meaning a saved time in
	 * the future, also counts as stale.
	 */
	private Playlist loadPlaylist(String inputFileName, long maxAgeMillis) {
		long currentTimeMillis;
		Playlist loadedPlaylist = null;

		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				currentTimeMillis = System.currentTimeMillis();
				storage.readHeader(this, inputFileName);

				if ((storage.isCancelled() || storage.hasFailed())) return loadedPlaylist;

				// A max age of zero or less disables the staleness check
				long actualAgeMillis = currentTimeMillis - storage.savedTimeMillis;
				if (maxAgeMillis > 0 
						&& (actualAgeMillis < 0 || actualAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				loadedPlaylist = storage.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist as current and
				// sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			statusName = sharedPreferences.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips the write and falls to the error branch,
	 * so the caller still gets an ERROR broadcast with status ERROR_SAVING. A successful write
	 * sends PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String outputFileName) {
		boolean success = false;

		if (playlist == null || outputFileName == null 
				|| "".equals(outputFileName)) {
			// Do nothing
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage == null) return;

			try {
				storage.save(this, outputFileName);
				setStatus(PlaylistStatus.SAVED);
				success = true;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (success) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio414434_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio414434_PlaylistManager.EXTRA_FILENAME, outputFileName);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFileName, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio414434_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||  
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||  
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio414434_PlaylistManager() {
		super("Audio414434_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here rather than in the constructor because the service has no usable context until
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load or a save started under another status
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null 
					&& (storage.isLoading() || storage.isSaving())) {
				storage.state = Playlist.PlaylistStorage.State.CANCELLED;
			}
		}
		if (expander != null 
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisted first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the max age defaults to one day. createLoadIntent always
			// passes 0, which disables the check.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DateUtils.DAY_IN_MILLIS);
			boolean loaded = false;
			Playlist playlist = null;
			Intent broadcastIntent = null;

			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else {
				playlist = loadPlaylist(fileName, maxAge);

				// Checked before the null test because a cancelled load also returns null; this
				// sends ERROR with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
				if (cancelled 
						|| (storage != null && storage.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (playlist == null) {
					// The status extra tells receivers why the load failed, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					loaded = true;
					currentPlaylist = playlist;
				}
			}

			if (loaded) {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Intent broadcastIntent = null;
			// Snapshot of the static field, so the rest of this step works on one playlist.
			Playlist contractedPlaylist = currentPlaylist;
			String contractedId = null;
			Playlist expandedPlaylist = null;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			String outputFileName = null;
			boolean save = false;

			if (contractedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				contractedId = contractedPlaylist.id;

				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				outputFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test. With SAVE_AFTER_EXPANDING true, savePlaylist
				// then rejects it and reports ERROR_SAVING.
				if (!"".equals(outputFileName)) 
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that arrived before expansion started ends here, before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, contractedPlaylist.id);
					return;
				}
				else if (contractedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(contractedPlaylist.id,
								contractedPlaylist.title);

						if (expander != null) {
							String[] resFiles = resources.getStringArray(filesResId);
							String[] resTitles = resources.getStringArray(titlesResId);
							String[] resDescr = resources.getStringArray(descriptionsResId);
							String[] resTracktypes = resources.getStringArray(trackTypesResId);

							// The tracks come from the four resource arrays; the header fields are
							// copied from the playlist being expanded.
							expander.author = contractedPlaylist.author;
							expander.album = contractedPlaylist.album;
							expander.description = contractedPlaylist.description;
							expander.artwork = contractedPlaylist.artwork;

							expandedPlaylist = expander.setTracks(resFiles, resTitles, resDescr, resTracktypes)
									.build();
						}
					}
				}

				// A cancelled expansion returns without broadcasting EXPANDED and without saving.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, contractedId);
					return;
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before it becomes current and
					// before the EXPANDED broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, contractedId);
				}
			}
			
			if (expandedPlaylist != null) {
				if (expandedPlaylist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Made current here so a later SAVE request writes the expanded version.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(expandedPlaylist, outputFileName);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; if none has been loaded, the result is
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, outputFileName);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
		// effect while the worker is busy with an earlier request.
		final String action = (intent == null) ? null : intent.getAction();

		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (storage != null) storage.state = Playlist.PlaylistStorage.State.CANCELLED;
			if (expander != null) expander.cancel();
			// stopSelf stops the service, which leads to onDestroy and its cancellation of the
			// storage and the expander.
			stopSelf();
		}

		// The superclass queues the intent for onHandleIntent; a cancel intent reaches it there
		// and is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
