package com.ixlerel.dev5820.app63127;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one saved audio cache map off the main thread and registers it with AudioCacheService
 * under its file name. Reports by local broadcast: LOADED, FILE_NOT_FOUND, CANCELLED or ERROR,
 * each carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Written by the worker thread and read by onDestroy on the main thread.
     */
    private volatile CancelableTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // As in AudioCacheSaver: a load still running when the service is destroyed stops early.
        CancelableTask running = task;
        if (running != null)
            running.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A fresh map per request, without a delete listener: an entry dropped for capacity while
        // loading tells no one.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        CancelableTask signal = new CancelSignal();
        task = signal;
        String result;
        try {
            map.load(this, filename, signal);
            // A cancelled load is partly read; it is dropped and never registered.
            if (signal.isCancelled()) {
                result = "com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                // Registered only after the whole file was read.
                AudioCacheService.registerCache(filename, map);
                result = "com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException one, since FileNotFoundException is its
            // subclass; a missing file gets its own result.
            result = "com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.ERROR";
        }
        // Cleared before the broadcast so onDestroy does not cancel a load that has already
        // finished.
        task = null;

        Intent done = new Intent(result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are echoed so a receiver can tell which request this answers.
        done.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(done);
    }
}
