/*
 * Shows an audio playlist, drives playback through a bound playback service, and offers per-track
 * actions: setting a system sound, sharing, caching downloads and showing track information.
 * onStart binds a playback service and a cache service and registers three local broadcast
 * receivers; onStop saves the playlist when it is expandable, cancels the cache sync task, unbinds
 * and unregisters them. The playlist is either built from resource arrays in onCreate or supplied
 * by a playlist manager service. The manager's LOADED and EXPANDED broadcasts replace the playlist
 * field, hand it to the playback service and rebuild the adapter. Shuffle and repeat modes are
 * kept in shared preferences and copied onto both the local and the service playlist.
 */
package com.mivorio.dev700805.app849895;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio414434 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by all instances of this screen; isParentReachable asks it about the key "material"
	 * with this activity.
	 */
	private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
	 * bind completes, which is why nearly every use here is preceded by a null check.
	 */
	private AudioService audioService;
	/**
	 * True once playbackConnection has connected, false after a disconnect or onStop. onStart
	 * binds only while both this and playbackBinding are false.
	 */
	private boolean playbackBound = false;
	/**
	 * Null until the cache bind connects. While it is null, the download and delete menu actions
	 * send intents to the cache service instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * URL that isNewHtml compares against. A live item whose URL equals this value gets no URL
	 * fetch; onPrepareDialog shows its info with StreamInfo.empty() instead. It is kept across
	 * recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private Playlist playlist;
	private View trackInfoView;
	/**
	 * Resolved through AppStrings in onCreate when still -1. It names the app in the fallback
	 * share text.
	 */
	int appNameResId = -1;
	/**
	 * The value -1 here and in permissionTrackIndex means no sound request is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Index of the track whose sound setting waits on a permission. It is set and cleared together
	 * with permissionRequestCode.
	 */
	private int permissionTrackIndex = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and then reused, so a new message replaces the text of the
	 * same toast.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Records that startRefreshAnimation ran before the refresh menu item existed.
	 * onCreateOptionsMenu then starts the animation once the item is found. The flag is saved and
	 * restored with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it to true when
	 * the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.shouldExpand for this screen's resource arrays. When true, the playlist
	 * comes from the manager service, onStop saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, setupAdapter or the service connection plays track 0 once both a playlist and the
	 * service exist, then clears it. onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Starting tint values only; applyToolbarTheme replaces both from the theme or the toolbar
	 * swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed. The refresh animation methods check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private TrackLoader cacheServiceTask;

	/**
	 * Text shown in the track info dialog (id 2). It is filled either by the tag callback in
	 * onPrepareDialog or by showTrackInfo, and read by updateTrackInfoViews. These fields are
	 * saved and restored with the instance state so the dialog content survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's scroll view. onSaveInstanceState records it and
	 * updateTrackInfoViews scrolls back to it; a fresh fetch resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose info is being fetched behind the progress dialog (id 3). It is set before
	 * showDialog(3), read by onPrepareDialog to start the fetch, and cleared when a result arrives
	 * or the dialog is cancelled. It is saved as a parcelable so a recreated screen fetches again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;

	/**
	 * Set when a bind to the playback service has been requested. It stays true after the service
	 * connects; only onStop clears it.
	 */
	private boolean playbackBinding = false;
	/**
	 * True between the cache service connecting and onStop or a disconnect. onStart binds the
	 * cache service only while it is false.
	 */
	private boolean cacheBound;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	/**
	 * These four flags gate the context menu entries and their handlers. showShareAction decides
	 * whether the toolbar share item is kept. All are true here.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so it posts to the main thread. The dialog and
	 * toast work from fetch callbacks goes through it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 when none was
	 * requested.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True while the track info dialog is meant to be visible. OK and cancel clear it, and it is
	 * saved across recreation. In onCreate it also shortens the max age of the playlist load to 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Last text written by setTrackTitle, kept even when the title view is missing. Several checks
	 * compare it with the no_track string to tell a real title from the placeholder.
	 */
	private String statusText;

	/**
	 * Receives the playback service. It reconciles the service's playlist with this screen's
	 * playlist, then runs any pending autoplay or refresh.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service. The steps below check audioService
			// for null before relying on it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			playbackBound = true;
			updatePlaybackUi();

			// A paused service on this playlist is shown by making the current time label blink.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Three cases follow. If the service holds a non-empty playlist that matches ours, its
			// object is adopted so both sides share one current index and state. If the service's
			// playlist is empty or null, ours is handed to it. If it holds a different non-empty
			// playlist, neither side is changed.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's copy when it holds the same playlist
					if (playlist.matches(servicePlaylist)) {
						// After this assignment, the local field and the service refer to the same
						// Playlist object.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service had nothing to play, so this screen's playlist becomes its
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				}

				// An autoplay index takes priority over a pending refresh, and both are cleared so
				// only one track starts. Unlike setupAdapter, this path plays without checking
				// whether the service is stopped or paused.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
			// back to the service's modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			playbackBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Receives the cache service, selects its cache files, then starts a sync of cache
			// entries against the playlist.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected first, then this screen's cache file is loaded, so
			// the sync task below reads entries that are already loaded.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Audio414434_cache.dat");

			// The cache's entries are checked against the files and the playback now.
			cacheSyncTask = new PlaylistCacheSyncTask();
			// The host must be set before execute because doInBackground reads the host's playlist
			// and services.
			cacheSyncTask.host = Audio414434.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Forgetting cacheServiceTask keeps a stale task from being reused after the service
			// goes away.
			cacheBound = false;
			cacheServiceTask = null;
		}
	};

	/**
	 * Each run flips the current time label between visible and invisible while the service is
	 * paused. The Blinker decides when runs happen; stopBlinking leaves the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				
				// blinkVisible holds the state for the next run, so the label alternates. For
				// example: visible, then invisible, then visible again.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time from the service once per second. It reschedules
	 * itself only while isPlaying is true, so it stops after a pause or stop until
	 * updatePlaybackUi posts it again.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				
				// A position of -1 means the service has no position; the text then reads "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				
				// A stopped or paused service ends the chain here, since no further run is posted.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTicker, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text for a track. With a title it produces "Title (Album, Artist,
	 * Year)", leaving out empty parts. For example, an empty album, artist "A" and year "1999"
	 * give "Song (A, 1999)". With no title it falls back to the URL. A null item yields
	 * listening_to wrapped around an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			
			// The parentheses are added only when at least one of album, artist or year is
			// non-empty.
			if (title != null && title.length() > 0) {
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasYear;
				
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else {
						if (hasArtist) {
							title = title + artist;
							if (hasYear) {
								title = title + ", " + year;
							}
						} else if (hasYear) {
							title = title + year;
						}
					}
					
					title = title + ")";
				}
				// For items with metadata, the URL follows the title after a space, so shared text
				// can point to the source.
				if (item.hasMetadata()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.url;
				}

				trackDescription = title;
			} else {
				// An untitled item is described by its URL alone; with no URL the description
				// stays empty.
				String url = item.url;
				if (url != null && url.length() > 0) {
					trackDescription = item.url;
				}
			}
		}

		// The result is always formatted through listening_to, so it is non-empty even when the
		// track part is empty.
		return getString(R.string.listening_to, trackDescription);
	}

	private void setSoundWithPermission(int ringtoneType, int index) {
		// permissionRequestCode holds the sound type, 1 for ringtone, 2 for notification and 3 for
		// alarm, and doubles as the runtime permission request code. onRequestPermissionsResult
		// maps it back to a RingtoneManager type.
		this.permissionRequestCode = ringtoneType;
		// This is the second permission step. Sound setting first needs write-settings access; the
		// caller or onActivityResult gets that, and this method then handles external storage
		// access.
		this.permissionTrackIndex = index;
		
		// Determine if we need to ask for permission
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Check if we should display a rationale first
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show explanation to the user
				DialogInterface.OnClickListener dialogHandler = new DialogInterface.OnClickListener() {
					// The same listener serves both buttons. Only the positive button requests the
					// permission; any other button ends the pending request.
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// permissionRequestCode is read when the button is clicked, not
								// when the dialog is built. The result reaches
								// onRequestPermissionsResult with the sound type as its request
								// code.
								ActivityCompat.requestPermissions(Audio414434.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};

				// Dismissing the dialog without a button also clears the pending request, so a
				// later result is not applied to a stale track.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};

				// The rationale dialog is shown only when the platform says the user has already
				// declined once; otherwise the request below goes out directly.
				showConfirmDialog(getString(R.string.file_save_permission_request), dialogHandler, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// The permission is already held, so the sound is set at once. Codes other than 1 to 3
			// do nothing here but still clear the pending state.
			switch (ringtoneType) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Builds the long-press menu for one row. The item id of each entry is the track index and its
	 * group id names the action; onContextItemSelected decodes both. The groups added here are 1,
	 * 2, 3, 4 and 6.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
		// An invalid index leaves the menu empty, with no header.
		if (playlist == null || !playlist.isValidIndex(i)) {
			return;
		}
		
		AudioItem audioItem = playlist.getItem(i);
		if (audioItem != null) {
			contextMenu.setHeaderTitle(audioItem.title);
			// Group 6: track info
			contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with a phone radio, as reported by
		// hasTelephony.
		if (showRingtoneOption) {
			if (hasTelephony()) {
				contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (showNotificationOption) {
			contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio414434_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the resource array activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Attaches or refreshes the adapter for the current playlist and restores the saved scroll
	 * position. It then starts any autoplay or refresh playback. It runs from onCreate for a
	 * resource-built playlist and from the playlist manager broadcasts.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		// The first call creates the adapter with this activity as its item click and context menu
		// listener; later calls swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter audioListAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio414434);

			recyclerView.setAdapter(audioListAdapter);
		} else {
			PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}

		// getPreferences is this activity's own private file, separate from the file used by
		// getPrefs. Its listIndex value is written by savePlaybackState.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Without the service nothing is played here; onServiceConnected runs the same autoplay or
		// refresh step once it connects.
		if (playlist != null && audioService != null) {
			// An autoplay index is played only when the service is stopped, or is paused on a
			// different playlist. It is cleared either way, so it is never retried.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no autoplay and no refresh pending there is nothing to clear, so the method
				// ends.
				if (!pendingRefresh) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Stores the first fully visible row, the playlist state name and its current index in this
	 * activity's preferences. It runs in onPause and before a manual refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
		// example in an empty list; the list then reopens at the top.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before the activity goes
				// on pausing.
				editor.commit();
			}
		}
	}

	/**
	 * Request code 50 is the one used by requestWriteSettingsPermission. The user is returning
	 * from the system write-settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				// Settings access is checked again because the result code of that screen is not
				// used. If access is granted, the stored type and index resume the sound flow at
				// the storage permission step.
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					// Permission not granted
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport bar. Play, pause and stop send intents to the bound service; previous
	 * and next move the service when it plays this playlist, otherwise only the local cursor.
	 * Shuffle toggles and repeat cycles through its modes.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		if (view.getId() == R.id.play) {
			// Start playing
			if (audioService != null) {
				// Play hands this screen's playlist to the service and starts at its current
				// index, or at 0 when there is no playlist. Player type 0 is the same value used
				// for the other play and bind intents here.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// Intents are addressed to the service's own class and action names, so the live
				// instance handles them.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev700805.app849895.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev700805.app849895.extra.PLAYER_TYPE", 0);
				startService(playIntent);
			}
		} else if (view.getId() == R.id.pause) {
			// Pause playing
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (view.getId() == R.id.stop) {
			// Stop playing
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (view.getId() == R.id.prev) {
			// Only the local current index moves while another playlist plays. The rows are
			// redrawn so the highlighted track follows the move.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceType.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			// Shuffle is a two-way toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
			// SEQUENTIAL. Each change shows a toast.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (view.getId() == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Runs a row's context action. The item id is the track index and the group id selects the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean shouldUpdate = false;

		int id = menuItem.getItemId();
		
		// An id of -1 carries no track index, so the event goes to the superclass untouched.
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}

		// When a case breaks instead of returning, control reaches the final return true, so the
		// event counts as handled even if no action ran.
		int groupid = menuItem.getGroupId();
		
		switch (groupid) {
			case 1: { // ringtone
				if (showRingtoneOption) {
					// Sound setting needs write-settings access first. Without it, the user is
					// sent to grant it, and onActivityResult resumes with the stored type and
					// index.
					if (canWriteSettings()) {
						setSoundWithPermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
					return true;
				}
				break;
			}
			case 2: { // notification sound
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
					return true;
				}
				break;
			}
			case 3: { // alarm sound
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
					return true;
				}
				break;
			}
			case 4: { // share
				if (showShareOption) {
					Intent sendIntent = null;
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						
						if (audioItem != null) {
							String trackDescription = describeTrack(audioItem);
							String shareString;
							// describeTrack wraps its text in listening_to, so this length check
							// sees that wrapped text.
							if (trackDescription.length() != 0) {
								shareString = trackDescription;
							} else {
								shareString = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
							}
							
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			}
			case 6: { // track info
				if (playlist != null) {
					// The progress dialog's onPrepareDialog starts the actual fetch for
					// pendingTrackInfoItem.
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {
						// The info dialog is shown for live and non-live items alike.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Download and play is offered only for streamable, non-live items. The cache service
			// receives a PendingIntent that plays the track once the download is done.
			case 11: { // download and play
				// Cannot download live HTTP radio streams
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null && item.isStreamable() && !item.playerType.isLive()) {

						// An autoplay operation is like a normal Play operation except that the service has to download the given track if it isn't cached
						int requestCode = RequestCodes.next();
						// The play intent carries the track index, the playlist id, the manager
						// prefix and the title. It also carries a nested PendingIntent that loads
						// the saved playlist file, so playback can find its playlist after this
						// screen is gone.
						String title = item.title;
						Intent autoplayIntent = new Intent("com.mivorio.dev700805.app849895.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.mivorio.dev700805.app849895.extra.TRACK_INDEX", id);
						autoplayIntent.putExtra("com.mivorio.dev700805.app849895.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							autoplayIntent.putExtra("com.mivorio.dev700805.app849895.extra.PLAYLIST_ID", playlist.id);
						}
						autoplayIntent.putExtra("com.mivorio.dev700805.app849895.extra.PLAYLIST_MANAGER_PREFIX", Audio414434_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							autoplayIntent.putExtra("com.mivorio.dev700805.app849895.extra.TITLE", title);
						}

						// Load playlist service
						Intent loadPlaylistIntent = Audio414434_PlaylistManager.createLoadIntent(this, "Audio414434_playlist.json");
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// PendingIntents that differ only in extras would otherwise be treated as
						// the same one, and with flags 0 the older extras would be kept.
						autoplayIntent.putExtra("com.mivorio.dev700805.app849895.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						// Flags 0 create a new PendingIntent or reuse a matching one; the fresh
						// request code keeps this one distinct.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
						if (pendingIntent != null) {
							// Send download request to audio cache service
							if (audioCacheService != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with the same URL and autoplay extras starts it.
								audioCacheService.startDownload(item.url, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev700805.app849895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev700805.app849895.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.mivorio.dev700805.app849895.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev700805.app849895.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							return true;
						}

						// The menu event is still consumed after the error toast.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			case 12: { // download
				// Cannot download live HTTP radio streams
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					// A plain download uses the same guard as download and play but passes no
					// autoplay intent; the unbound fallback sends AUTOPLAY false.
					if (audioItem != null && audioItem.isStreamable() && !audioItem.playerType.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.url);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev700805.app849895.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev700805.app849895.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev700805.app849895.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;
			}
			case 13: { // cancel download
				// Cancelling needs the bound cache service; with no binding the case breaks
				// without any action.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						audioCacheService.cancelDownload(item.url);
						return true;
					}
				}
				break;
			}
			// Groups 14 and 15 both start the tapped track through playTrack.
			case 14:
			case 15: { // play
				playTrack(id);
				return true;
			}
			case 16: { // pause
				// Pause and stop act only when the service is playing this playlist and the index
				// is its current track, so a menu on another row cannot pause the playing one.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					// Reset the audio queue
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			}
			case 17: { // stop
				// Stop uses the same guard as pause, so only the current track of the playing
				// playlist can be stopped from its row.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					// Reset the audio queue
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			}
			// Restart from the beginning seeks the service to 0 when the row is the current track
			// of the playing playlist. In both cases the cache service's stored progress for that
			// URL is reset to 0.
			case 18: { // restart from the beginning
				if (audioService != null && playlist != null) {
					// The track counts as playing only if the service holds a matching playlist
					// and this row is its current index.
					boolean isTrackPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

					if (isTrackPlaying) {
						// Reset the audio queue
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);

						// Reset the playback progress to 0 (beginning)
						audioService.seekTo(0);

						// Stored progress is reset only when the cache service is bound.
						if (audioCacheService != null) {
							audioCacheService.setFileProgress(playlist.getUrl(id), 0);
						}

						shouldUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setFileProgress(playlist.getUrl(id), 0);

						shouldUpdate = true;
					}

					// The rows are redrawn so their progress display shows 0.
					if (shouldUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19: { // delete download
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						// With no bound cache service, the delete request goes out as an intent
						// carrying the item URL.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev700805.app849895.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev700805.app849895.extra.FROM_URI", item.url);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(item.url);
						}
						return true;
					}
				}
				break;
			}
			// Unknown groups are passed to the superclass.
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Builds the screen and decides where the playlist comes from: a manager operation already
	 * running, an async load through the manager, or a synchronous build from resource arrays. The
	 * music controls stub is inflated before any button lookup so those lookups can find the
	 * buttons.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio414434_activity_title);

		// The stub is inflated into the music_controls layout. The buttons below exist only after
		// this inflation.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			musicControls.setInflatedId(View.NO_ID);
			View layoutView = musicControls.inflate();
			if (layoutView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler is looked up without a null check, so the content layout must contain it.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameResId starts at -1, so on a fresh instance this lookup runs once here.
		if (appNameResId == -1) {
			appNameResId = AppStrings.getAppNameResId(this);
		}
		boolean retrievingTrackInfo = false;

		// These keys mirror the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			// A fetch that was running before recreation counts as in progress here. It also
			// lowers the max age of the playlist load below.
			if (pendingTrackInfoItem != null) {
				retrievingTrackInfo = true;
			}
		}

		Intent intent = getIntent();
		// The intent's autoplay index is read only on a fresh start.
		if (intent != null && savedInstanceState == null) {
			// The value -1 means no track was requested. setupAdapter or the service connection
			// plays this index once and then clears it; a recreated screen keeps the intent but
			// does not play it again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Refresh playback is off at start; only autoplay can start a track on open.
		pendingRefresh = false;
		// While the manager is already loading or expanding, no new request is sent. Its result
		// arrives through PlaylistManagerReceiver after onStart registers it.
		if (Audio414434_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// The expandable flag is computed only on a fresh start; after recreation the
				// restored value is kept.
				playlistExpandable = Playlist.shouldExpand(this, R.array.Audio414434_track_types,
						R.array.Audio414434_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// The menu may not exist yet; startRefreshAnimation then sets startProgressWhenReady
			// so onCreateOptionsMenu starts the animation.
			if (Audio414434_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.shouldExpand(this, R.array.Audio414434_track_types,
					R.array.Audio414434_track_files);

			if (playlistExpandable) {
				// The loadPlaylist() call kicks off an async operation so setupAdapter() will be called after the AudioService and Audio414434_PlaylistManager connections are established
				needRefreshAction = true;
				// The load passes a max age of one day. It passes 0 while track info is shown or
				// being fetched.
				loadPlaylist(!showingTrackInfo && !retrievingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable playlist is built at once from the files, titles, descriptions
				// and types arrays, using the modes stored in preferences.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// The storage key and the owner class name are the same values expandPlaylist
				// uses.
				playlistExpander.storageKey = "Audio414434/playlist_849895_700805_414434";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.loadResources(this, R.array.Audio414434_track_files, R.array.Audio414434_track_titles,
						R.array.Audio414434_track_descriptions, R.array.Audio414434_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerName = getClass().getName();

				playlist = resourceExpander.build();

				// Set up the adapter
				setupAdapter();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.refresh();

		// The display rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to derive colors from the toolbar theme attribute;
		// onToolbarSwatchReady may call it again later with a concrete color.
		applyToolbarTheme(-1);
	}

	/**
	 * Builds the managed dialogs: 2 shows track info and 3 is the indeterminate progress dialog
	 * shown while info is fetched. onPrepareDialog runs on each show and fills or starts their
	 * content.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: { // track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so updateTrackInfoViews and onSaveInstanceState can
				// reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				Dialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so a recreated screen
								// does not show the dialog again.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

				return dialog;
			}
			case 3: { // getting track info
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and forgets the item.
						// removeDialog discards the dialog so the next request builds a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		
		return super.onCreateDialog(id);
	}

	/**
	 * Inflates the options menu. The share item is kept as an icon when sharing is on, and the
	 * refresh item is kept only when needRefreshAction is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// An animation requested before the menu existed starts now that refreshMenuItem is
			// set.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.refresh();
	}

	/**
	 * Cancels any running info fetch and drops the service reference before the superclass tears
	 * down.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Negative positions are ignored; any other position is passed to playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
	}

	/**
	 * Handles toolbar items. The shuffle items leave handled false, so after switching mode they
	 * also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved before the manager rebuilds the playlist, so
				// setupAdapter can restore it afterwards.
				savePlaybackState();
				expandPlaylist();

				handled = true;
				break;
			}
			// This item only shows the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				// The repeat items are applied only when a playlist exists; otherwise they fall
				// through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					handled = true;
				}
				break;
			}
			case R.id.share: {
				String shareString = "";
				// Sharing prefers the service's current track. Its title is used unless it equals
				// the no_track placeholder, and the item URL is appended for items with metadata.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasMetadata()) {
						if (shareString.length() > 0) {
							shareString = shareString + " ";
						}
						shareString = shareString + audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a track in the service, the local current item is described instead.
					shareString = describeTrack(playlist.getItem());
				}
				// With nothing else to share, the text names the app through listening_to.
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(sendIntent);

				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}

		if (handled) {
			return true;
		}

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	/**
	 * The list position and playlist state are saved on each pause so setupAdapter can restore
	 * them later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Prepares a managed dialog each time it is shown. For 2 it refreshes the info views. For 3 it
	 * starts the fetch for pendingTrackInfoItem and picks the fetch source by item kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// The views are filled only while showingTrackInfo is true and the dialog view has
				// been inflated.
				if (showingTrackInfo && trackInfoView != null) {
					updateTrackInfoViews();
				}
				break;
			}
			case 3:
				// A missing item means nothing is left to fetch. The dialog removal is posted so
				// it runs after this prepare call returns.
				if (pendingTrackInfoItem != null) {
					final AudioItem gettingTrackInfoItem = pendingTrackInfoItem;
					
					// Live items are queried by URL for stream statistics, except when their URL
					// equals lastBadHtml.
					if (gettingTrackInfoItem.playerType.isLive()) {
						if (isNewHtml(gettingTrackInfoItem.url)) {
							UrlTrackInfoTask task = new UrlTrackInfoTask(new Audio414434TrackInfoListener(this, gettingTrackInfoItem));
							infoTask = task;
							task.execute(new String[]{gettingTrackInfoItem.url});
						} else {
							// A live URL that is not new is shown without stream statistics.
							showTrackInfo(gettingTrackInfoItem, StreamInfo.empty());
						}
					} else {
						// The tags callback stores the text fields, removes the progress dialog
						// and then shows dialog 2. showingTrackInfo is set first, so that dialog's
						// onPrepareDialog fills its views as well.
						TrackTagsCallback callback = new TrackTagsCallback() {
							@Override
							public final void onResult(TrackTags tags) {
								pendingTrackInfoItem = null;
								infoTask = null;

								// TrackTags.empty() is compared by identity, so only that exact
								// instance counts as no tags.
								if (tags != null && tags != TrackTags.empty()) {
									String separator = System.getProperty("line.separator");

									String title;
									// A tag title is appended under the item title after a blank
									// line. For example, "Song" and "Live" give "Song", an empty
									// line, then "Live".
									if (tags.title.length() > 0) {
										title = gettingTrackInfoItem.title + separator + separator + tags.title;
									} else {
										title = gettingTrackInfoItem.title;
									}

									trackInfoTitle = title;
									trackInfoArtist = tags.artist;
									trackInfoAlbum = tags.album;
									trackInfoYear = tags.year;
								} else {
									// With no tags, the dialog shows the item title and its
									// description with the other fields empty.
									trackInfoTitle = gettingTrackInfoItem.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = gettingTrackInfoItem.description;
								trackInfoScrollY = 0;

								showingTrackInfo = true;
								removeDialog(3);
								updateTrackInfoViews();
								showDialog(2);
							}
						};

						// Asset items are read through an asset file descriptor; any other item is
						// read from its URL.
						if (gettingTrackInfoItem.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							infoTask = assetTask;
							try {
								String url = gettingTrackInfoItem.url;
								String folder = playlist.folder;
								String filename;
								// The asset path is the playlist folder plus the URL, or the URL
								// alone when the folder is null or empty. For example, folder
								// "audio" and URL "a.mp3" give "audio/a.mp3".
								if (folder == null || "".equals(folder)) {
									filename = url;
								} else {
									filename = folder + "/" + url;
								}

								// This line reads playlist.folder without a null check on
								// playlist, so an asset item needs a loaded playlist.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							} catch (IOException e) {
								// When the asset cannot be opened, the fetch state is cleared, and
								// removing the progress dialog and the error toast are posted to
								// the main thread.
								e.printStackTrace();
								infoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											Toast.makeText(Audio414434.this, getString(R.string.error_getting_track_info_ioexception, gettingTrackInfoItem.title), Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						} else {
							// Non-asset items have their tags read from the stream URL.
							StreamTrackInfoTask urlTask = new StreamTrackInfoTask(callback);
							infoTask = urlTask;
							urlTask.execute(new String[]{gettingTrackInfoItem.url});
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	/**
	 * Fills the track info dialog's views from the trackInfo* fields, once the dialog has made them.
	 */
	void updateTrackInfoViews() {
		// Nothing happens before onCreateDialog has inflated the dialog view.
		if (trackInfoView == null) {
			return;
		}

		// The title falls back to track_has_no_title when empty. Each section below shows its
		// heading, divider line and text only when its field is non-empty, and hides all three
		// otherwise.
		TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
		if (titleTextView != null) {
			String title = trackInfoTitle;
			
			if (title == null || title.length() == 0) {
				title = getString(R.string.track_has_no_title);
			}
			
			titleTextView.setText(title);
		}

		View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
		View artistLineView = trackInfoView.findViewById(R.id.artist_line);
		TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
		
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			
			if (artistTextView != null) {
				artistTextView.setText(trackInfoArtist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}

		}

		View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
		View albumLineView = trackInfoView.findViewById(R.id.album_line);
		TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (albumHeadingView != null) {
				albumHeadingView.setVisibility(View.VISIBLE);
			}
			if (albumLineView != null) {
				albumLineView.setVisibility(View.VISIBLE);
			}
			if (albumTextView != null) {
				albumTextView.setText(trackInfoAlbum);
				albumTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (albumHeadingView != null) {
				albumHeadingView.setVisibility(View.GONE);
			}
			if (albumLineView != null) {
				albumLineView.setVisibility(View.GONE);
			}
			if (albumTextView != null) {
				albumTextView.setVisibility(View.GONE);
			}
		}

		View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
		View yearLineView = trackInfoView.findViewById(R.id.year_line);
		TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (yearHeadingView != null) {
				yearHeadingView.setVisibility(View.VISIBLE);
			}
			if (yearLineView != null) {
				yearLineView.setVisibility(View.VISIBLE);
			}
			if (yearTextView != null) {
				yearTextView.setText(trackInfoYear);
				yearTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (yearHeadingView != null) {
				yearHeadingView.setVisibility(View.GONE);
			}
			if (yearLineView != null) {
				yearLineView.setVisibility(View.GONE);
			}
			if (yearTextView != null) {
				yearTextView.setVisibility(View.GONE);
			}
		}

		// The shoutcast section holds the stream statistics built by showTrackInfo; the tags path
		// leaves it empty.
		View stationHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		View stationLineView = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView stationTextView = trackInfoView.findViewById(R.id.shoutcast_text);

		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (stationHeadingView != null) {
				stationHeadingView.setVisibility(View.VISIBLE);
			}
			if (stationLineView != null) {
				stationLineView.setVisibility(View.VISIBLE);
			}
			if (stationTextView != null) {
				stationTextView.setText(trackInfoShoutcast);
				stationTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (stationHeadingView != null) {
				stationHeadingView.setVisibility(View.GONE);
			}
			
			if (stationLineView != null) {
				stationLineView.setVisibility(View.GONE);
			}
			
			if (stationTextView != null) {
				stationTextView.setVisibility(View.GONE);
			}
		}

		View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
		View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
		TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (descriptionHeadingView != null) {
				descriptionHeadingView.setVisibility(View.VISIBLE);
			}
			
			if (descriptionLineView != null) {
				descriptionLineView.setVisibility(View.VISIBLE);
			}
			
			if (descriptionTextView != null) {
				descriptionTextView.setText(trackInfoDescription);
				descriptionTextView.setVisibility(View.VISIBLE);
				// The scroll is restored only when a description is shown, since the description
				// is what makes the view scrollable.
				final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Posting delays the scroll until after the new text is laid out, so the saved
					// offset can be reached.
					scrollView.post(new Runnable(){
						@Override
						public final void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (descriptionHeadingView != null) {
				descriptionHeadingView.setVisibility(View.GONE);
			}
			if (descriptionLineView != null) {
				descriptionLineView.setVisibility(View.GONE);
			}
			if (descriptionTextView != null) {
				descriptionTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks the submenu items that match the shuffle and repeat modes, which come from
	 * preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
			if (subMenu != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
				// off item.
				int id = R.id.repeat_mode_off;
				
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types from setSoundWithPermission. A granted storage
	 * permission sets the stored track as ringtone, notification or alarm sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			// Other request codes belong to the superclass.
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending type and index are cleared after any result, granted or not.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist, EXPANDED status triggers a fresh expansion and SAVED
	 * status reloads the saved file with a one-day max age. Other statuses leave the playlist as
	 * it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio414434_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info and refresh state under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is shown; otherwise the last known
		// trackInfoScrollY is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three receivers. Each step is guarded by its flag or
	 * by a null receiver field, and onStop resets them, so each start registers once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);
		// playbackBinding keeps a second bind from starting while the first is still connecting.
		if (!playbackBound && !playbackBinding) {
			playbackBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev700805.app849895.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev700805.app849895.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running.
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev700805.app849895.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Playback broadcasts cover state, now-playing text, position, track changes and errors.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev700805.app849895.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev700805.app849895.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev700805.app849895.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev700805.app849895.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev700805.app849895.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev700805.app849895.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev700805.app849895.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// The manager's load, save, expand and error results update the playlist through
		// PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// This can run before the bind completes; the controls then show the no-track state until
		// onServiceConnected updates them.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist, then releases everything onStart acquired.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is saving or expanding.
		if (playlistExpandable && !Audio414434_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task reads the services from the host, so it is cancelled before they are
		// unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both flags, so the next onStart binds again. A bind that has not
		// connected yet, or whose service went away, is unbound too.
		if (playbackBound || playbackBinding) {
			unbindService(playbackConnection);
			playbackBound = false;
			playbackBinding = false;
		}
		// The cache binding is released only when it had connected.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A colour of -1 means no swatch colour: the music controls keep their background and only the
	 * theme colour is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int colour, int themeColour) {
		if (colour != -1) {
			toolbarColor = colour;

			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(themeColour);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * statusText is kept even when the title view is missing, so the title can be saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Sets the local current index, gives the playlist to the service and asks it to play that
	 * index. The index must be valid for the adapter; otherwise nothing is sent.
	 */
	private void playTrack(int index) {
		// Set the playlist index
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Ensure the track is playable
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; with no adapter yet, nothing plays.
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {
			// Send the playlist to the service
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);

			// Tell the audio service to start playing for the given index in the playlist
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev700805.app849895.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clearing titleView makes updatePlaybackUi replace the title with the service's track
			// title.
			titleView = null;

			// Bind to the audio service so we can get status updates
			if (!playbackBound) {
				// If not yet bound, the play intent itself is used to bind, so updates arrive once
				// the connection comes up.
				playbackBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. If the
	 * service is not playing this playlist, the controls are reset to the no-track state.
	 */
	private void updatePlaybackUi() {
		// The seek bar is looked up again on each call because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		
		if (seekBar == null) {
			return;
		}

		// The service must be playing a playlist that matches this one; any other playlist counts
		// as not playing here.
		boolean isPlaying = audioService != null && isPlayingThisPlaylist();

		if (!isPlaying) {
			// Not playing this playlist - disable the progress bar
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			// Stop blinking
			stopBlinking();

			// We need to tell the adapter to tell the recycler to refresh the visible rows
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			// The bar's maximum is the track duration, so progress and duration are in the same
			// units the service reports.
			seekBar.setEnabled(true);

			// Get the current track
			if (audioService.hasTrack()) {
				// Set the progress bar's duration
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when it is missing or still the no_track placeholder,
				// so a now-playing text from a broadcast is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTrackTitle());
				}

				String timeString;
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					timeString = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTimeText(timeString);

				// A duration of -1 shows "0:00".
				int duration = audioService.getDuration();
				timeString = "0:00";
				if (duration != -1) {
					timeString = TimeFormatter.format(duration);
				}
				setTotalTimeText(timeString);

				// Set up the progress ticker
				if (audioService.isPlaying()) {
					// Starts the once-per-second progress ticker.
					seekBar.postDelayed(progressTicker, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Allow the user to scrub the progress bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
					// Only user drags seek the service; progress set by code is ignored here.
					if (!fromUser || audioService == null) {
						return;
					}
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					
					setCurrentTimeText(TimeFormatter.format(progress));
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

			// The buttons follow the service's playing flag.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause is shown only while the service plays this
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Every caller here passes one of the three
	 * types handled, so the exception branch is not reached from this class.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId = 0;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(resId);
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, non-live
	 * item, and telephony for ringtones. Only then does SetRingtoneService receive the item,
	 * folder and type. Each failed check shows its own toast.
	 */
	private void setAsSound(int index, int type) {
		String ringtoneExternalStorageState = Environment.getExternalStorageState();
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(ringtoneExternalStorageState);

		if (!hasExternalStorage) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;

		// An invalid index leaves audioItem null and ends in the could-not-get-item toast.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem != null) {
			// Live streams cannot become a system sound.
			if (audioItem.playerType.isLive()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			
			Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
			setRingtoneIntent.putExtra("com.mivorio.dev700805.app849895.SetRingtoneService.AUDIO_ITEM", audioItem);
			setRingtoneIntent.putExtra("com.mivorio.dev700805.app849895.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			setRingtoneIntent.putExtra("com.mivorio.dev700805.app849895.SetRingtoneService.RINGTONE_TYPE", type);
			startService(setRingtoneIntent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from this activity's
	 * own preferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev700805.app849895.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the shuffle mode from preferences, defaulting to SEQUENTIAL. Because a default is
	 * always given, the fallbacks below apply only when prefs is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws for a stored name that is not a ShuffleMode constant.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	/**
	 * Same pattern as getShuffleMode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/**
	 * Applies a shuffle mode to the local playlist and the service playlist, updates the
	 * indicator, stores the mode and shows msg when given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Only SHUFFLE reorders; SEQUENTIAL changes the mode flag alone.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled only when sameTracksAs reports it differs from
				// the local one, or when there is no local playlist.
				boolean shuffled = playlist != null ? !audioServicePlaylist.sameTracksAs(playlist) : true;
				if (shuffled) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service applies the mode through its setter, and the local playlist gets it as a field.
	 * The mode is then shown on the indicator and stored.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Equality is decided by Playlist.matches, not identity. Most UI updates and receiver handling
	 * use this check to ignore other playlists.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The view is found on first use and cached; the text is dropped while it is missing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * One listener serves both buttons; callers tell them apart by the button constant.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogHandler, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogHandler)
				.setNegativeButton(android.R.string.cancel, dialogHandler)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending type and index, then asks the user to open the system write-settings
	 * screen for this package. onActivityResult receives request code 50 on return.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		this.permissionRequestCode = ringtoneType;
		this.permissionTrackIndex = index;

		DialogInterface.OnClickListener dialogHandler = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The package URI makes the settings screen open on this app's own entry.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev700805.app849895"));
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogHandler, cancelListener);
	}

	/**
	 * SEQUENTIAL restores the shuffle icon and tints it inactive. SHUFFLE keeps the current
	 * drawable and tints it active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int color;
		ImageButton view = findViewById(R.id.indicator_shuffle);

		if (view != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				// Any other mode is drawn like SEQUENTIAL.
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the repeat icon in the inactive tint. ONE_TRACK switches to the repeat-one icon,
	 * and ALL_TRACKS uses the repeat icon, both active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int color;
		ImageView view = findViewById(R.id.indicator_repeat);
		
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
					// The final setColorFilter call replaces this filter, so the icon ends up
					// tinted activeColor.
					view.setColorFilter(color);
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both indicators take their modes from preferences.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A URL is new unless it equals lastBadHtml; null is never new.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists at the
	 * service's cache path. The sync task calls it off the main thread.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * Fills the track info fields for a live item and swaps the progress dialog for the info
	 * dialog. The view work is posted to handler, so it runs on the main thread whichever thread
	 * calls this.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String title;
					String shoutcastData;

					// Stream statistics are added only for a non-empty StreamInfo other than the
					// StreamInfo.empty() instance.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String line = System.getProperty("line.separator");
						if (streamInfo.getName().length() > 0) {
							title = item.title + line + line + streamInfo.getName();
						} else {
							title = item.title;
						}

						// The shoutcast text lists status (online when online is non-zero),
						// current and unique listeners, peak, maximum and bitrate, one per line.
						shoutcastData = (streamInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + line +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + line +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + line +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						title = item.title;
						shoutcastData = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastData;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// The flag is set before showDialog(2), so onPrepareDialog fills the views
					// again after they exist.
					showingTrackInfo = true;
					updateTrackInfoViews();
					showDialog(2);
				}
			});
		}
	}

	/**
	 * -1 derives the active colour from the toolbar theme attribute; any other value is used as
	 * given. If the attribute is 0, the previous activeColor is kept.
	 */
	private void applyToolbarTheme(int themeColor) {
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveToolbarTheme(this, toolbarTheme));
			}
		} else {
			activeColor = themeColor;
		}

		// Without a toolbar theme, active and inactive are the same colour.
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getAlternateColor(ThemeUtils.resolveToolbarTheme(this, toolbarTheme), activeColor);
		}

		ImageView playImageView = findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(activeColor);
		}

		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}

		ImageView prevImageView = findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive tint; the indicator updates retint them by
		// mode.
		ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * If the menu item exists, its action view is expanded; otherwise the request is remembered
	 * for onCreateOptionsMenu.
	 */
	void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request even when no item exists, so a later menu build does not start
	 * the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Before API 23 no runtime grant is needed, so write access counts as available.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		
		return can;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
	 * telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager;
		boolean hasTelephony = true;
		
		if ((manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)) != null) {
			int type = manager.getPhoneType();
			
			hasTelephony = type != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return hasTelephony;
	}

	/**
	 * Asks the manager service to load the saved playlist file if it is no older than maxAge
	 * milliseconds. The outcome arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.action.LOAD", null, this, Audio414434_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.FILENAME", "Audio414434_playlist.json");
		loadIntent.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Builds a playlist template with this screen's storage key and modes and publishes it as the
	 * manager's current playlist. It then asks the manager to fill it from the resource arrays and
	 * save it. The refresh animation runs until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio414434_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.storageKey = "Audio414434/playlist_849895_700805_414434";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerName = getClass().getName();
		// The template must be published before the intent is sent, since the intent carries only
		// resource ids and a file name.
		Audio414434_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.FILES_RES_ID", R.array.Audio414434_track_files);
		expandIntent.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio414434_track_titles);
		expandIntent.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio414434_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio414434_track_types);
		expandIntent.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.FILENAME", "Audio414434_playlist.json");
		expandIntent.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Show the refresh animation while expanding
		startRefreshAnimation();
	}

	/**
	 * The intent carries only the file name, so the playlist to save is published through
	 * setCurrentPlaylist first.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.action.SAVE", null, this, Audio414434_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.FILENAME", "Audio414434_playlist.json");
		Audio414434_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service has no playlist, the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null) {
				// If the service holds this screen's previous playlist object, no index mapping is
				// needed.
				if (!audioPlaylist.isSame(playlist)) {
					// A service playing an unrelated playlist is left alone and keeps its own
					// playlist.
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}

					int currentIndex = audioPlaylist.getCurrentIndex();
					// The service's current index is kept when its item is still the service's
					// current item. Otherwise the current item is looked up in the new playlist,
					// first as an item and then by URL; no item gives -1.
					if (currentIndex == -1 || !AudioItem.sameTrack(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index of -1 or an out-of-range index leaves the new playlist's own
					// current index as it is.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes the service's playback state, so the adapter shows
				// playing or paused correctly.
				newPlaylist.state = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Resets the seek bar and current time to zero, looking up the seek bar if it is not cached.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The blinker is stopped only when the label has been looked up, and the label is left visible
	 * so a paused blink does not hide it.
	 */
	void stopBlinking() {
		if (blinker == null) {
			return;
		}
		
		if (currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev700805.app849895.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev700805.app849895.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace the playlist, reapply the
	 * stored modes, sync the service and rebuild the adapter. NOT_LOADED starts an expansion, and
	 * an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares against the old
				// playlist. A service with no playlist also counts.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Store the current shuffle and repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio414434_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					// Restore the shuffle / repeat mode to the original setting
					playlist = newPlaylist;
					// The stored modes win over whatever the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Set up the adapter since we have a playlist now!
					setupAdapter();

					updateModeIndicators();

					// The loaded playlist is written back to the file after the modes and index
					// are applied.
					savePlaylist();

					// A service that was on the old playlist receives the new object.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is built again from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Store the current shuffle and repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio414434_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					// Restore the shuffle / repeat mode to the original setting
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the adapter
					setupAdapter();

					updateModeIndicators();

					// Same handover as after a load; the expand request already asked the manager
					// to save.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev700805.app849895.Audio414434.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors playback service broadcasts onto the controls, but only while the service plays this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// Only listen to events if we are playing the songs in our playlist
				return;
			}

			if ("com.mivorio.dev700805.app849895.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.STATE");
				// The state extra must name a PlaybackState constant; valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title and the pause button, stops blinking and
					// zeroes the progress.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						// Reset the progress bar
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					}
					// Stopped resets progress and blanks a real title; the no_track placeholder is
					// kept.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
					// Playing runs a full UI update, which also restarts the progress ticker.
					case Playing: {
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						stopBlinking();

						break;
					}
					// Paused shows the play button and starts blinking the current time.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();

						break;
					}
					default:
						break;
				}

				// The rows are redrawn after any state change so each row can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev700805.app849895.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev700805.app849895.extra.SEEK_POSITION", 0);

					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.mivorio.dev700805.app849895.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. A non-empty text while the service
				// is stopped blanks a real title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			} else if ("com.mivorio.dev700805.app849895.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev700805.app849895.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title as it
				// is.
				String message = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Runs in the background to reconcile the cache service's entries with the files on disk and
	 * with the playback service's current track. It reports whether any entry changed so the rows
	 * can be redrawn on the main thread.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * The host must be assigned before execute; the task reads the playlist and both services
		 * through it.
		 */
		Audio414434 host;

		/**
		 * Returns a Boolean that onPostExecute unboxes; it stays false when there is no playlist
		 * or no cache service.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = host.playlist;
			boolean changes = false;

			if (playlist != null && host.audioCacheService != null) {
				// Cached files count as valid only when offline use is enabled. Queued downloads
				// are resumed only when queueing is enabled.
				boolean offline = CachePreferences.isOfflineEnabled();
				boolean autoDownload = CachePreferences.isQueueEnabled();

				if (host.audioService != null) {
					boolean samePlaylist = host.playlist.matches(host.audioService.getPlaylist());
					// Only when the service plays this playlist is its current item compared;
					// otherwise AudioItem.empty() is compared instead.
					AudioItem currentItem = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
					int size = host.playlist.size();
					changes = false;
					// The loop checks isCancelled on each pass, so onStop's cancel ends it between
					// items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);

						if (item != null) {
							String url = item.url;
							boolean sameTrack = item.matches(currentItem);

							// A pinned entry whose file is missing, or with offline off, is
							// unpinned. A DOWNLOADED entry is pinned if its file is valid,
							// otherwise reset to NONE.
							if (host.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(url);

								if (cacheItem.pinned) {
									boolean isValid = offline && host.isCachedFileAvailable(cacheItem.fileName);
									if (!isValid) {
										host.audioCacheService.setFileFlag(url, false);
										changes = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isValid = offline && host.isCachedFileAvailable(cacheItem.fileName);
									if (isValid) {
										host.audioCacheService.setFileFlag(url, true);
									} else {
										host.audioCacheService.setFileStatus(url, CacheItem.CacheState.NONE);
									}
									changes = true;
								}

								// The state is read from the same cacheItem after the changes
								// above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded again only for streamable,
								// non-live items.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// Re-queue the download so it is still pending
									if (item.isStreamable() && !item.playerType.isLive()) {
										host.audioCacheService.downloadFile(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
									// An entry marked playing or streaming that is not the
									// service's current track is set to STOPPED.
									host.audioCacheService.setFileStatus(url, CacheItem.CacheState.STOPPED);
									changes = true;
								}
							}

							// The current track's entry is set to STREAMING, PLAYING or PAUSED
							// from the service. A service that is neither playing nor paused
							// leaves it unchanged.
							if (samePlaylist && sameTrack) {
								CacheItem.CacheState newState;
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!host.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								host.audioCacheService.setFileStatus(url, newState);
								changes = true;
							}
						}
					}
				} else {
					// Without a playback service only the pin and download checks run; the playing
					// states are not touched.
					int size = host.playlist.size();
					changes = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);

						if (item != null) {
							String url = item.url;

							if (host.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(url);

								// A valid pinned entry is skipped; an invalid one is unpinned and
								// counted as a change.
								if (cacheItem.pinned) {
									boolean isValid = offline && host.isCachedFileAvailable(cacheItem.fileName);
									
									if (isValid) {
										continue;
									}
									host.audioCacheService.setFileFlag(url, false);
								} else {
									// Unpinned entries other than DOWNLOADED are left unchanged.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean isValid = offline && host.isCachedFileAvailable(cacheItem.fileName);
									if (isValid) {
										host.audioCacheService.setFileFlag(url, true);
									} else {
										host.audioCacheService.setFileStatus(url, CacheItem.CacheState.NONE);
									}
								}

								changes = true;
							}
						}
					}
				}
			}

			return changes;
		}

		@Override
		protected final void onCancelled() {
			
		}

		/**
		 * Redraws the rows only when the task was not cancelled, something changed and the
		 * recycler still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changes = (Boolean) result;

			if (!isCancelled() && changes && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
