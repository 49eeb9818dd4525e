package com.ixlerel.dev5820.app63127;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the Shoutcast server of a live stream URL and reports it as
 * a ShoutcastInfo. The reported item is made from the URL (its title is the URL).
 */
public class StreamInfoTask extends LoadTask<String> {

    public StreamInfoTask(LoadTaskListener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... urls) {
        // Both the uri and the title are the stream URL, and there is no description.
        AudioItem item = new AudioItem(urls[0], urls[0], null, TrackType.LIVE_STREAM);
        try {
            // An unparsable page is reported through fail. A successful read is reported only when
            // the task is not cancelled.
            ShoutcastInfo info = ShoutcastInfo.parse(readStatusPage(urls[0]));
            if (info == null) {
                fail(item, "Not a Shoutcast status page");
            } else if (!isCancelled()) {
                listener.onStreamInfo(item, info);
                listener.onComplete(true);
            }
        } catch (IOException e) {
            fail(item, e.toString());
        }
        return null;
    }

    private static String readStatusPage(String url) throws IOException {
        URL stream = new URL(url);
        // Same protocol, host and port as the stream, with the path replaced. A port of -1 (none
        // given) means the protocol's default port.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // Shoutcast v1 serves the page only to browsers; other clients are sent the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // A server that never answers would hold AsyncTask's serial executor for good.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 becomes an IOException, which is reported through
                // fail.
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so the page is joined into one line before its tags
                // are stripped.
                text.append(line);
            }
            reader.close();
            return text.toString();
        } finally {
            // disconnect runs even when reading throws.
            connection.disconnect();
        }
    }
}
