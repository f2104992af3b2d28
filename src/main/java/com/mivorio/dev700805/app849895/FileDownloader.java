/*
 * Downloads one URI at a time to a file or directory on the IntentService worker thread, holding a
 * Wi-Fi lock during the transfer and sending DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and
 * CANCELLED local broadcasts that carry the request's extras. Cancel intents take effect in
 * onStartCommand on the main thread, matched by URI and timestamp. They set volatile flags that
 * the progress listener reads, then pass through the queue and are ignored there.
 */
package com.mivorio.dev700805.app849895;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile; with timestamp it decides which download a cancel applies to.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download and never cleared; cancel paths set its flag directly so the
     * running transfer stops at its next report.
     */
    ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags makes a transfer still in progress stop at its next progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Returns the target file when the download completes or when it exists and overwrite is
     * false; returns null for null arguments or after an IOException, which is broadcast as ERROR.
     */
    private File downloadFile(
            String fromUri,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent intent) {
        if (fromUri == null || toPath == null) return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        if (!overwrite && file.exists()) return file;

        WifiManager.WifiLock wifiLock = null;
        final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        try {
            // The lock is not reference counted, so the single release in finally frees it; a
            // device that refuses the acquire still downloads.
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String path = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev700805.app849895.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras go in first so receivers can match the broadcast; the URI and
            // absolute path put after them win on key clashes.
            if (intent != null) broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.mivorio.dev700805.app849895.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev700805.app849895.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(broadcast);

            // A fresh listener per download, stored before the transfer starts so that cancels
            // arriving meanwhile can flag it; it gets its own copy of the request.
            progressListener = new ProgressReporter(fromUri, new Intent(intent));
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    /**
     * Receives the total size and byte counts for one transfer, sets the read buffer size,
     * broadcasts progress and answers whether to stop.
     */
    private final class ProgressReporter implements Downloader.ProgressListener {
        private long totalBytes;
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            originalIntent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never below 2 MiB: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 gives 500,000 and so 2,097,152. Before setTotalBytes the total is
            // 0, giving 2 MiB.
            int size = (int) (totalBytes * 0.05);
            return Math.max(size, 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // A cancel that came before this listener was made is seen through the service's flag.
            cancelled |= FileDownloader.this.cancelled;
            // Once cancelled, no more progress is broadcast and true is returned.
            if(!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Runs on the worker thread, one queued intent at a time, after onStartCommand has already
     * seen the same intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it only passes through the queue.
        if ("com.mivorio.dev700805.app849895.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel stops only the download it came for; the next one starts uncancelled.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FROM_URI");
        // A missing timestamp reads as 0, which every cancel request matches in onStartCommand.
        timestamp = intent.getLongExtra("com.mivorio.dev700805.app849895.extra.TIMESTAMP",0);
        String toPath = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev700805.app849895.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev700805.app849895.extra.OVERWRITE", true);

        // Rejected here as well so the caller gets an ERROR; downloadFile alone would just return
        // null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins over a returned file. A null file without a cancel means downloadFile
        // already broadcast an ERROR, since its only other null case is excluded above, so nothing
        // more is sent.
        if (cancelled) broadcastCancelled(fromUri, intent);
        else if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach a download
     * the worker thread is busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev700805.app849895.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev700805.app849895.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev700805.app849895.extra.TIMESTAMP",0L);
                // A cancel request older than the current download does not apply to it
                boolean match = (ts == 0L || timestamp == 0L || ts >= timestamp);
                // A cancel without a URI stops whatever is running; an empty URI never matches.
                // Flags set while idle are cleared by the next download.
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && match)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(FileDownloader.this.fromUri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each broadcast helper copies the request extras first, so the keys it sets afterwards
     * override same-named request extras.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev700805.app849895.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel may come with no extras at all.
        if (intent != null && intent.getExtras() != null) broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.mivorio.dev700805.app849895.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev700805.app849895.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.mivorio.dev700805.app849895.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev700805.app849895.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev700805.app849895.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.mivorio.dev700805.app849895.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev700805.app849895.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev700805.app849895.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.mivorio.dev700805.app849895.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev700805.app849895.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.mivorio.dev700805.app849895.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }
}
