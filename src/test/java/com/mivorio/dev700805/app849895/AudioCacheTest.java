package com.mivorio.dev700805.app849895;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven as the screens drive it (DOWNLOAD and DELETE intents, the bound
 * instance's calls) against the HTTP stand-in, with FileDownloader and the cache file services
 * run by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action and extra name is built by prefixing this string, so it must match the names
     * the services use.
     */
    private static final String P = "com.mivorio.dev700805.app849895.";
    private static final CacheItem.CacheState DOWNLOADED = CacheItem.CacheState.DOWNLOADED;

    /**
     * Collects every broadcast that setUp's filter matches, in arrival order. It is never cleared,
     * so counts accumulate across a whole test.
     */
    private final List<Intent> heard = new ArrayList<>();
    private Application app;
    private HttpStandIn server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager's instance would outlive the test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A filter matches only if every category on the intent is in the filter, so DEFAULT is
        // added to let broadcasts that carry it reach the collector.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        server = HttpStandIn.start(0);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Keeps the collected intents whose action is the prefix plus action and, when url is
     * non-null, whose FROM_URI extra equals url. A null url matches every URL, for example
     * heard("AudioCache.broadcast.ERROR", null) returns every error in arrival order.
     */
    private List<Intent> heard(String action, String url) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().equals(P + action)
                    && (url == null || url.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Robolectric only records this explicit intent as a started service, so nothing runs until
     * AppHost delivers or runs it.
     */
    private void startCache(String action, String url, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        if (autoplay != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true);
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        app.startService(intent);
    }

    /** Starts a download and hands it to FileDownloader, then waits until it is under way. */
    private void startSlowDownload(final AudioCacheService cache, final String url) throws Exception {
        startCache("DOWNLOAD", url, null);
        // Two deliveries are needed: the first runs the DOWNLOAD intent itself, and the second
        // runs the service start that the DOWNLOAD recorded in turn. The download then proceeds
        // off the test thread, which is why the state is polled.
        AppHost.deliver(shadowOf(app).getNextStartedService());
        AppHost.deliver(shadowOf(app).getNextStartedService());
        waitFor(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Polls up to 500 times at 10 ms each, about five seconds, and idles the main looper each
     * round so that posted callbacks run. The final assert makes a timeout fail the test rather
     * than return quietly.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static File file(AudioCacheService cache, String url) {
        return new File(cache.getCachePath(url));
    }

    @Test
    public void downloadsTwoTracksPlaysOneOnArrivalAndDeletesOne() throws Exception {
        final AudioCacheService cache = AppHost.bind(AudioCacheService.class);
        final String one = server.url("/audio/track1.wav");
        final String two = server.url("/audio/track2.wav");
        // Records, at the moment the autoplay PendingIntent fires, whether track two is already
        // cached with its file on disk. The asserts below require exactly one firing with true, so
        // autoplay must not come before the file is complete.
        final List<Boolean> playedWithFile = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                playedWithFile.add(cache.isInCache(two) && file(cache, two).exists());
            }
        }, new IntentFilter("test.PLAY"), Context.RECEIVER_NOT_EXPORTED);
        PendingIntent play = PendingIntent.getBroadcast(app, 0,
                new Intent("test.PLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

        // Both downloads are queued before either runs, and only the second asks for autoplay.
        startCache("DOWNLOAD", one, null);
        startCache("DOWNLOAD", two, play);
        AppHost.run();

        for (String url : new String[] {one, two}) {
            // The expected size is the length of the same-named file under stubs/www/audio.
            long size = new File("stubs/www/audio", nameOf(url)).length();
            assertEquals(DOWNLOADED, cache.getCacheItem(url).state);
            assertTrue(cache.isInCache(url));
            assertEquals(size, file(cache, url).length());
            // The first PROGRESS broadcast for each URL must already report the whole file in both
            // extras.
            Intent progress = heard("FileDownloader.broadcast.PROGRESS", url).get(0);
            assertEquals(size, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
            assertEquals(size, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
            assertEquals(1, heard("AudioCache.broadcast.DOWNLOADED", url).size());
        }
        assertEquals(1, playedWithFile.size());
        assertTrue(playedWithFile.get(0));
        // Once no download is left, the cache service must have left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A track already in the cache is not downloaded again and keeps no download going.
        startCache("DOWNLOAD", one, null);
        AppHost.run();
        // The count stays at one, so the repeated request sent no second DOWNLOADED broadcast.
        assertEquals(1, heard("AudioCache.broadcast.DOWNLOADED", one).size());
        assertTrue(shadowOf(cache).isForegroundStopped());

        startCache("DELETE", one, null);
        AppHost.run();
        // Deletion completes asynchronously, so the test waits for DELETED before checking the
        // files.
        waitFor(() -> heard("AudioCache.broadcast.DELETED", one).size() == 1);
        assertFalse(file(cache, one).exists());
        assertFalse(cache.isInCache(one));
        assertTrue(file(cache, two).exists());
    }

    /**
     * Returns the text after the last slash, for example "track1.wav". With no slash, lastIndexOf
     * gives -1 and the whole string comes back.
     */
    private static String nameOf(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    @Test
    public void refusedOrFailedDownloadsEndInError() {
        AudioCacheService cache = AppHost.bind(AudioCacheService.class);
        String html = server.url("/cache/page.html");
        String missing = server.url("/audio/missing.wav");

        startCache("DOWNLOAD", html, null);
        startCache("DOWNLOAD", missing, null);
        AppHost.run();

        for (String url : new String[] {html, missing}) {
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
            assertFalse(cache.isInCache(url));
            assertFalse(file(cache, url).exists());
        }
        List<String> messages = new ArrayList<>();
        for (Intent error : heard("AudioCache.broadcast.ERROR", null)) {
            messages.add(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        }
        // The error messages are compared in order, so ERROR broadcasts must follow the order the
        // downloads were queued.
        assertEquals(Arrays.asList("Unacceptable content type text/html: " + html, "HTTP 404: " + missing), messages);
    }

    @Test
    public void cancelWhileDownloadingLeavesNoFileAndTheQueuedDownloadGoesOn() throws Exception {
        AudioCacheService cache = AppHost.bind(AudioCacheService.class);
        String url = server.url("/audio/track1.wav?slow=100");
        String queued = server.url("/audio/track2.wav");

        startSlowDownload(cache, url);
        startCache("DOWNLOAD", queued, null);
        // The second DOWNLOAD and the start it records are delivered while the first download is
        // still under way.
        AppHost.deliver(shadowOf(app).getNextStartedService());
        AppHost.deliver(shadowOf(app).getNextStartedService());
        // Cancelling through the bound instance records a further start, and the next delivery
        // carries it out.
        cache.cancelDownload(url);
        AppHost.deliver(shadowOf(app).getNextStartedService());
        // The system would destroy a service that stops itself, with the download waiting in it.
        assertFalse(shadowOf(AppHost.service(FileDownloader.class)).isStoppedBySelf());
        AppHost.run();

        // A cancelled download leaves state CANCELLED, no file and no DOWNLOADED broadcast.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(cache.isInCache(url));
        assertFalse(file(cache, url).exists());
        assertTrue(heard("AudioCache.broadcast.DOWNLOADED", url).isEmpty());
        assertEquals(DOWNLOADED, cache.getCacheItem(queued).state);
        assertTrue(file(cache, queued).exists());

        // A cancel with no extras stops the download under way, whichever it is.
        String next = server.url("/audio/track2.wav?slow=100");
        startSlowDownload(cache, next);
        // This CANCEL goes straight to FileDownloader without a FROM_URI extra.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        AppHost.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(next).state);
        assertFalse(file(cache, next).exists());
    }

    @Test
    public void savedCacheComesBackInANewServiceInstance() {
        AudioCacheService first = AppHost.service(AudioCacheService.class);
        String url = server.url("/audio/track1.wav");
        first.switchCache("saved.dat");
        startCache("DOWNLOAD", url, null);
        AppHost.run();
        // The count is taken as a baseline because the download alone may already have broadcast
        // SAVED. The explicit SAVE_CACHE must add exactly one more.
        int saves = heard("AudioCache.broadcast.SAVED", null).size();
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved.dat"));
        AppHost.run();
        assertEquals(saves + 1, heard("AudioCache.broadcast.SAVED", null).size());

        // A new process: the service is gone and no map is registered.
        app.stopService(new Intent(app, AudioCacheService.class));
        AppHost.run();
        // With no map registered under the name, the item that second finds can only have been
        // read from the saved file by LOAD_CACHE.
        AudioCacheService.putCache("saved.dat", null);
        AudioCacheService second = AppHost.service(AudioCacheService.class);
        assertNotSame(first, second);
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved.dat"));
        AppHost.run();
        // Loading alone does not make the cache current, so switchCache follows it.
        second.switchCache("saved.dat");

        assertEquals(DOWNLOADED, second.getCacheItem(url).state);
        assertTrue(second.isInCache(url));
        assertTrue(file(second, url).exists());
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsRecordedThereAndMergedBack() throws Exception {
        final AudioCacheService cache = AppHost.bind(AudioCacheService.class);
        String url = server.url("/audio/track2.wav?slow=20");
        cache.switchCache("old.dat");
        AppHost.run();

        startSlowDownload(cache, url);
        // The download was started for old.dat, then the current cache switches away while it
        // runs. It must still finish, yet leave no item in new.dat.
        cache.switchCache("new.dat");
        AppHost.run();
        assertEquals(1, heard("AudioCache.broadcast.DOWNLOADED", url).size());
        assertFalse(cache.hasItem(url));

        // Loading old.dat back must merge the finished item into the current cache. The old.dat
        // file is then removed asynchronously, so the test polls for that.
        cache.loadIfNotMissing("old.dat");
        AppHost.run();
        assertEquals(DOWNLOADED, cache.getCacheItem(url).state);
        assertTrue(cache.isInCache(url));
        assertTrue(file(cache, url).exists());
        waitFor(() -> !app.getFileStreamPath("old.dat").exists());
    }
}
