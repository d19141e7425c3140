/*
 * Runs queued downloads on the IntentService worker thread and reports each one through local
 * broadcasts. onHandleIntent reads the request extras, and downloadFile resolves the target file,
 * holds a Wi-Fi lock and hands the transfer to Downloader with a ProgressListener; then a done,
 * cancelled or error broadcast follows. Cancels arrive through onStartCommand on the main thread
 * and set the shared volatile cancelled flags, which the listener and onHandleIntent read;
 * onDestroy sets them too. Every broadcast copies the request's extras so receivers can match it
 * to their request.
 */
package com.oblario.motuo;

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
    public static final String ACTION_CANCEL = "com.oblario.motuo.FileDownloader.action.CANCEL";
    public static final String EXTRA_TIMESTAMP = "com.oblario.motuo.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.oblario.motuo.extra.ACCEPT_HEADER";
    /**
     * Error text travels with BROADCAST_ERROR; the progress and total byte counts travel with
     * BROADCAST_PROGRESS.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.oblario.motuo.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.oblario.motuo.extra.FROM_URI";
    public static final String EXTRA_PROGRESS_BYTES = "com.oblario.motuo.extra.PROGRESS_BYTES";
    public static final String EXTRA_TO_PATH = "com.oblario.motuo.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.oblario.motuo.extra.TOTAL_BYTES";
    /**
     * These actions go out through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    public static final String BROADCAST_CANCELLED = "com.oblario.motuo.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.oblario.motuo.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.oblario.motuo.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.oblario.motuo.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_OVERWRITE = "com.oblario.motuo.extra.OVERWRITE";
    public static final String BROADCAST_PROGRESS = "com.oblario.motuo.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.oblario.motuo.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Set by a matching cancel or by onDestroy, and never cleared anywhere in this class.
     */
    private volatile boolean cancelled;
    /**
     * The URI and timestamp of the request being handled, written on the worker thread and read by
     * onStartCommand to decide whether a cancel applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Created in onCreate, which must run before any broadcast is sent.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download so that a cancel can flag the transfer that is running now.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written, or null when an argument is null or the download throws
     * IOException (after an error broadcast). When toPath is a directory, the file name is guessed
     * from the URL, e.g. a URL path ending in report.pdf gives toPath/report.pdf. When overwrite
     * is false, an existing file is returned untouched and no downloading broadcast is sent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
		Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);

        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = null;
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full-mode lock keeps Wi-Fi running while the transfer is in progress.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
				// Not reference counted, so the single release in finally fully frees it.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
            String finalPath = toFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null)
                intent.putExtras(sourceIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, finalPath);
            localBroadcastManager.sendBroadcast(intent);
            // The listener gets its own copy of the request intent, and its progress broadcasts
            // carry that copy's extras.
            progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
            // Runs the transfer on this worker thread; the listener reports progress and answers
            // each report with the cancelled flag.
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), sourceIntent);
            return null;
        } finally {
            // Released in finally, so the lock is dropped on success, on IOException and on any
            // other exception.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    /**
     * The request's extras are copied first, so the EXTRA_FROM_URI set afterwards replaces any
     * same-named extra; the other broadcasts use the same order.
     */
    private void sendCancelledBroadcast(String requestedFromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, requestedFromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String requestedFromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, requestedFromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Flags both the service and the running listener, so a download still in progress sees the
     * cancel at its next progress report and onHandleIntent reports it as cancelled.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and requests no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so a request without EXTRA_OVERWRITE replaces an existing
        // file.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Checked here so a missing argument gets an error broadcast; downloadFile alone would
        // just return null.
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel takes priority over a finished file; a null file without a cancel means
        // downloadFile has already sent the error broadcast.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        } else if (file != null) {
            sendDoneBroadcast(fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued for onHandleIntent, which is why a
     * cancel can take effect while a download is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String requestedFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // E.g. a cancel stamped 100 while the current download is stamped 200 is
                    // ignored; a zero on either side always allows the cancel.
                    final boolean cancel = !(requestTimestamp != 0 && this.timestamp != 0 && requestTimestamp < this.timestamp); // ignore cancel requests older than the current download
                    // Since && binds tighter than ||, a cancel without EXTRA_FROM_URI applies
                    // whatever its timestamp; one that has a URI must be non-empty, equal the
                    // current fromUri and pass the timestamp test.
                    if (requestedFromUri == null || (requestedFromUri.length() > 0 && requestedFromUri.equals(fromUri)) && cancel) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        sendCancelledBroadcast(fromUri, intent);
                        // Asks the system to stop the service, which leads to onDestroy.
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendDoneBroadcast(String fromUri, String finalPath, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			intent.putExtras(sourceIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, finalPath);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Callback handed to Downloader: it learns the size through setTotalBytes and sets how often
     * to report through getChunkSize. It broadcasts progress until cancelled, and from then on
     * onProgress returns true.
     */
    private final class ProgressListener implements Downloader.Callback {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // 5% of the total size, but at least 2 MB
        @Override
        public final int getChunkSize() {
            // E.g. 104857600 bytes gives 5242880, while 10485760 bytes gives 524288, so the
            // 2097152 floor applies; a totalBytes of 0 before setTotalBytes also gives 2097152.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long currentBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null)
                    intent.putExtras(sourceIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }

            // Returns true only once a cancel is flagged, and no progress broadcast is sent in
            // that case.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
