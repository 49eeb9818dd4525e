/*
 * Builds the launcher activity, opens the first row's context menu, picks the track-info entry and
 * inspects the resulting dialogs. For a live stream, the activity fetches a loopback server's
 * status page into the title and shoutcast views. When no server answers, neither dialog remains.
 * For the app's own asset, tags from the shadow retriever fill the title, artist, album and year
 * views. ServiceHost.settle() runs after setup and after the menu choice, before any check.
 */
package com.ixlerel.dev5820.app63127;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** The rows' "Track info" entry, from the launcher activity's context menu to the info dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArraysShadow.class)
public class TrackInfoJobTest {
    private ServiceHost host;
    private ActivityController<Audioplayer_1577832043_604f8a8cb1_ac08472472> controller;
    private Audioplayer_1577832043_604f8a8cb1_ac08472472 activity;

    @Before
    public void runTasksInline() {
        // AsyncTasks run on the test thread during execute(), so the stream fetch is done before
        // the server is stopped.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Closes the activity, so that its receivers leave the LocalBroadcastManager, whose instance
     * outlives the test.
     */
    @After
    public void close() {
        // Drives the activity through the rest of its lifecycle in order. It then empties the
        // arrays that startWithStream replaced.
        controller.pause().stop().destroy();
        TrackArraysShadow.clear();
    }

    @Test
    public void showsTheStreamServersStatus() throws Exception {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The reply has six numeric fields and then the song title.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,500,9,128,Song, Live</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
        try {
            // The stream URL becomes the only track, so row 0 is that stream.
            startWithStream(url);
            chooseTrackInfo();
        } finally {
            server.stop(0);
        }

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        // The dialog joins its lines with the platform line separator, so the expected strings use
        // it too.
        String separator = System.getProperty("line.separator");
        // The title view shows the track title, a blank line, and then the song title from the
        // status page.
        assertEquals("Radio" + separator + separator + "Song, Live", text(info, R.id.title_text));
        // The reply 12,1,40,500,9,128 is shown as 12 listeners with 9 unique, a peak of 40, a
        // maximum of 500 and a bitrate of 128.
        assertEquals(String.join(separator, "Online", "Listeners: 12 (9 unique)",
                        "Peak listeners: 40", "Maximum listeners: 500", "Bitrate: 128 kbps"),
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void closesTheProgressWhenNoServerAnswers() throws Exception {
        int port;
        // Binds a free loopback port and closes it, so connecting to it is expected to fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        startWithStream("http://localhost:" + port + "/stream");
        chooseTrackInfo();

        // Robolectric's removeDialog only drops the dialog (Android also dismisses it).
        assertNull(shadowOf(activity).getDialogById(3)); // DIALOG_GETTING_TRACK_INFO
        assertNull(shadowOf(activity).getDialogById(2)); // DIALOG_TRACK_INFO
    }

    @Test
    public void showsTheAssetsTags() throws Exception {
        // Keys each descriptor's source by its offset, so the tags below match the separate
        // descriptor the activity opens for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(
                "Audioplayer_1577832043_604f8a8cb1_ac08472472/playlist_10/morning_tone.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tagged Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        // This test sets the year through METADATA_KEY_YEAR, and the dialog shows it as given.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");
        // No arrays are replaced, so the rows come from the app's own resources, and the test
        // relies on row 0 being this asset.
        start();
        chooseTrackInfo();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        assertEquals("Tagged Tone", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
    }

    private void startWithStream(String url) {
        // Each array gets one item, so the list has a single row: the URL as file, Radio as title,
        // an empty description and LIVE_STREAM as type.
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_files,
                url);
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_titles,
                "Radio");
        TrackArraysShadow.put(
                R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_descriptions, "");
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_types,
                "LIVE_STREAM");
        start();
    }

    private void start() {
        // The host is created before the activity is built and settled once setup is done.
        host = new ServiceHost();
        controller = Robolectric.buildActivity(
                Audioplayer_1577832043_604f8a8cb1_ac08472472.class).setup();
        activity = controller.get();
        host.settle();
    }

    /** Long-presses the first row and picks "Track info" (group TRACK_INFO_ID = 6). */
    private void chooseTrackInfo() {
        // createContextMenu asks the row's view, and through it the activity, to fill the menu as
        // a long press would.
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            // Every item in group 6 is selected, not only the first one found.
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        // Settles after the selection so the dialogs can be checked.
        host.settle();
    }

    private static String text(Dialog dialog, int id) {
        // Fails with a cast or null error if the dialog has no TextView with this id.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
