/*
 * Two threads share one map. onStartCommand runs on the main thread and records cancels in the
 * concurrent map cancelledUntil. onHandleIntent runs on the service's single worker thread and
 * takes requests one after another. While a download streams, it keeps asking isCancelled, which
 * compares the request's timestamp with the last cancel recorded for its URL. Every outcome goes
 * out through result, which copies the request's extras, so receivers can match a broadcast to its
 * download.
 */
package com.ixlerel.dev5820.app63127;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file that becomes
 * TO_PATH only when the download is complete. Reports by local broadcast: DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel names the URL in EXTRA_FROM_URI and may carry EXTRA_TIMESTAMP. Without a timestamp,
     * the current time is used, which stops everything requested up to that moment.
     */
    static final String ACTION_CANCEL = "com.ixlerel.dev5820.app63127.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev5820.app63127.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.ixlerel.dev5820.app63127.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev5820.app63127.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.ixlerel.dev5820.app63127.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app63127.FileDownloader.broadcast.ERROR";
    static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev5820.app63127.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev5820.app63127.extra.TOTAL_BYTES";
    /**
     * Entries are compared with the lowercased media type, so an entry matches only when written
     * in lowercase.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev5820.app63127.extra.UNACCEPTABLE_MIME_TYPES";

    private static final int TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;
    /** Per URL, the TIMESTAMP of its last cancel: it stops the downloads requested until then. */
    private final Map<String, Long> cancelledUntil = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is recorded here, on the main thread, so that the download running in
        // onHandleIntent sees it at once instead of after it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelledUntil.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return; // cancellation is handled in onStartCommand
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // A request without a timestamp counts as 0, so any recorded cancel for its URL with a
        // timestamp of 0 or more stops it.
        long requested = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        File dest = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Bytes go to this sibling file first, so a partial download never sits at dest.
        File part = new File(dest.getPath() + ".part");
        // A cancel sent while this request waited in the queue stops it before any connection is
        // opened.
        if (isCancelled(fromUri, requested)) {
            broadcaster.sendBroadcast(result(BROADCAST_CANCELLED, intent));
            return;
        }
        broadcaster.sendBroadcast(result(BROADCAST_DOWNLOADING, intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status but 200, even another 2xx code, ends in an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(getString(R.string.download_http_error, code));
            // The media type without parameters: "text/html; charset=utf-8" is "text/html".
            String type = connection.getContentType();
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(type))
                throw new IOException(getString(R.string.download_refused_type, type));

            long total = Math.max(connection.getContentLengthLong(), 0); // 0 when unknown
            long done = 0;
            // Starting at 0 makes the first chunk send a PROGRESS broadcast at once.
            long lastReport = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check follows each read, so a cancel stops the copy within one
                // buffer. A read that blocks can still hold it for up to the read timeout.
                while ((count = in.read(buffer)) != -1 && !isCancelled(fromUri, requested)) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    // With chunks arriving every 100 ms, about every fifth chunk sends PROGRESS.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        broadcaster.sendBroadcast(result(BROADCAST_PROGRESS, intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // Checked again because the loop may have ended by a cancel rather than end of stream.
            // In that case the partial file is deleted and never renamed.
            if (isCancelled(fromUri, requested)) {
                part.delete();
                broadcaster.sendBroadcast(result(BROADCAST_CANCELLED, intent));
            } else if (part.renameTo(dest)) {
                broadcaster.sendBroadcast(result(BROADCAST_DOWNLOADED, intent));
            } else {
                throw new IOException(getString(R.string.unable_to_save_file, dest.getPath()));
            }
        } catch (IOException e) {
            // Each IOException lands here, whether from connecting, the status check, the refused
            // type, the copy or the rename. Each one deletes the partial file and sends ERROR.
            part.delete();
            // Some exceptions carry no message; toString at least gives the exception's class.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            broadcaster.sendBroadcast(result(BROADCAST_ERROR, intent)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
        } finally {
            // Still null when the URL could not be parsed or opened.
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(String fromUri, long requested) {
        Long until = cancelledUntil.get(fromUri);
        // A cancel stamped 1000 stops requests stamped 1000 or earlier. A request stamped 1001,
        // made after it, still runs.
        return until != null && until >= requested;
    }

    private static Intent result(String action, Intent request) {
        Intent done = new Intent(action);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, such as EXTRA_FROM_URI and EXTRA_TO_PATH, goes along, so
        // receivers know which download a broadcast concerns.
        done.putExtras(request.getExtras());
        return done;
    }
}
