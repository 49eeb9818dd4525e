/*
 * Checks what a RecordingListener receives from the two tag tasks. A tagged path gives its tags,
 * and an untagged one gives its file name as title. A throwing retriever gives an error and then a
 * failed completion, and a cancelled task gives only a cancel. An asset gives its tags, and the
 * descriptor handed to the task is closed.
 */
package com.ixlerel.dev5820.app63127;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** FileInfoTask and AssetInfoTask, on tags given by ShadowMediaMetadataRetriever. */
@RunWith(RobolectricTestRunner.class)
public class TagInfoTaskTest {
    /**
     * Both descriptors opened in the asset test point at this asset path.
     */
    private static final String ASSET =
            "Audioplayer_1577832043_604f8a8cb1_ac08472472/playlist_10/morning_tone.ogg";

    private final RecordingListener listener = new RecordingListener();
    /**
     * Set by the descriptor subclass's close(), so the test can see that the task closed it.
     */
    private boolean closed;

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void reportsFileTagsOrFileNameAsTitle() {
        // Shadow tags are keyed by the exact path string, so the task must hand the path to the
        // retriever unchanged.
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.ogg", METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.ogg", METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.ogg", METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.ogg", METADATA_KEY_DATE,
                "20080101T000000.000Z");
        new FileInfoTask(listener).execute("/music/tagged.ogg");
        assertEquals(Arrays.asList("fileInfo", "complete true"), listener.events);
        assertEquals("Song", listener.item.title);
        assertEquals("Band", listener.artist);
        assertEquals("Album", listener.album);
        // The date tag 20080101T000000.000Z yields the year 2008, its first four characters.
        assertEquals("2008", listener.year);

        // No tags are registered for this path, so the title falls back to the last path segment,
        // untagged.ogg. The listener keeps the newest item.
        new FileInfoTask(listener).execute("/music/untagged.ogg");
        assertEquals("untagged.ogg", listener.item.title);
    }

    @Test
    public void reportsErrorWhenRetrieverFails() {
        // Setting this source throws, and the task reports it as error followed by complete false
        // instead of throwing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.ogg"),
                new IllegalArgumentException("unreadable"));
        new FileInfoTask(listener).execute("/music/bad.ogg");
        assertEquals(Arrays.asList("error", "complete false"), listener.events);
    }

    @Test
    public void cancelledTaskReportsOnlyCancel() {
        FileInfoTask task = new FileInfoTask(listener);
        // A task cancelled before execute gets onCancelled instead of onPostExecute. Idling the
        // main looper lets that callback run, and neither an info nor a complete callback follows.
        task.cancel(true);
        task.execute("/music/tagged.ogg");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("cancel"), listener.events);
    }

    @Test
    public void reportsAssetTagsAndClosesTheDescriptor() throws IOException {
        // Each openFd gives a new FileDescriptor, so tags are keyed by the asset's start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor opened = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // The tags are keyed by the transform's string for this descriptor's offset. The second
        // descriptor shares that offset, so the task's lookup on it finds the title.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                        opened.getFileDescriptor(), opened.getStartOffset(), opened.getLength()),
                METADATA_KEY_TITLE, "Morning Tone");
        // A second descriptor of the same asset, as the activity opens it; its close() is only
        // recorded, since closing a ParcelFileDescriptor under Robolectric on Java 17 needs
        // --add-opens java.base/java.io.
        opened = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        AssetFileDescriptor afd = new AssetFileDescriptor(opened.getParcelFileDescriptor(),
                opened.getStartOffset(), opened.getLength()) {
            @Override
            public void close() {
                closed = true;
            }
        };
        // The task takes the descriptor and is expected to close it itself once the tags are read.
        new AssetInfoTask(listener).execute(afd);

        assertEquals(Arrays.asList("fileInfo", "complete true"), listener.events);
        assertEquals("Morning Tone", listener.item.title);
        assertTrue(closed);
    }
}
