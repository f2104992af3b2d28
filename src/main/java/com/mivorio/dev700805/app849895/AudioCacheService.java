package com.mivorio.dev700805.app849895;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Status changes reach the rest of the app through the cacheEventListener field, which is attached
 * to whichever map becomes current, not through this class itself.
 */
public class AudioCacheService extends Service implements CacheEventListener {
    /**
     * Set in onCreate; every broadcast this service sends and every receiver it registers goes
     * through this in-process manager, so it must exist before any map status change or receiver
     * callback.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Number of downloads started by startDownload that have not yet reported an end. Receivers
     * lower it only when the event belongs to the current file or the key is still queued, and
     * clamp it at zero; reaching zero triggers the save and stopForeground.
     */
    private int activeDownloads;
    /**
     * Time the saver last confirmed a save of savingFilename; compared with lastChangeTime by
     * hasChanged.
     */
    private long lastSaveTime;
    /**
     * Set on every status change from the current map and after each load, so a later save is
     * known to be needed.
     */
    private long lastChangeTime;
    /**
     * Name whose save is in flight, or empty. startSaver refuses a second save of this name until
     * the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * Name whose plain load is in flight, or empty. startLoader refuses the same name again until
     * a loader result clears it; merge loads from loadIfNotMissing are not tracked here.
     */
    private String loadingFilename;
    /**
     * Name under which the active map is registered and saved. Downloads are tagged with it, and
     * FileDownloaderReceiver compares it with the tag to decide whether an event belongs to this
     * map.
     */
    private String currentFilename = "";
    /**
     * Name to load once the running save ends; each saver outcome starts it and then empties it,
     * and startLoader empties it when it starts that same name directly.
     */
    private String pendingFilename = "";
    /**
     * Keys of downloads started or reported as downloading and not yet ended. Created on first add
     * and set back to null when it empties, so every reader checks for null first; it also makes
     * startDownload return early for a key already in flight.
     */
    private Set<String> queuedUrls;

    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static so maps outlive a single service instance and are reachable through the public
     * getCache; created on the first putCache as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns a map's delete result into a DELETED broadcast on success or an ERROR broadcast
     * carrying the localized message with the path. It is attached to each map that becomes
     * current.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean success) {
            // The success flag alone picks the broadcast; the uri and path are passed through
            // unchanged.
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map used before any file is chosen. deleteListener is declared above, so it is already
     * assigned when this initializer runs; onCreate attaches the status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Optional second listener; when non-null it is called with each status change after the
     * broadcast has been sent.
     */
    private CacheEventListener.StatusListener cacheListener;

    /**
     * Attached to the current map; each status change is stamped as a change and rebroadcast as
     * STATUS_CHANGE with the state's enum name and the item key.
     */
    private CacheEventListener.StatusListener cacheEventListener = new CacheEventListener.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // Recorded before broadcasting so that a save triggered by a receiver of this
            // broadcast already sees hasChanged as true.
            lastChangeTime = System.currentTimeMillis();
            final Intent i = new Intent();
            i.setAction("com.mivorio.dev700805.app849895.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev700805.app849895.extra.STATUS", status.name());
            i.putExtra("com.mivorio.dev700805.app849895.extra.FILE", key);
            localBroadcastManager.sendBroadcast(i);

            if (cacheListener != null) {
                cacheListener.onStatusChanged(key, status);
            }
        }
    };

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A null or empty filename is ignored entirely. A null map removes the entry, so
     * putCache(name, null) unregisters a name, while a non-null map replaces any map already
     * stored under it.
     */
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first putCache, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Starts a save only when a change is newer than the last save, e.g. lastChangeTime 1500
     * against lastSaveTime 1200 saves, 1200 against 1500 does not; startSaver still skips it if
     * this name is already being saved.
     */
    private void saveCurrentCache() {
        if (hasChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Stores notfound_<filename> as true in this service's private preferences; loadIfNotMissing
     * reads the same key and skips such files from then on. apply writes in the background, so the
     * flag is visible in memory at once.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + filename, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 &&
            cacheMap != null && !filename.equals(savingFilename)) {

            final Intent i = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, because only the
            // filename travels in the intent.
            putCache(filename, cacheMap);
            i.putExtra("com.mivorio.dev700805.app849895.extra.FILENAME", filename);
            // Marked as saving before the start call so that a second request for the same name,
            // arriving before the saver reports back, is refused.
            savingFilename = filename;

            // ContextCompat uses startForegroundService on Android O and later and startService
            // below it.
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Makes the named map current. Without a registered map, a fresh empty map is registered under
     * the name and a load is started; its LOADED result calls this again with load true once the
     * name is current.
     */
    private void setCurrentCache(String filename, boolean load) {
        final AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = cacheEventListener;
            putCache(filename, cache);
            startLoader(filename);
        } else {
            // A registered map may have been created or loaded elsewhere, so both listeners are
            // reattached before it becomes current.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheEventListener;
            // With load true and a different found map, merge is called on the found map with the
            // previous current map before the switch; with load false the previous map is just
            // dropped as current.
            if (load && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set after the map changes so the loader receiver, which checks a LOADED name against
        // currentFilename, accepts the load started above.
        currentFilename = filename;
    }

    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates and startForeground share one builder and appear
     * as the same notification. The "audio_cache" channel is created in onCreate on Android O and
     * later; setOnlyAlertOnce keeps repeated notify calls from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, whatever map that name was registered with
     * before.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Adding a key that is already present leaves the set unchanged.
     */
    private void addQueued(String key) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<String>();
        }
        queuedUrls.add(key);
    }

    /**
     * Handles the five downloader broadcasts. An event is handled for the current map when its tag
     * equals currentFilename or the key is already in the current map; DOWNLOADED has an extra
     * branch for tags of other maps.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.AUDIO_CACHE_FILENAME");
            // Downloads carry the currentFilename at the time they started, so after switchCache
            // events from earlier downloads are no longer own events.
            boolean isOwnFile = (filename != null && filename.equals(currentFilename));

            if ("com.mivorio.dev700805.app849895.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isOwnFile || cache.contains(key)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.TO_PATH");
                        // Marked as queued here too, so its end event lowers activeDownloads even
                        // if the current map changed after the start.
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        addQueued(key);

                        final Intent i = new Intent();
                        i.setAction("com.mivorio.dev700805.app849895.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev700805.app849895.extra.FROM_URI", key);
                        i.putExtra("com.mivorio.dev700805.app849895.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }
            // A finished download updates the record, fires autoplay if requested, releases the
            // queue slot and the counter, and for other maps hands the result to
            // AudioCacheUpdater.
            if ("com.mivorio.dev700805.app849895.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isOwnFile || cache.contains(key)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.TO_PATH");

                        // The flag is set before the status so that listeners reacting to the
                        // DOWNLOADED status already see the item as downloaded.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay sends the caller's PendingIntent once the file exists; a
                        // cancelled intent is dropped without retry.
                        final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev700805.app849895.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev700805.app849895.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // intent canceled - do not try again
                                }
                            }
                        }

                        // Computed before the key is removed from the queue, because isQueued
                        // would be false afterwards.
                        final boolean decrement = isOwnFile || (isQueued(key));
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        // Sent before the counter may hit zero, so listeners hear of the file
                        // before the save and stopForeground.
                        broadcastDownloaded(key, toPath);

                        // At zero the last running download has ended: the current map is saved if
                        // it changed and the foreground notification is removed.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0; // just in case
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the key was also handled above through cache.contains, so the
                    // current map and the map named by the tag may both be updated.
                    if (!isOwnFile) {
                        // file does not belong to the currently active cache - store it in the cache that it belongs to
                        final String toPath = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.TO_PATH");
                        // All three values are needed by the updater; if any is missing nothing is
                        // forwarded.
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // The original extras are copied first so autoplay extras reach the
                            // updater, then the target map name, key and path are set under the
                            // updater's own extra names. Its outcome comes back through
                            // AudioCacheUpdaterReceiver.
                            final Intent i = new Intent("com.mivorio.dev700805.app849895.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.mivorio.dev700805.app849895.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.mivorio.dev700805.app849895.extra.KEY", key);
                            i.putExtra("com.mivorio.dev700805.app849895.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            // Progress only updates the notification; the map and the counter are untouched.
            if ("com.mivorio.dev700805.app849895.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isOwnFile || cache.contains(key)) {
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev700805.app849895.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev700805.app849895.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.TO_PATH");
                        // Shows just the last path segment, taken after the last '/' or, if there
                        // is none, the last '\\'; e.g. "/files/audio/track1.mp3" becomes
                        // "track1.mp3" and "track1.mp3" stays as is. A missing path shows an empty
                        // text.
                        String filePath = "";
                        if (toPath != null) {
                            filePath = toPath;
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filePath = filePath.substring(pos + 1);
                            }
                        }
                        // The long byte counts are cast to int for setProgress, and both default
                        // to 0 when absent.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filePath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build()
                                ;
                        // Same id as startForeground, so each update replaces the foreground
                        // notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download keeps its record with status CANCELLED; unlike DOWNLOADED, the
            // key is removed from the queue only when the event counts toward the counter.
            if ("com.mivorio.dev700805.app849895.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isOwnFile || cache.contains(key)) {
                        cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                        final boolean decrement = isOwnFile || (isQueued(key));
                        if (decrement) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(key);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0; // just in case
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Failed downloads get status ERROR and an ERROR broadcast: with the downloader's
            // message and the key when a message is given, otherwise the generic one with an empty
            // FILE.
            if ("com.mivorio.dev700805.app849895.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isOwnFile || cache.contains(key)) {
                        cache.setStatus(key, CacheItem.CacheState.ERROR);

                        final String message = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            final Intent i = new Intent();
                            i.setAction("com.mivorio.dev700805.app849895.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.mivorio.dev700805.app849895.extra.ERROR_MESSAGE", message);
                            i.putExtra("com.mivorio.dev700805.app849895.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }

                        // Same release as for cancellation: the queue slot and counter are freed
                        // only for own or queued keys.
                        final boolean decrement = isOwnFile || (isQueued(key));
                        if (decrement) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(key);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0; // just in case
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the outcome of the save it started, matched by savingFilename. Each outcome
     * clears savingFilename and starts the pending load; only SAVED moves lastSaveTime, so after a
     * cancel or error hasChanged stays true and a later save attempt still runs.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev700805.app849895.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped at receipt, so any status change from now on makes hasChanged true
                    // again.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent i = new Intent();
                    i.setAction("com.mivorio.dev700805.app849895.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev700805.app849895.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);

                    // Cleared before startLoader, so a pending load of the same name is not
                    // confused with a save still running.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev700805.app849895.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev700805.app849895.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: merge loads started by loadIfNotMissing carry MERGE_AND_DELETE,
     * plain loads come from startLoader and are matched by name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev700805.app849895.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // On a merge load of a file other than the current one, its registered map
                    // takes over as current and absorbs the old current map, then the loaded file
                    // is deleted and marked not found.
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev700805.app849895.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename.length() > 0 &&
                            !filename.equals(currentFilename)) {
                            AudioCacheMap otherCache = getCache(filename);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    // Listeners are moved to the map that is about to become
                                    // current, so status and delete events keep reaching this
                                    // service.
                                    otherCache.deleteListener = deleteListener;
                                    otherCache.statusListener = cacheEventListener;
                                    if (otherCache != cache && cache != null) {
                                        // merge is called on the loaded map with the old current
                                        // map before the switch, and the result is registered
                                        // under currentFilename, so the current name now points to
                                        // the combined map.
                                        otherCache.merge(cache);
                                    }
                                    cache = otherCache;
                                    putCache(currentFilename, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs in the background and its
                                // result is not used.
                                final File f = getFileStreamPath(filename);
                                if (f.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(f.getAbsolutePath());
                                }
                                // Marked not found and removed from the registry so later
                                // loadIfNotMissing calls and getCache lookups for this name find
                                // nothing.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                // Stamped as changed so the combined map is written under the
                                // current name by the next save.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is applied only when its name is still current; a result
                        // for a name that is no longer current is ignored here.
                        if (filename.equals(currentFilename)) {
                            // With load true, the map registered under the name becomes current
                            // and, if it differs from the map that was current, merge is called on
                            // it with that map.
                            setCurrentCache(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            // Stamped as changed so the next save writes the map as it stands
                            // after loading and any merge.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("com.mivorio.dev700805.app849895.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // A missing file during a merge load is only recorded as not found so it is not tried
            // again; for the plain load in flight it becomes a generic error broadcast.
            if ("com.mivorio.dev700805.app849895.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev700805.app849895.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            // Errors during merge loads are dropped silently; only the plain load in flight
            // produces an error broadcast and frees loadingFilename.
            if ("com.mivorio.dev700805.app849895.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev700805.app849895.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of SET_DOWNLOADED jobs that FileDownloaderReceiver forwards for downloads
     * tagged with another map. The counter and queue are released only for keys still queued here,
     * so a result that was already counted in FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev700805.app849895.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.PATH");

                    // Autoplay fires here as well, using the extras copied from the downloader
                    // broadcast.
                    final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev700805.app849895.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev700805.app849895.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // intent canceled - do not try again
                            }
                        }
                    }

                    boolean decrement = false;
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        decrement = true;
                    }

                    // Both branches broadcast DOWNLOADED; only the counter release depends on the
                    // key having been queued.
                    if (decrement) {
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // just in case
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // Cancellation and error from the updater only release the queue slot and counter for
            // queued keys; no status or broadcast comes from them here.
            if ("com.mivorio.dev700805.app849895.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean decrement = false;
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        decrement = true;
                    }

                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // just in case
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev700805.app849895.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean decrement = false;
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        decrement = true;
                    }

                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // just in case
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Generic error with an empty FILE extra, meaning no particular item is named.
     */
    final void broadcastError() {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev700805.app849895.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev700805.app849895.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Skips empty names and the name already loading. The loader is started with startService,
     * unlike the saver, which is started as a foreground service.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev700805.app849895.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(i);

            // A pending load of this name is now running, so it is cleared to keep the saver
            // receiver from starting it a second time.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Forwards to the current map and does nothing when there is none, as after onDestroy.
     */
    public final void setFileProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setFileStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Sent for downloads of the current map and for results the updater applied to other maps,
     * with the same extras in both cases.
     */
    final void broadcastDownloaded(String key, String path) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev700805.app849895.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev700805.app849895.extra.FROM_URI", key);
        i.putExtra("com.mivorio.dev700805.app849895.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    public final void setFileFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(key, flag);
        }
    }

    /**
     * Returns true when the key is already queued, already cached with its file present, or a
     * download was started; false when there is no map, the key is null or empty, or storage is
     * unavailable.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        if (isQueued(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            // With overwrite false, a cached entry whose file still exists is set to READY and
            // reported as ALREADY_IN_CACHE without downloading; if the file is gone the method
            // goes on to download it again.
            if (!overwrite && cache.isCached(key)) {
                String path = cache.getPath(key);
                File f = new File(path);
                if (f.exists()) {
                    cache.setStatus(key, CacheItem.CacheState.READY);
                    final Intent i = new Intent();
                    i.setAction("com.mivorio.dev700805.app849895.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev700805.app849895.extra.FROM_URI", key);
                    i.putExtra("com.mivorio.dev700805.app849895.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(i);
                    return true;
                }
            }

            if (CachePreferences.isStorageAvailable()) {
                cache.setStatus(key, CacheItem.CacheState.QUEUED);
                // Creates the cache directory if needed; the result is not checked, since mkdirs
                // also returns false when the directory already exists.
                File f = new File(cache.getDirectory());
                f.mkdirs();

                // The new path is stored in the map first and then read back, so the downloader
                // writes to the path the map now holds.
                String toPath = cache.createPath(key);
                cache.setPath(key, toPath);

                final Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
                i.putExtra("com.mivorio.dev700805.app849895.extra.FROM_URI", key);
                i.putExtra("com.mivorio.dev700805.app849895.extra.TO_PATH", cache.getPath(key));
                i.putExtra("com.mivorio.dev700805.app849895.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.mivorio.dev700805.app849895.extra.AUTOPLAY", autoPlay);
                // Tags the download with the current map's name; FileDownloaderReceiver compares
                // this tag to decide which map the events belong to.
                i.putExtra("com.mivorio.dev700805.app849895.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.mivorio.dev700805.app849895.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    i.putExtra("com.mivorio.dev700805.app849895.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached check above is skipped.
                i.putExtra("com.mivorio.dev700805.app849895.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                i.putStringArrayListExtra("com.mivorio.dev700805.app849895.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // The count goes up and the service enters the foreground only for a download that
                // starts. Every later decrement assumes this step has happened.
                final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                activeDownloads++;
                // Entering the foreground is repeated for every started download; the same
                // notification id is then updated by PROGRESS events.
                startForeground(R.id.audio_download_notification, notification);

                startService(i);
                // Queued so the later DOWNLOADED, CANCELLED or ERROR event can be matched to this
                // start and lower the counter.
                addQueued(key);
                return true;
            }
        }
        return false;
    }

    /**
     * False for a null key or when nothing is queued, since the set is null when empty.
     */
    final boolean isQueued(String key) {
        return (queuedUrls != null && key != null && queuedUrls.contains(key));
    }

    /**
     * Plain download: uses the cached file if present, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is sent to the downloader's CANCEL action; the CANCELLED
     * broadcast that comes back is what lowers the counter.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            final CacheItem.CacheState state = cache.getStatus(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent i = new Intent("com.mivorio.dev700805.app849895.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.mivorio.dev700805.app849895.extra.FROM_URI", key);
                i.putExtra("com.mivorio.dev700805.app849895.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.mivorio.dev700805.app849895.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(i);
            }
        }
    }

    final void broadcastDeleted(String key, String path) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev700805.app849895.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev700805.app849895.extra.FROM_URI", key);
        i.putExtra("com.mivorio.dev700805.app849895.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Returns true for any cached key once storage is available, even when the path is empty or
     * the background delete later fails; false otherwise.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (CachePreferences.isStorageAvailable()) {
                if (cache.isCached(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            // Deletion runs in the background; on success the callback clears the
                            // downloaded flag, sets READY and broadcasts DELETED, on failure it
                            // broadcasts an error with the path.
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(key, false);
                                        cache.setStatus(key, CacheItem.CacheState.READY);

                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // A file already gone is handled at once: the record is reset without
                            // a DELETED broadcast.
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() instead of null when there is no current map.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean isInCache(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * The filename must not be null, since its length is read first. Switching to the current name
     * does nothing.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // With a current name, the old map is registered and saved under it before the new
                // one takes over without merging. Without one, e.g. items added before any switch,
                // the new map is made current with load true so merge is called on it with those
                // items.
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCache(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    setCurrentCache(filename, true);
                    return;
                }
            }

            // Also reached when there is no current map at all, which makes the named map current
            // without any merge.
            setCurrentCache(filename, false);
        }
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getCachePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * Carries the item key and a message, unlike broadcastError, whose FILE extra is empty.
     */
    final void broadcastErrorMessage(String key, String message) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev700805.app849895.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev700805.app849895.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev700805.app849895.extra.FILE", key);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev700805.app849895.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev700805.app849895.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev700805.app849895.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev700805.app849895.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Loads another cache file only to merge it into the current map and delete it. The filename
     * must not be null; files already marked not found and the current file are skipped, and the
     * result arrives in AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
     */
    public final void loadIfNotMissing(String filename) {
        if (filename.length() > 0) {
            boolean missing = false;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    missing = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!missing) {
                if (!filename.equals(currentFilename)) {
                    // not the current file: load it to merge it into the current map and delete it
                    final Intent i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("com.mivorio.dev700805.app849895.extra.FILENAME", filename);
                    i.putExtra("com.mivorio.dev700805.app849895.extra.MERGE_AND_DELETE", true);

                    startService(i);
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Requires an intent with a non-null action, since getAction's result is compared directly.
     * START and SET_ITEM do nothing here; the other actions map to save, load, download and
     * delete.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (!action.equals("com.mivorio.dev700805.app849895.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev700805.app849895.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current name for both save and
                // load.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }

                // With ONLY_IF_CHANGED the save runs only when hasChanged is true; without it the
                // current map is saved unconditionally under the name.
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev700805.app849895.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasChanged()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.mivorio.dev700805.app849895.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                startLoader(filename);
            } else if (!action.equals("com.mivorio.dev700805.app849895.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.mivorio.dev700805.app849895.AudioCache.action.DOWNLOAD")) {
                    String key = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.mivorio.dev700805.app849895.extra.OVERWRITE", false);
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev700805.app849895.extra.AUTOPLAY", false);
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev700805.app849895.extra.AUTOPLAY_INTENT");
                    startDownload(key, overwrite, autoPlay, pendingIntent);
                } else if (action.equals("com.mivorio.dev700805.app849895.AudioCache.action.DELETE")) {
                    String key = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FROM_URI");
                    deleteCachedFile(key);
                }
            }
        }

        // Not sticky: if the process is killed, the system does not recreate the service to
        // redeliver intents.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up first because the listeners and receivers registered below send through these
        // managers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Downloaded files go to a folder of the app's private files (AudioCacheMap.getDirectory).
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();

        // On Android O and later notifications need a channel; it must exist before
        // startForeground or notify use the "audio_cache" id. Low importance, no badge, lights or
        // vibration, hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel audioManagerChannel =
                new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioManagerChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioManagerChannel.setShowBadge(false);
            audioManagerChannel.enableLights(false);
            audioManagerChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioManagerChannel);
        }

        // A map left at null or the shared EMPTY map is replaced so the status listener is never
        // attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = cacheEventListener;

        // Each receiver is registered only once per instance, guarded by its null field, and
        // unregistered in onDestroy.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev700805.app849895.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev700805.app849895.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev700805.app849895.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev700805.app849895.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev700805.app849895.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev700805.app849895.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev700805.app849895.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev700805.app849895.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared at registration so no save started by an earlier instance blocks new
                // saves of the same name.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev700805.app849895.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev700805.app849895.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev700805.app849895.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev700805.app849895.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason, so an earlier instance's load cannot block
                // startLoader.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev700805.app849895.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev700805.app849895.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev700805.app849895.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first so no broadcast runs against the map while it is being released.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves the current map if it changed before the map is let go; the saver runs as its own
        // service.
        saveCurrentCache();

        // Listeners are detached because the map may stay in the static registry and would
        // otherwise keep calling back into this instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // After this, the public accessors see a null map and return their empty defaults.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
