/*
 * Marks one entry of a stored audio cache map as downloaded on a background worker: it loads the
 * map file named by the filename extra, sets the key's path, cached flag and DOWNLOADED state, and
 * saves the file back. The lifecycle matches AudioCacheSaver. onStartCommand on the main thread
 * promotes the service to foreground on Android O and later and handles CANCEL. onHandleIntent
 * then runs each queued intent on the worker thread, and the shared task field lets a cancel reach
 * the load or save in progress. Results are broadcast locally as SAVED, CANCELLED or ERROR.
 */
package com.ixlerel.dev5820.app63127;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Holds the load signal and then the save signal in turn, so a cancel during either step
     * reaches the one that is running.
     */
    private CancelableTask task;
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";
    /**
     * True only while startForeground is in effect; it is checked before stopForeground in the
     * cleanup paths.
     */
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            final NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {

        // Signals a load or save still running on the worker thread when the service is torn down.
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // On Android O and later, every non-null start, a cancel request included, first
            // promotes the service to foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, builder);
            }

            String action = intent.getAction();
            // Cancel is acted on here on the main thread because onHandleIntent would only see it
            // after the current intent finishes.
            if (action != null && action.equals("com.ixlerel.dev5820.app63127.AudioCacheUpdater.action.CANCEL")) {
                if (task != null) {
                    task.cancel();
                }

                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each failure leaves this labelled block with break handling rather than return, so
        // control still reaches the stopForeground cleanup at the end.
        handling:
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev5820.app63127.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {

                final String audioFilename = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.AUDIO_CACHE_FILENAME");
                // Filename, key and path are all required, and the first one that is missing or
                // empty ends the intent with ERROR before any file is read; an intent with a
                // filename and key but no path stops at the third check.
                if (audioFilename == null || audioFilename.length() == 0) {
                    notifyError(intent);
                    break handling;
                }

                final String key = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.KEY");
                if (key == null || key.length() == 0) {
                    notifyError(intent);
                    break handling;
                }

                final String path = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.PATH");
                if (path == null || path.length() == 0) {
                    notifyError(intent);
                    break handling;
                }

                // Starts empty and is filled by load; if the file does not exist, the setters
                // below work on this empty map.
                AudioCacheMap acm = new AudioCacheMap();


                // Published before load so a cancel arriving mid-load reaches it.
                task = new CancelSignal();
                try {
                    acm.load(this, audioFilename, task);
                    // task is re-checked for null because onDestroy clears the field from the main
                    // thread; a cancelled load ends with CANCELLED and nothing is saved.
                    if (task != null && task.isCancelled()) {
                        notifyCancelled(intent);
                        task = null;
                        break handling;
                    }
                    task = null;
                }
                catch (FileNotFoundException e) {
                    // continue with the empty map when the file does not exist
                }
                catch (IOException e) {
                    // FileNotFoundException is caught first because it is a subclass of
                    // IOException, so only other read failures end here, with ERROR and no save.
                    e.printStackTrace();
                    notifyError(intent);
                    task = null;
                    break handling;
                }

                // Reached only after a complete load or a missing file, so a cancelled or failed
                // read never leads to a save.
                acm.setPath(key, path);
                acm.setCached(key, true);
                acm.setState(key, CacheItem.CacheState.DOWNLOADED);

                if (audioFilename != null && audioFilename.length() > 0) {
                    // A separate signal for the save, swapped into task so that a cancel now
                    // targets the write.
                    final CancelableTask saveTask = new CancelSignal();
                    task = saveTask;
                    try {
                        acm.save(this, audioFilename, saveTask);

                        // Save returns normally when cancelled, so the signal decides between
                        // CANCELLED and SAVED.
                        if (saveTask.isCancelled()) {
                            notifyCancelled(intent);
                            break handling;
                        }

                        task = null;

                        Intent done = new Intent();
                        done.setAction("com.ixlerel.dev5820.app63127.AudioCacheUpdater.broadcast.SAVED");
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        // The original extras are copied so a receiver can match the result to its
                        // key and filename.
                        if (intent != null) done.putExtras(intent.getExtras());
                        broadcaster.sendBroadcast(done);

                    } catch (IOException e) {
                        // A write failure gives ERROR; the updated map lives only in this local
                        // variable and is dropped.
                        e.printStackTrace();
                        notifyError(intent);
                    }
                } else {
                    notifyError(intent);
                }
            }
            else if ("com.ixlerel.dev5820.app63127.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

        // Drops the foreground notice after every intent, including failures that left the
        // labelled block early.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Sends CANCELLED with a copy of the request's extras, mirroring the SAVED broadcast.
     */
    private void notifyCancelled(Intent intent) {
        Intent done = new Intent();
        done.setAction("com.ixlerel.dev5820.app63127.AudioCacheUpdater.broadcast.CANCELLED");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) done.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(done);
    }

    /**
     * Sends ERROR with a copy of the request's extras.
     */
    private void notifyError(Intent intent) {
        Intent done = new Intent();
        done.setAction("com.ixlerel.dev5820.app63127.AudioCacheUpdater.broadcast.ERROR");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) done.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(done);
    }
}
