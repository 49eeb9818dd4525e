/*
 * Handles each request on the IntentService worker thread: onHandleIntent reads the track, folder
 * and sound type, setSound does the copy and MediaStore work, and the outcome goes out as a local
 * broadcast. setSound picks the public folder from the type and deletes any MediaStore rows for
 * the target file. Before Android 10 it writes the file and then inserts a row; from Android 10 on
 * it inserts first and writes the bytes through the row. open picks the source stream by track
 * type, and copy moves the bytes across in chunks and closes the output.
 */
package com.ixlerel.dev5820.app63127;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public folder of a sound type (ringtone, notification or alarm), adds
 * it to MediaStore and makes it the default sound of that type. The outcome is broadcast locally
 * as RINGTONE_SET (with RINGTONE_TYPE and RINGTONE_URI) or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix keeps the extra and action names apart from those of other components.
     */
    private static final String PREFIX = "com.ixlerel.dev5820.app63127.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing type means TYPE_RINGTONE; the type goes back in both the success and the error
        // broadcast.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(RINGTONE_SET).putExtra(RINGTONE_TYPE, type);
        try {
            result.putExtra(RINGTONE_URI,
                    setSound(item, intent.getStringExtra(AUDIO_FOLDER), type).toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR).putExtra(RINGTONE_TYPE, type)
                    .putExtra(ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // Filter matching needs the filter to list every category of the intent, so receivers must
        // register with CATEGORY_DEFAULT to get these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the folder of the type, registered in MediaStore in place of any
     * earlier row for the same file, and makes it the default sound; returns its uri.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification, unknown values included, goes to the
        // Ringtones folder.
        final String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                type == RingtoneManager.TYPE_NOTIFICATION ?
                        Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // Only the last segment of the track uri is used, e.g. "sounds/chime.mp3" gives
        // "chime.mp3".
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Takes the text after the last dot in lower case, e.g. "Chime.MP3" gives "mp3"; a name
        // with no dot is used whole, and the MIME type may then be null.
        final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // Since Android 10 MediaStore places the file by folder and name and the app writes it
        // through the row; before that the app writes the file and gives MediaStore its path.
        final boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        final String where;
        if (scoped) {
            // The query below uses the same dirName + "/" value, so it finds an earlier row for
            // this file.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            where = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                    + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
        } else {
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            where = MediaStore.MediaColumns.DATA + "=?";
        }
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final Uri uri;
        // The source is opened before any row is deleted, so a missing source fails without
        // changing MediaStore.
        try (InputStream in = open(item, folder)) {
            try (Cursor old = resolver.query(table, new String[]{BaseColumns._ID}, where,
                    scoped ? new String[]{dirName + "/", name} : new String[]{file.getPath()},
                    null)) {
                // Every earlier row for the target is deleted, so the insert does not leave a
                // duplicate entry for the file.
                while (old != null && old.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
                }
            }
            if (!scoped) {
                // The mkdirs result is ignored; if the folder is missing, FileOutputStream throws
                // FileNotFoundException.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
            }
            // From Android 10 on the row exists before its bytes; a null uri skips the write and
            // leads to the IOException below.
            uri = resolver.insert(table, values);
            if (scoped && uri != null) {
                // The source stream is read once, by this branch or by the earlier one, never by
                // both.
                copy(in, resolver.openOutputStream(uri));
            }
        }
        if (uri == null) {
            throw new IOException("MediaStore did not add " + name);
        }
        // The default sound changes only after the row exists and its bytes are written.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /**
     * Closes the output stream but not the input, which the caller's try-with-resources closes.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream o = out) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                o.write(buffer, 0, n);
            }
        }
    }

    /**
     * For assets a non-empty folder is joined in front, e.g. folder "sounds" and uri "chime.mp3"
     * open "sounds/chime.mp3"; live streams and podcasts reach the default case and throw.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        switch (item.type) {
            case ASSET:
                return getAssets().open(
                        TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            case FILE:
                return new FileInputStream(item.uri);
            case REMOTE:
                return new URL(item.uri).openStream();
            default:
                throw new IOException("Cannot copy a " + item.type + " track");
        }
    }
}
