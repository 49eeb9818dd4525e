/*
 * Writes the in-memory audio cache map that AudioCacheService holds for a filename out to storage
 * on a background worker, then reports the result as a local SAVED, CANCELLED or ERROR broadcast.
 * Each start first passes through onStartCommand on the main thread, which promotes the service to
 * foreground on Android O and later and handles the CANCEL action. The start is then queued for
 * onHandleIntent on the worker thread. The task field is shared by both paths, so a cancel request
 * or onDestroy can reach a save in progress.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * Local broadcasts stay inside the app's process, and every result goes out through this
     * manager.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Cancellation handle of the running save; onHandleIntent sets it on the worker thread, and
     * onStartCommand and onDestroy cancel it from the main thread.
     */
    private CancelableTask task;
    /**
     * AudioCacheUpdater uses the same id and channel, so both services show their progress in one
     * notification slot.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";
    /**
     * True only while startForeground is in effect, so the cleanup in onHandleIntent and onDestroy
     * calls stopForeground only when needed.
     */
    private boolean foreground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this channel has low importance, is hidden
        // on the lock screen and has no badge, lights or vibration, so the saving notice stays
        // quiet.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {

        // Signals a save still running on the worker thread when the service is torn down.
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
            // A cancel request is acted on here because the worker thread would only reach it
            // after the current save; the intent is still passed to super below.
            if (action != null && action.equals("com.ixlerel.dev5820.app63127.AudioCacheSaver.action.CANCEL")) {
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
        final String audioFilename = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.FILENAME");

        // The cache is looked up before the filename is checked, so this call can receive null or
        // an empty name.
        AudioCacheMap acm = AudioCacheService.getCache(audioFilename);
        if (acm != null && audioFilename != null && audioFilename.length() > 0) {
            // A fresh signal per save, published in task for cancellation; save returns normally
            // even when cancelled, so the signal is read afterwards to choose the broadcast.
            final CancelableTask saveTask = new CancelSignal();
            task = saveTask;
            try {
                acm.save(this, audioFilename, saveTask);

                if (saveTask.isCancelled()) {
                    Intent done = new Intent();
                    done.setAction("com.ixlerel.dev5820.app63127.AudioCacheSaver.broadcast.CANCELLED");
                    done.addCategory(Intent.CATEGORY_DEFAULT);
                    // The original extras are copied so a receiver can tell which filename the
                    // result belongs to.
                    if (intent != null) done.putExtras(intent.getExtras());
                    broadcaster.sendBroadcast(done);
                }
                else {
                    Intent done = new Intent();
                    done.setAction("com.ixlerel.dev5820.app63127.AudioCacheSaver.broadcast.SAVED");
                    done.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) done.putExtras(intent.getExtras());
                    broadcaster.sendBroadcast(done);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Intent done = new Intent();
                done.setAction("com.ixlerel.dev5820.app63127.AudioCacheSaver.broadcast.ERROR");
                done.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) done.putExtras(intent.getExtras());
                broadcaster.sendBroadcast(done);
            }
        } else {

            // A filename with no cache, or no filename at all, is reported as ERROR.
            Intent done = new Intent();
            done.setAction("com.ixlerel.dev5820.app63127.AudioCacheSaver.broadcast.ERROR");
            done.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) done.putExtras(intent.getExtras());
            broadcaster.sendBroadcast(done);
        }

        // Drops the foreground notice after each intent; IntentService stops the service itself
        // once its queue is empty.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
