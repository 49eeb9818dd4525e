package com.ixlerel.dev5820.app63127;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves one RSS feed at /feed.xml on the loopback address (a free port) and counts the
 * requests; any other path is 404.
 */
public class FeedServer implements AutoCloseable {
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public FeedServer(String feed) throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Counted before the path check, so requests for a missing path are counted too.
            requests.incrementAndGet();
            // The same feed text is served to every request.
            final byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            if ("/feed.xml".equals(exchange.getRequestURI().getPath())) {
                exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
                // The declared length must equal the byte count of the UTF-8 body, not the length
                // of the string.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** The URL of a path on this server, e.g. url("/feed.xml"). */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** An RSS 2.0 feed holding the given items. */
    public static String rss(String... items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>Feed</title><description>A feed</description>"
                + String.join("", items) + "</channel></rss>";
    }

    /** An RSS item; a null enclosure URL gives an item without an enclosure. */
    public static String item(String title, String description, String enclosureUrl) {
        // Title, description and URL go into the XML unescaped, so they must not contain markup
        // characters or quotes.
        return "<item><title>" + title + "</title><description>" + description + "</description>"
                + (enclosureUrl != null ? "<enclosure url=\"" + enclosureUrl
                        + "\" type=\"audio/mpeg\" length=\"1\"/>" : "")
                + "</item>";
    }
}
