/*
 * Runs playlist jobs as a queued background service: LOAD reads a saved playlist file, EXPAND
 * builds a fuller playlist from string-array resources, and SAVE writes the process-wide current
 * playlist to a file. Each job moves through PlaylistStatus values via setStatus, which also
 * persists the value in SharedPreferences so the static helpers can report progress to other
 * components without a service instance. Results go out as local broadcasts, and the static
 * currentPlaylist is replaced before each success broadcast is sent. A CANCEL intent is
 * intercepted in onStartCommand so it can reach the job already running instead of waiting behind
 * it in the queue.
 */
package com.mivorio.dev700805.app849895;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio414438_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every service instance in the process and survives the service
     * being destroyed between jobs.
     */
    private static Playlist currentPlaylist;

    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return "com.mivorio.dev700805.app849895.Audio414438.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it stays valid after the service instance is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio414438_PlaylistManager() {
        super("Audio414438_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent("com.mivorio.dev700805.app849895.Audio414438.PlaylistManager.action.LOAD", null, context, Audio414438_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService runs queued intents one at a time on a worker thread. Handling CANCEL here,
     * before the intent is queued, is what lets it flag a job that is already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( (intent != null) && "com.mivorio.dev700805.app849895.Audio414438.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStorage.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not cut off a
        // write that has been started.
        if (status != PlaylistStatus.SAVING) {
            if ( (loader != null) && (loader.isLoading() || loader.isSaving()) ) {
                loader.state = Playlist.PlaylistStorage.State.CANCELLED;
            }
        }
        if ( (expander != null) && ( expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev700805.app849895.Audio414438.PlaylistManager.action.LOAD".equals(action)) {
                // The status is persisted before the filename is checked, so observers calling
                // isLoadingOrExpanding see LOADING at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the default is one day. createLoadIntent always sends 0,
                // which turns the check off.
                long maxAge = intent.getLongExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); //default to 24 hours

                if ( (filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked even when a playlist came back, so a late cancel
                    // still ends with CANCELLED_LOADING and no PLAYLIST_LOADED broadcast.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ( (expander != null) && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev700805.app849895.Audio414438.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            i.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                    else {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev700805.app849895.Audio414438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left behind. For example, STALE
                        // for an old file, NOT_FOUND for a missing one, or still LOADING when the
                        // header read reported failure without throwing.
                        i.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(i);
                    }
                }
            } else if ("com.mivorio.dev700805.app849895.Audio414438.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Copied to a local so that a concurrent setCurrentPlaylist cannot swap the source
                // playlist partway through the expansion.
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    String playlistId = pl.id;
                    boolean saveResult = false;
                    String filename = null;
                    int filesResId = intent.getIntExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. In that case savePlaylist
                    // later rejects it and reports ERROR_SAVING.
                    saveResult = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Only the service-wide flag is checked before building. Cancellation by the
                    // expander itself is checked after build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        if (pl != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Created as a field so that onStartCommand and onDestroy can
                                // cancel it while build runs.
                                expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                                if (expander != null) {
                                    String[] baseFiles = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expanded playlist carries over the metadata of the
                                    // playlist it was built from. Only the tracks come from the
                                    // resource arrays.
                                    expander.description = pl.description;
                                    expander.copyright = pl.copyright;
                                    expander.author = pl.author;

                                    expander.artwork = pl.artwork;

                                    playlist = expander.setTracks(baseFiles, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if ( (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the static playlist is replaced and the
                        // broadcast sent, and saving comes last. So a save failure cannot undo an
                        // expansion that has already been announced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev700805.app849895.Audio414438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;

                            i.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(i);
                        }

                        if (saveResult) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev700805.app849895.Audio414438.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here as well, so onDestroy sees it even if no save gets under way,
                // for example when there is no current playlist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev700805.app849895.Audio414438.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. A stored string must match a
     * PlaylistStatus constant name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and key must match the ones setStatus writes.
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev700805.app849895.Audio414438.PlaylistManager", Context.MODE_PRIVATE);
        if ( preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field so that CANCEL and onDestroy can mark this load cancelled while it
        // reads.
        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            try {
                // The time is taken before the header is read, so age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // a cancelled or failed load yields no playlist
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.savedTimeMillis;
                    // A saved time in the future gives a negative age and is treated as stale.
                    // Worked example: with maxAge one day and a file saved 30 hours ago, age is 30
                    // hours and the result is STALE. If the file was saved 2 hours ago, the
                    // playlist is read and the result is FRESH.
                    if ( (maxAge > 0) && ( (age < 0) || (age > maxAge) )) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING, and so
     * does any IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so later cancel calls reach the save that is running
            // now.
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev700805.app849895.Audio414438.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(i);

                    // Returning here is the only way to avoid the error report at the end of the
                    // method.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the STATUS extra in broadcasts, and the preference feeds readStatus in other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev700805.app849895.Audio414438.PlaylistManager", Context.MODE_PRIVATE);
        if ( preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the value is on disk before the broadcast that
                // follows and readStatus sees it right away.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus first. Filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev700805.app849895.Audio414438.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev700805.app849895.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

}
