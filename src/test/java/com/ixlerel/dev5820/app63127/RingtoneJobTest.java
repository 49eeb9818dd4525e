/*
 * Drives the launcher activity end to end. launch() builds a ServiceHost, sets up the activity and
 * settles. choose() opens a row's context menu, clicks the entry of a group, and settles again so
 * the started services run. Assertions read the default sound from RingtoneManager and the file
 * named by its MediaStore row. Every test must call launch(), because tearDown uses controller
 * unconditionally.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Sets a track as a system sound from the row's context menu of the launcher activity. Robolectric
 * reports a GSM phone and allows writing settings (the WRITE_SETTINGS app op) unless a test denies
 * it; external storage is mounted, with the public folders under its root as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArraysShadow.class)
public class RingtoneJobTest {
    /** Context menu groups of the activity's entries. */
    private static final int RINGTONE = 1;
    /**
     * Group id of the alarm entry; choose() matches entries by MenuItem.getGroupId().
     */
    private static final int ALARM = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    /**
     * Set by launch(); tearDown needs it to end the activity's lifecycle.
     */
    private ActivityController<Audioplayer_1577832043_604f8a8cb1_ac08472472> controller;
    private Audioplayer_1577832043_604f8a8cb1_ac08472472 activity;

    @Before
    public void setUp() {
        // Drops array overrides put by an earlier test, so only this test's put() calls apply.
        TrackArraysShadow.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(
                Environment.getExternalStorageDirectory().toPath());
    }

    /** Closes the activity, so its receivers leave the app-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        // Steps through the lifecycle in Android's order; destroy() alone would skip onPause and
        // onStop.
        controller.pause().stop().destroy();
    }

    private void launch() {
        // Built before the activity: its constructor resets LocalBroadcastManager and registers
        // the service binders, which only serve binds made after it.
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Audioplayer_1577832043_604f8a8cb1_ac08472472.class)
                .setup();
        activity = controller.get();
        // Runs the intents the activity started during setup before any test step.
        host.settle();
    }

    /** Long-presses the row and chooses the context menu entry of the group. */
    private void choose(int row, int group) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so row
        // must be on screen.
        activity.recyclerView.findViewHolderForAdapterPosition(row).itemView.showContextMenu();
        // The context menu is read as the latest dialog, a framework AlertDialog, unlike the
        // support AlertDialog of the settings request.
        final android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        final ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Matching by group rather than position keeps choose() working if the menu's entry
            // order changes.
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                // Settling here lets the job's service run before the caller asserts.
                host.settle();
                return;
            }
        }
        throw new AssertionError("No context menu entry of group " + group);
    }

    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Returns null while no sound of that type has been set.
     */
    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void trackIsCopiedToRingtonesAndBecomesTheRingtone() throws Exception {
        // Storage permission is granted before launch, so the job does not stop to request it,
        // unlike the live stream test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        choose(0, RINGTONE);

        final Uri sound = defaultSound(RingtoneManager.TYPE_RINGTONE);
        assertNotNull(sound);
        final File file;
        try (Cursor row = app.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            // DATA holds the absolute path of the copied file.
            file = new File(row.getString(0));
        }
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                file.getParentFile());
        // Row 0 of the default track arrays must be morning_tone.ogg; equal bytes show the asset
        // was copied unchanged.
        try (InputStream asset = app.getAssets().open(
                "Audioplayer_1577832043_604f8a8cb1_ac08472472/playlist_10/morning_tone.ogg")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsOpenedAndTheJobGoesOnAfterIt() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MODE_ERRORED denies WRITE_SETTINGS, so the job must ask for it first.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        launch();
        choose(0, RINGTONE);

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the request dialog makes the activity open the system settings screen for a
        // result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        final ShadowActivity.IntentForResult settings =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The data URI names this app's package, so the settings screen opens on its entry.
        assertEquals(Uri.parse("package:com.ixlerel.dev5820.app63127"), settings.intent.getData());
        // Nothing is set while the job waits for the user.
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));

        // The user allows it and comes back (the settings screen returns no result code).
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Delivering RESULT_CANCELED shows the job resumes on return without a RESULT_OK code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertNotNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamAndMissingStorageAreRefused() {
        // Replaces the track list with two rows: the asset at 0 and a live stream URL at 1. All
        // four arrays keep the same length.
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_files,
                "morning_tone.ogg", "http://localhost:8000/live");
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_titles,
                "Morning Tone", "Radio");
        TrackArraysShadow.put(
                R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_descriptions,
                "A short A note", "Live");
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_types,
                "ASSET", "LIVE_STREAM");
        launch();
        // No storage permission is granted in this test, so choosing an entry first triggers the
        // permission request.
        choose(1, RINGTONE);

        // Storage is asked for first; once granted, the live stream is refused.
        final ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric shows no permission dialog, so the grant is delivered by calling the
        // callback directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // The toast text is formatted with the name of the sound kind, here the ringtone.
        assertEquals(app.getString(R.string.unable_to_set_live_stream,
                app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());

        // Permission is now held; only the unmounted storage remains to refuse the alarm.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, ALARM);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt may leave a default sound behind.
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }
}
