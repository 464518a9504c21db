/*
 * Downloads one URI to a file path for each queued intent on the IntentService worker thread,
 * reporting each stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR) that carries the request's own extras. onHandleIntent reads the request extras, then
 * downloadFile holds a Wi-Fi lock and hands the transfer to HttpDownloader with a DownloadListener
 * that broadcasts progress. Cancel intents are handled in onStartCommand on the main thread, which
 * sets the volatile stopRequested flag and the live listener's cancelled flag. currentUri,
 * requestTimestamp and listener are the state shared between the two threads.
 */
package com.pelvitix.allsongsmcburinho;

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
 * Helper {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    DownloadListener listener;
    /**
     * Set by a matching cancel or by onDestroy, and cleared at the start of each request; it is
     * read after downloadFile returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean stopRequested;
    private volatile String currentUri;
    /**
     * Timestamp extra of the running request, or 0 when it is absent; a cancel carrying an older
     * non-zero timestamp is ignored.
     */
    private volatile long requestTimestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when it already exists and overwrite is false, or after
     * HttpDownloader.download returns. Returns null on a null URI or path, or after an IOException
     * has been reported as an ERROR broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                                                                boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);

        if (file.isDirectory()) {
            // The target path is a directory on disk. We need to specify a filename to create it
            String filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, filename);
        }

        // Returning here hands back the existing file with no DOWNLOADING broadcast, and
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = null;

        try {
            WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block frees the lock
                // however often it was acquired.
                wifiLock.setReferenceCounted(false);

                // A refused acquire is only logged, and the download continues without the lock.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            }

            final String toPathFinal = file.getAbsolutePath();

            if (true) { // This block is just to set tighter scope for the intent
                Intent intent = new Intent();
                intent.setAction("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                // The caller's extras are copied first so receivers can match the broadcast to
                // their request; FROM_URI and TO_PATH are written after them, so they override
                // caller extras with the same names.
                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }

                intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI", fromUri);
                intent.putExtra("com.pelvitix.allsongsmcburinho.extra.TO_PATH", toPathFinal);

                broadcastManager.sendBroadcast(intent);
            }

            // Kept in a field so that onStartCommand and onDestroy, running outside this call, can
            // set cancelled on the listener of the download in progress.
            listener = new DownloadListener(fromUri, new Intent(requestIntent));
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            // Runs on success, on IOException and on any other thrown exception, so the lock is
            // not left held after this method.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }

        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvitix.allsongsmcburinho.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the live listener, so an unfinished transfer sees the cancel
        // through reportProgress.
        stopRequested = true;

        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand; they reach this queue only
        // because every intent is passed on.
        if ("com.pelvitix.allsongsmcburinho.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // The URI and timestamp are recorded before downloading so a cancel request arriving
        // meanwhile can be matched against them. A cancel ends only the download it matched.
        stopRequested = false;
        currentUri = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI");
        requestTimestamp = intent.getLongExtra("com.pelvitix.allsongsmcburinho.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes =
                                        intent.getStringArrayListExtra("com.pelvitix.allsongsmcburinho.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.pelvitix.allsongsmcburinho.extra.OVERWRITE", true);

        // Reported as an ERROR broadcast, whose FROM_URI extra may be null.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked after the transfer returns, so a cancel that arrived during it reports CANCELLED
        // even when a file was returned.
        if (stopRequested) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // Null here means downloadFile hit an IOException and has already broadcast ERROR, so
        // nothing more is sent.
        if (file != null) {
            final String uri = currentUri;
            final String toPathFinal = file.getAbsolutePath();

            if (true) { // This block is just to set tighter scope for the intent
                Intent broadcast = new Intent();
                broadcast.setAction("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }

                broadcast.putExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI", uri);
                broadcast.putExtra("com.pelvitix.allsongsmcburinho.extra.TO_PATH", toPathFinal);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals("com.pelvitix.allsongsmcburinho.FileDownloader.action.CANCEL")) {
                final String cancelUri = intent.getStringExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.pelvitix.allsongsmcburinho.extra.TIMESTAMP", 0);
                boolean isRequested = true;

                // A timestamp of 0 on either side means unknown and does not block the cancel.
                // Example: with a running request at 200, a cancel at 150 is ignored, while a
                // cancel at 250 or 0 proceeds.
                if (timestamp != 0 && requestTimestamp != 0 && timestamp < requestTimestamp) {
                    isRequested = false;
                }

                // A null URI cancels whatever is running, and an empty one matches nothing;
                // otherwise the URI must equal currentUri.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUri) && isRequested)) {
                    stopRequested = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(currentUri, intent);
                }
            }
        }

        // Every intent, cancel requests included, is handed on to be queued for onHandleIntent,
        // which ignores cancel requests. The service stops itself once the queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download callback for HttpDownloader: it keeps the total size it is given, sizes the
     * read buffer from it, broadcasts PROGRESS and exposes the cancel flag set from other threads.
     */
    final class DownloadListener implements HttpDownloader.ProgressListener {
        private long totalBytes;
        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;

        DownloadListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, though the flag itself is
            // still returned on every call.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total, with a floor of 2097152. Example: a total of 100,000,000 gives
            // 5,000,000, while 10,000,000 gives 500,000, so the floor is used, as it is while the
            // total is still 0.
            final double dataSize = totalBytes;
            return Math.max((int)(dataSize * 0.05), 2097152);
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
            Intent intent = new Intent();
            intent.setAction("com.pelvitix.allsongsmcburinho.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            if (requestIntent != null) {
                intent.putExtras(requestIntent.getExtras());
            }

            intent.putExtra("com.pelvitix.allsongsmcburinho.extra.FROM_URI", fromUri);
            intent.putExtra("com.pelvitix.allsongsmcburinho.extra.PROGRESS_BYTES", progressBytes);
            intent.putExtra("com.pelvitix.allsongsmcburinho.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(intent);
        }

    }
}
