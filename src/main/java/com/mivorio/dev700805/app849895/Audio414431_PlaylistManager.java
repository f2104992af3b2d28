/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. Each job records its progress
 * with setStatus, which also writes it to SharedPreferences, so other components can read it
 * through the static getStatus helpers without a running instance. The static currentPlaylist
 * links the jobs: a successful load or expand sets it, and expand and save read it. A CANCEL
 * intent is handled in onStartCommand on the main thread, where it flags and cancels the loader or
 * expander that a running job is using.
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

public class Audio414431_PlaylistManager extends IntentService {

	/**
	 * CANCEL is acted on in onStartCommand before it is queued; once it reaches onHandleIntent it
	 * does nothing.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev700805.app849895.Audio414431.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev700805.app849895.Audio414431.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev700805.app849895.Audio414431.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev700805.app849895.Audio414431.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILENAME = "com.mivorio.dev700805.app849895.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev700805.app849895.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev700805.app849895.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev700805.app849895.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev700805.app849895.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev700805.app849895.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev700805.app849895.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev700805.app849895.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev700805.app849895.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Preferences file that holds the last status name under KEY_STATUS, so the status outlives
     * the service instance.
     */
    private static final String PREFS_FILE_NAME = "com.mivorio.dev700805.app849895.Audio414431.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	public static final String BROADCAST_ERROR = "com.mivorio.dev700805.app849895.Audio414431.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev700805.app849895.Audio414431.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev700805.app849895.Audio414431.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev700805.app849895.Audio414431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev700805.app849895.Audio414431.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Error and not-loaded broadcasts send this value's name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it survives the service stopping when its queue empties; a successful load or
	 * expand replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio414431_PlaylistManager() {
		super("Audio414431_PlaylistManager");
	}

    public static String getPrefix () {
        return "com.mivorio.dev700805.app849895.Audio414431.PlaylistManager.";
    }
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this load ignores the
	 * file's saved time; leaving the extra out gives one day instead.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio414431_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status is stored; otherwise the stored name is turned back into the
	 * enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			s = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * commit writes synchronously, so the stored status is written before the broadcast that
	 * usually follows.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sp = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(KEY_STATUS, s.name());
				e.commit();
			}
		}
	}

	/**
	 * The status name lets receivers tell which phase ended, e.g. ERROR_LOADING versus
	 * CANCELLED_EXPANDING; file name and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String plId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (plId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, plId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// cancel any running load or expand:
		if (status != PlaylistStatus.SAVING 
				&& loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			// Skipped while the status is SAVING so a file write is not cut short; otherwise a
			// loader still reading or writing is marked cancelled.
			loader.state = Playlist.PlaylistStorage.State.CANCELLED;
		}
		// An expand that has not finished is cancelled as the service goes away.
		if (expander != null 
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Default one day when the extra is missing.
			long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// A missing or empty file name ends the job with ERROR_LOADING before any storage
			// object is created.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			// Leaves the status as STALE, FRESH, NOT_FOUND or ERROR_LOADING, or still LOADING if
			// the header read reports cancellation or failure.
			Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSecs);
			
			// ak bola operacia zrusena, oznam to a skonci:
			if (cancelled ||
					(loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
				// Checked even when a playlist was read, so a cancelled load never replaces
				// currentPlaylist; an expander left from an earlier expand in this instance counts
				// too.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					// playlist != null
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast is sent, so receivers calling getCurrentPlaylist
					// see the new playlist.
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, fileName);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				// playlist == null
				Intent i = new Intent();
				// The status explains the failure, e.g. STALE means the file was read but was
				// older than the allowed age.
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			String plId = "";
			Playlist expandedPl = null;
			Resources res;
			
			// Expands whatever the last load or expand left here; with nothing there, the job
			// fails without a playlist id.
			Playlist rawList = currentPlaylist;
			
			if (rawList == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			plId = rawList.id;
			// Each id names a string-array resource read below; a missing extra yields 0.
			int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 
					0);
			int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 
					0);
			int descsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 
					0);
			int typesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 
					0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Traced: a null file name makes the test true, so the extra decides; a save then
			// fails in savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName); 
			if (saveAfterExpanding) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}			
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rawList.id);
				return;
			} else if (rawList != null && (res = getResources()) != null
					&& (expander = new Playlist.PlaylistExpander(
							rawList.id, 
							rawList.title)) != null) {
				// The expander is assigned in the condition above, so a CANCEL or onDestroy can
				// cancel it while the tracks are built.
				String[] files;
				String[] titles;
				String[] descs;
				String[] types;
				// The four arrays are passed to setTracks in this order; the rest of the metadata
				// is copied from the raw playlist.
				files = res.getStringArray(filesResId);
				titles = res.getStringArray(titlesResId);
				descs = res.getStringArray(descsResId);
				types = res.getStringArray(typesResId);
				
				expander.author = rawList.author;
				expander.artwork = rawList.artwork;
				expander.album = rawList.album;
				expander.genre = rawList.genre;
				expandedPl = expander.setTracks(files, titles, descs, types).build();
			}
			
			// ak bola operacia zrusena, oznam to a skonci:
			if (expander != null && expander.isCancelled()){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plId);
				return;
			}
			
			if (expandedPl != null) {
				// playlist != null
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist after EXPANDED is stored and before
				// currentPlaylist is replaced and the broadcast is sent.
				AudioService.onPlaylistExpanded(expandedPl);
			
				if (expandedPl != null) {
					// playlist != null
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPl;
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
					broadcastManager.sendBroadcast(i);
				}
				// Runs in the same job, so the status moves from EXPANDED to SAVING, then to SAVED
				// or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPl, fileName);
				}
			} else {
				// playlist == null
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves currentPlaylist; savePlaylist validates it and sets SAVING again itself.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// nic
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so a CANCEL can reach the job that
	 * onHandleIntent is running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStorage.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist, or a null or empty name, ends with ERROR_SAVING and an error broadcast
	 * without a playlist id.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so a CANCEL can reach the save; onDestroy leaves it alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistStorage(playlist);
		if (loader == null) {
			return;
		}
		try {
			// Only an IOException is caught; SAVED and the saved broadcast follow only a completed
			// save.
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			e.printStackTrace();
			broadcastError(fileName, null);
		}
	}

	/**
	 * Returns null on a cancelled or failed header read, a stale or missing file, or an
	 * IOException, with the status showing which.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			try {
				// Taken before the header is read, so reading time does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.readHeader(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					return pl;
				}
				long fileAgeMilliSecs = now - loader.savedTimeMillis;
				// Example: with a one-day limit of 86,400,000 ms, a file saved 25 hours earlier is
				// 90,000,000 ms old and is STALE; a saved time in the future gives a negative age
				// and is stale too; a limit of 0 or less skips the check.
				if (maxAgeInMilliSecs > 0 
						&& (fileAgeMilliSecs < 0
								|| fileAgeMilliSecs > maxAgeInMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return pl;
				} else {
					pl = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
                    // Runs before onHandleIntent checks for cancellation, so AudioService receives
                    // a playlist even when the load is then reported as cancelled.
                    AudioService.onPlaylistLoaded(pl);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return pl;
	}

	/**
	 * Staticka metoda, ktora nastavi playlist v premennej currentPlaylist v tejto triede.
	 * @param pl
	 */
	static void setCurrentPlaylist(Playlist pl) {
		// Replaces the playlist that the next EXPAND or SAVE job works on.
		currentPlaylist = pl;
	}
	
	/**
	 * Staticka metoda, ktora vrati playlist v premennej currentPlaylist v tejto triede.
	 */
	
	static Playlist getCurrentPlaylist() {
		// Null until a load or expand succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

}
