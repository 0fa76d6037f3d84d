package com.garbenor.kicau_burung_kutilang;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file in the background and reports its state and progress through local broadcasts.
 */
public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;

    volatile DownloadProgressListener listener;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile String url;
    /**
     * Set from each request so that a cancel request can be matched against the download that is
     * running.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when fromUri or toFile is null or an IOException was
     * reported. An IllegalArgumentException from an unguessable filename is not caught here.
     */
    private File downloadFile(final String fromUri, final String toFile, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent origIntent) {
        if (fromUri != null && toFile != null) {

            File toFileFile = new File(toFile);
            // A directory target takes its filename from the URL. A full path is used as given.
            if (toFileFile.isDirectory()) {
                // Use guessFileName to just get the filename and extension
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

                toFileFile = new File(toFileFile, filename);
            }

            // An existing file is returned without downloading and without a DOWNLOADING
            // broadcast, so the caller still reports DOWNLOADED.
            if (!overwrite && toFileFile.exists())
                return toFileFile;

            WifiManager.WifiLock lock = null;
            try {
                // Hold a Wi-Fi lock so the connection stays up during the download
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (lock != null) {
                    // The lock is not reference counted, so the single release in finally undoes
                    // the acquire.
                    lock.setReferenceCounted(false);
                    // acquire() may throw an UnsupportedOperationException
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // Announce that the download is starting
                String toFilename = toFileFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The caller's extras go in first, so the fixed keys set next override any caller
                // values with the same names.
                if(origIntent != null)
                    intent.putExtras(origIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toFilename);
                broadcastManager.sendBroadcast(intent);

                // Do the actual download
                listener = new DownloadProgressListener(fromUri, new Intent(origIntent));    // make a copy so changes to the original don't affect the callback
                HttpDownloader.download(fromUri, toFileFile, acceptHeader, unacceptableMimeTypes, listener);
                return toFileFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage(), origIntent);
            } finally {
                // The acquire above may have failed, so the lock is released only if it is held.
                if (lock != null && lock.isHeld())
                    lock.release();
            }
        }
        return null;
    }

    private void sendCancelledBroadcast(final String fromUri, final Intent origIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(origIntent != null)
            intent.putExtras(origIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(final String fromUri, final String error, final Intent origIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(origIntent != null)
            intent.putExtras(origIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // This flags the running download so that onProgress returns true from then on.
        cancelled = true;
        if(listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand: it carries no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // If the caller leaves out EXTRA_OVERWRITE, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (url == null || toPath == null) {
            sendErrorBroadcast(url, getString(R.string.error_invalid_parameters), intent);
        } else {
            File toFile = downloadFile(url, toPath, acceptHeader, unacceptable, overwrite, intent);
            // Cancellation is checked first, so a cancelled request reports CANCELLED even if a
            // file was returned.
            if (cancelled) {
                sendCancelledBroadcast(url, intent);
            } else if(toFile != null) {
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(ACTION_BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra(EXTRA_FROM_URI, url);
                downloadedIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    /**
     * This runs on the main thread while onHandleIntent may be busy, which is what lets a cancel
     * reach a running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Allow cancel of a running process
        if(intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // If we have timestamps, only cancel if the request is not older than the running download
                boolean newer = true;
                // Example: the running download is stamped 1000 and the cancel is stamped 900, so
                // the cancel is older and is ignored. A 0 on either side always counts as newer.
                if(ts != 0 && timestamp != 0 && ts < timestamp)
                    newer = false;

                // If a fromUri is specified it must match and if no timestamp then consider it to be newer than we started
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(url) && newer)) {
                    cancelled = true;
                    if(listener != null)
                        listener.cancelled = true;
                    sendCancelledBroadcast(url, intent);
                    // Stop the service
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements HttpDownloader.ProgressCallback {
        /**
         * Set by onStartCommand or onDestroy. onProgress returns it to the downloader.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2MB
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                // Broadcast normal progress event
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if(originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // No progress broadcast is sent once the download is cancelled. The return value is
            // true exactly when the download is cancelled.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            this.totalBytes = bytes;
        }
    }

    // region Actions
    /** Cancels the downloading file. */
    private static final String ACTION_CANCEL = "com.garbenor.kicau_burung_kutilang.FileDownloader.action.CANCEL";
    // endregion

    // region Broadcast Actions
    /**
     * Indicates that the file is downloading.
     * Extras FROM_URI (String), TO_PATH (String).
     */
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Indicates that the file downloaded successfully.
     * Extras FROM_URI (String), TO_PATH (String).
     */
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Indicates progress of the download.
     * Extras FROM_URI (String), PROGRESS_BYTES (long), TOTAL_BYTES (long).
     */
    public static final String ACTION_BROADCAST_PROGRESS = "com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.PROGRESS";
    /**
     * Indicates that the download was cancelled.
     * Extras FROM_URI (String).
     */
    public static final String ACTION_BROADCAST_CANCELLED = "com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.CANCELLED";
    /**
     * Indicates that an error occurred.
     * Extras FROM_URI (String), ERROR_MESSAGE (String).
     */
    public static final String ACTION_BROADCAST_ERROR = "com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.ERROR";
    // endregion

    // region Extra keys (passed from calling intent to broadcast and on every custom event)
    /** Download from this uri (URI - required). */
    public static final String EXTRA_FROM_URI = "com.garbenor.kicau_burung_kutilang.extra.FROM_URI";
    /** Download to this path, which can be a full filename (with path) or just the directory (required). */
    public static final String EXTRA_TO_PATH = "com.garbenor.kicau_burung_kutilang.extra.TO_PATH";
    /** The accept headers. */
    public static final String EXTRA_ACCEPT_HEADER = "com.garbenor.kicau_burung_kutilang.extra.ACCEPT_HEADER";
    /** The unacceptable mime types. */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garbenor.kicau_burung_kutilang.extra.UNACCEPTABLE_MIME_TYPES";
    /** If there is already a file on the device, overwrite it (boolean). */
    public static final String EXTRA_OVERWRITE = "com.garbenor.kicau_burung_kutilang.extra.OVERWRITE";
    // endregion

    // region Extra keys (passed from custom events to receivers)
    /** The error message (String). */
    public static final String EXTRA_ERROR_MESSAGE = "com.garbenor.kicau_burung_kutilang.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.garbenor.kicau_burung_kutilang.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.garbenor.kicau_burung_kutilang.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.garbenor.kicau_burung_kutilang.extra.TIMESTAMP";
    // endregion
}
