/*
 * Calls SetRingtoneService.onHandleIntent directly, without ServiceHost, and observes the single
 * local broadcast it sends: RINGTONE_SET with the MediaStore row URI, or ERROR with a message.
 * setSound() registers a receiver for both actions, sends the item, folder and sound type, then
 * idles the main looper so the broadcast arrives before it is counted. The tests check the default
 * sound, the row's file folder and bytes against the asset, and the row's flag columns.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric (SDK 35) serves MediaStore with its FakeMediaProvider, which follows the Android 10+
 * rules: the row's file is placed by RELATIVE_PATH and a display name (with a random suffix) under
 * Environment.getExternalStorageDirectory(). The setup below points the public folders at that
 * root.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder of the tracks; sent as AUDIO_FOLDER and used by asset() to read the expected
     * bytes.
     */
    private static final String FOLDER = "Audioplayer_1577832043_604f8a8cb1_ac08472472/playlist_10";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStoragePublicDirectory(
                Environment.getExternalStorageDirectory().toPath());
    }

    private String column(Uri row, String column) {
        try (Cursor cursor = app.getContentResolver().query(row, new String[]{column}, null, null,
                null)) {
            // Returns null when the row no longer exists, which the replacement test uses to show
            // a deleted row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private Intent setSound(String uri, int type) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent's categories must all appear in the filter, so this lets a broadcast carrying
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The title "Morning" is the value later expected in the row's TITLE column.
        final Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM,
                        new AudioItem(uri, "Morning", "", TrackType.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Runs the handler synchronously on the test thread, so the work is done when it returns.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the receiver sees nothing
        // until it idles.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call must produce exactly one result broadcast, success or error.
        assertEquals(1, received.size());
        return received.get(0);
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(FOLDER + "/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void assetBecomesTheRingtoneAndReplacesItsEarlierRow() throws Exception {
        final Intent first = setSound("morning_tone.ogg", RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.RINGTONE_SET, first.getAction());
        // The row comes back as a string extra, parsed here into a content URI.
        final Uri row = Uri.parse(first.getStringExtra(SetRingtoneService.RINGTONE_URI));
        assertEquals(row,
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        final File file = new File(column(row, MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                file.getParentFile());
        assertArrayEquals(asset("morning_tone.ogg"), Files.readAllBytes(file.toPath()));
        // Flag columns read back as strings through the cursor, so true is "1".
        assertEquals("1", column(row, MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Morning", column(row, MediaStore.MediaColumns.TITLE));

        // Setting the same asset again must create a new row and make it the default.
        final Uri again = Uri.parse(setSound("morning_tone.ogg", RingtoneManager.TYPE_RINGTONE)
                .getStringExtra(SetRingtoneService.RINGTONE_URI));
        // column() returns null here because the earlier row was deleted, not just unflagged.
        assertNull(column(row, MediaStore.MediaColumns.DATA));
        assertEquals(again,
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void alarmGoesToTheAlarmsFolderAndLeavesTheRingtone() throws Exception {
        final Uri row = Uri.parse(setSound("evening_chime.ogg", RingtoneManager.TYPE_ALARM)
                .getStringExtra(SetRingtoneService.RINGTONE_URI));
        assertEquals(row,
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        final File file = new File(column(row, MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                file.getParentFile());
        assertArrayEquals(asset("evening_chime.ogg"), Files.readAllBytes(file.toPath()));
        assertEquals("1", column(row, MediaStore.Audio.AudioColumns.IS_ALARM));
        // An alarm row is not flagged as a ringtone.
        assertEquals("0", column(row, MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Setting an alarm leaves the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingAssetIsReportedAndSetsNothing() {
        final Intent result = setSound("missing.ogg", RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.ERROR, result.getAction());
        // The error message must name the asset that could not be opened.
        assertTrue(result.getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains("missing.ogg"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (Cursor rows = app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // A failed copy must leave no row in the external audio table.
            assertEquals(0, rows.getCount());
        }
    }
}
