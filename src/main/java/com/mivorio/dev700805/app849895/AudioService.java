/*
 * Keeps at most one MediaPlayer, for the playlist's current item, and tracks it in a
 * PlaybackState. play() builds a new player and prepares it asynchronously, onPrepared starts it,
 * onCompletion moves on through the playlist, and onError or STOP releases it. Every state change
 * is copied into playlist.state and broadcast. setDataSource checks the cache map registered as
 * CACHE_FILENAME, so a downloaded file is played instead of the stream. The static running field
 * lets handOver reach the live instance when a manager finishes a playlist.
 */
package com.mivorio.dev700805.app849895;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is given with the platform's MediaPlayer: an asset track from the
 * playlist's assets folder, any other track streamed from its URL. The screens bind to it and
 * drive it with the intents its get...Action() methods name (play at TRACK_INDEX, pause, stop,
 * previous, next), and follow it through its local broadcasts (STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR). A play request for a playlist it doesn't hold
 * sends the request's PLAYLIST_LOAD_INTENT and plays once the manager hands the playlist over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing covers the time from prepareAsync until onPrepared starts the player.
	 */
	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	/**
	 * All action, extra and broadcast names share this app-specific prefix.
	 */
	private static final String PREFIX = "com.mivorio.dev700805.app849895.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	/** The audio cache's file that the screens make current: its downloads play from disk. */
	static final String CACHE_FILENAME = "audio_cache.dat";

	/** The created instance, for the managers' static hand-over. */
	private static volatile AudioService running;

	/** The track to play once the awaited playlist is handed over. */
	public int startIndex;
	/**
	 * Set when a PLAY request waits for a playlist the service doesn't hold; handOver clears it
	 * once it plays.
	 */
	private boolean playOnLoad;
	/**
	 * Only a handed-over playlist with this id is played; any other playlist is ignored.
	 */
	private String awaitedPlaylistId;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * Set by setDataSource for each new track; isStreaming also requires a player.
	 */
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;

	/**
	 * Return the action constants, so code holding an instance can build control intents from it.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** A manager read this playlist: the service plays it if it waits for it. */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/** A manager expanded this playlist: the service plays it if it waits for it. */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/** Called on a manager's worker thread: the service takes the playlist on the main thread. */
	private static void handOver(final Playlist playlist) {
		// Posting to the main looper puts the hand-over on the same thread as onStartCommand and
		// the player callbacks, so these fields are never touched by two threads at once.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				// running is read when the post runs, so a service destroyed in the meantime is
				// skipped. The id must equal awaitedPlaylistId: a manager finishing playlist "b"
				// while the service waits for "a" changes nothing.
				if (service != null && playlist != null && service.playOnLoad
						&& playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
					// Cleared before playing, so a later load or expansion of the same playlist
					// doesn't restart it from startIndex.
					service.playOnLoad = false;
					service.setPlaylist(playlist);
					service.play(service.startIndex);
				}
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Whether a playlist handed over by a manager is to be played from startIndex. */
	public void setPlayOnLoad(boolean playOnLoad) {
		this.playOnLoad = playOnLoad;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the track plays from a URL rather than from the app. */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	/** Whether a track is in the player, preparing, playing or paused. */
	public boolean hasTrack() {
		return player != null;
	}

	/** The track in the player, or null. */
	public AudioItem getCurrentItem() {
		return player != null ? currentItem : null;
	}

	/** The title of the track in the player (its URL when it has none), or "" with no track. */
	public String getTrackTitle() {
		AudioItem item = getCurrentItem();
		if (item == null) return "";
		return item.title != null && item.title.length() > 0 ? item.title : item.url;
	}

	/** The position in ms, or -1 while no track is prepared. */
	public int getPosition() {
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/** The track's length in ms, or -1 while no track is prepared. */
	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		// A seek while preparing or stopped is ignored and sends no broadcast.
		if (isPlaying() || isPaused()) {
			player.seekTo(position);
			// The broadcast carries the requested position, not one read back from the player.
			send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a playlist the modes read as SEQUENTIAL and OFF.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Without a playlist the mode is dropped, and getRepeatMode still answers OFF.
		if (playlist != null) playlist.repeatMode = mode;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here and cleared in onDestroy only if it still points to this instance.
		running = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action passes through every branch and does nothing.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			// Without TRACK_INDEX, the playlist's current index is used, or 0 when there is no
			// playlist.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// The load route needs both PLAYLIST_ID and PLAYLIST_LOAD_INTENT, plus a playlist
			// other than the one held. For example, PLAY for "a" while "a" is held plays at once,
			// even when it carries a load intent.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				startIndex = index;
				awaitedPlaylistId = playlistId;
				setPlayOnLoad(true);
				try {
					// The playlist comes back through onPlaylistLoaded or onPlaylistExpanded,
					// which then play startIndex.
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					sendError("Can't load the playlist " + playlistId);
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// A pause while preparing or stopped is ignored.
			if (isPlaying()) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			// stop releases the player and stopSelf ends the started service. A screen still bound
			// keeps the service alive until it unbinds.
			stop();
			stopSelf();
		} else if (ACTION_PREV.equals(action) && playlist != null) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			// NEXT advances with MANUAL, while onCompletion uses AUTOMATIC; the difference lies in
			// Playlist.
			playlist.advance(Playlist.AdvanceType.MANUAL);
			play(playlist.getCurrentIndex());
		}
		// If the process is killed, the service is not recreated until another start request
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player before the static reference is cleared.
		release();
		if (running == this) running = null;
		super.onDestroy();
	}

	/** Plays the track at index; the track already in the player goes on, or resumes if paused. */
	private void play(int index) {
		// When getItem gives null, nothing changes, not even the current index.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) return;
		playlist.setCurrentIndex(index);
		// The same URL as the loaded track: PLAY on a paused track resumes it from its position,
		// and on one still preparing leaves it preparing.
		if (player != null && AudioItem.sameTrack(currentItem, item)) {
			if (isPaused()) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		// The old player goes before a new one is made, and any callback from an older player
		// fails the identity checks in onPrepared and onCompletion.
		release();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// TRACK_CHANGED goes out before the data source is set, so receivers hear of the new track
		// even if it then fails.
		send(new Intent(BROADCAST_TRACK_CHANGED));
		try {
			setDataSource(item);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			stop();
			sendError("Can't play " + item.url + ": " + e.getMessage());
			return;
		}
		// onPrepared runs later on this same thread, so setting Preparing after prepareAsync is
		// still in time for its state check.
		setState(PlaybackState.Preparing);
		// The text is the title, or the URL for an item without one.
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
	}

	/**
	 * Where the player takes a track from: the playlist's assets folder, the file the audio cache
	 * downloaded for its URL, or the URL streamed.
	 */
	private void setDataSource(AudioItem item) throws IOException {
		// Without a map registered under CACHE_FILENAME, every URL track streams.
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
		boolean cached = cache != null && cache.isCached(item.url);
		// false for assets and for cached downloads; true only for a URL played over the network.
		streaming = !item.isAsset() && !cached;
		if (item.isAsset()) {
			// The asset is read at playlist.folder/url inside the app's assets: folder "jazz" with
			// url "a.mp3" opens "jazz/a.mp3".
			AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.url);
			try {
				// Offset and length are needed because the descriptor belongs to the whole package
				// file that holds all assets.
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			} finally {
				// Closing the descriptor is the caller's task, and the player no longer needs it
				// once setDataSource returns.
				descriptor.close();
			}
		} else if (cached) {
			// getPath resolves the entry's stored file name in the cache directory.
			player.setDataSource(cache.getPath(item.url));
		} else {
			player.setDataSource(item.url);
		}
	}

	@Override
	public void onPrepared(MediaPlayer preparedPlayer) {
		// A player replaced or stopped since prepareAsync is ignored.
		if (preparedPlayer == player && isPreparing()) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	/** At the end of a track, goes on by the playlist's repeat and shuffle modes, or stops. */
	@Override
	public void onCompletion(MediaPlayer finishedPlayer) {
		if (finishedPlayer != player) return;
		// advance says whether there is a track to go on to. Releasing first makes play() build a
		// fresh player even when repeat picks the same track, which play would otherwise treat as
		// already loaded.
		if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
			release();
			play(playlist.getCurrentIndex());
		} else {
			// At the end of the playlist the state becomes Stopped and the player is released.
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer failedPlayer, int what, int extra) {
		// The title is read before stop, because once the player is released getTrackTitle gives
		// "".
		String title = getTrackTitle();
		stop();
		sendError("Can't play " + title + " (" + what + ", " + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer doesn't also call
		// onCompletion.
		return true;
	}

	private void stop() {
		release();
		// Stopped is announced once; a second stop sends nothing.
		if (state != PlaybackState.Stopped) setState(PlaybackState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			// Setting player to null makes hasTrack, getCurrentItem and isStreaming report no
			// track.
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The state is copied into the playlist, so code holding only the playlist sees it too.
		if (playlist != null) playlist.state = newState;
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
	}

	private void sendError(String message) {
		send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void send(Intent intent) {
		// Every broadcast gets the DEFAULT category, like those of the cache loader, saver and
		// updater.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
