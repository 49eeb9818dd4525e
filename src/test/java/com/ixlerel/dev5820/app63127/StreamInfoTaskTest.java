/*
 * Runs StreamInfoTask against a loopback HTTP server and against a closed port. It checks the
 * callbacks the task sends to a RecordingListener, which logs each callback's name in order.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private final RecordingListener listener = new RecordingListener();
    private String userAgent;

    @Before
    public void runTasksInline() {
        // AsyncTask jobs run on the calling thread, so the background step happens inside
        // execute().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void reportsTheServersStatusPage() throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The task is given the stream URL but must fetch /7.html from the same host and port. The
        // first field is read as current listeners (12) and the sixth as bitrate (128). All after
        // the sixth comma, its comma kept, is the song title.
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = "<html><body>12,1,40,500,9,128,Song, Live</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
        try {
            new StreamInfoTask(listener).execute(url);
        } finally {
            // The server is stopped in finally so the port is released even if execute throws; the
            // task has already run by then.
            server.stop(0);
        }

        assertEquals(Arrays.asList("streamInfo", "complete true"), listener.events);
        assertTrue(userAgent.startsWith("Mozilla"));
        assertEquals(url, listener.item.uri);
        assertEquals(12, listener.info.currentListeners);
        assertEquals(128, listener.info.bitrate);
        assertEquals("Song, Live", listener.info.getSongTitle());
    }

    @Test
    public void reportsErrorWhenNoServerAnswers() throws IOException {
        int port;
        // Binds a free loopback port and closes it at once, so nothing listens there and the
        // connection is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        new StreamInfoTask(listener).execute("http://localhost:" + port + "/stream");

        assertEquals(Arrays.asList("error", "complete false"), listener.events);
    }
}
