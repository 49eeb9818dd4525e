/*
 * Runs FileDownloader as an IntentService against a loopback HttpServer that each test gives its
 * own context, and records every local broadcast the downloader sends. One test serves an HTML
 * page to a request that refuses text/html and expects an error broadcast with no file left
 * behind. The other serves half of a body, runs the download on a worker thread, sends a cancel
 * from the test thread while the worker waits for the rest, and expects the broadcasts to go from
 * downloading to cancelled with neither the file nor its .part file left.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order; last() reads the final entry and throws if nothing arrived.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the actual one back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADING);
        filter.addAction(FileDownloader.BROADCAST_PROGRESS);
        filter.addAction(FileDownloader.BROADCAST_DOWNLOADED);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        // Every category an intent carries must also be in the filter, so this lets broadcasts
        // that carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so the next test's setUp binds a fresh server and
        // port.
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** A download request as AudioCacheService.enqueueDownload makes it. */
    private Intent request(String url, File dest) {
        // The unacceptable MIME list holds only text/html, which the first test's server answers
        // with.
        return new Intent(app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, dest.getPath())
                .putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*")
                .putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis())
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        new ArrayList<>(Arrays.asList("text/html")));
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void refusedMimeTypeIsAnErrorAndLeavesNoFile() {
        // The status is 200, so the refusal can only come from the content type, which here
        // carries a charset parameter.
        server.createContext("/episode", exchange -> {
            byte[] page = "<html>Not found</html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        File dest = new File(app.getFilesDir(), "episode.mp3");

        // handleIntent runs the request to its end on the test thread.
        Robolectric.buildIntentService(FileDownloader.class, request(url("/episode"), dest))
                .create().handleIntent();

        assertEquals(FileDownloader.BROADCAST_ERROR, last().getAction());
        assertNotNull(last().getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // The error broadcast echoes the source URL so a listener can tell which download failed.
        assertEquals(url("/episode"), last().getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(dest.exists());
        assertFalse(new File(dest.getPath() + ".part").exists());
    }

    @Test
    public void cancelDuringDownloadStopsItAndLeavesNoFile() throws Exception {
        // The declared length is two chunks of 65,536 bytes, 131,072 in all, so after the first
        // chunk the downloader still waits for more.
        final int chunk = 64 * 1024;
        final CountDownLatch firstChunkSent = new CountDownLatch(1);
        final CountDownLatch cancelSent = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * chunk);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[chunk]);
            // The flush pushes the first chunk to the client before the handler blocks on the
            // cancel latch.
            body.flush();
            firstChunkSent.countDown();
            try {
                // The second write may throw once the downloader has closed the connection; either
                // way the exchange is closed below.
                cancelSent.await(10, TimeUnit.SECONDS);
                body.write(new byte[chunk]);
            } catch (IOException | InterruptedException e) {
                // the downloader hung up after the cancel
            }
            exchange.close();
        });
        File dest = new File(app.getFilesDir(), "slow.mp3");
        final Intent download = request(url("/slow.mp3"), dest);
        // Only created, not started, so the test can call onHandleIntent itself on a thread of its
        // own.
        final FileDownloader downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // The download runs off the test thread so the test thread stays free to deliver the
        // cancel while the worker is blocked reading.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // The cancel goes out only once the first chunk has been sent, so it lands in the middle
        // of the body.
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));

        // Sent as AudioCacheService.cancelDownload sends it, on the main thread.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url("/slow.mp3"))
                .putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()), 0, 2);
        // The server is released after the cancel, so its second write either completes or fails
        // on a closed connection; the join is capped at 10 s.
        cancelSent.countDown();
        worker.join(10000);
        // Delivers broadcasts still queued on the main looper before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The first broadcast is the start of the download, the last is the cancel.
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, broadcasts.get(0).getAction());
        assertEquals(FileDownloader.BROADCAST_CANCELLED, last().getAction());
        assertFalse(dest.exists());
        assertFalse(new File(dest.getPath() + ".part").exists());
    }
}
