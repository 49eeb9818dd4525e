/*
 * Runs an Android service that keeps, for each filename, a map of audio URLs to cached files,
 * starts downloads into it, saves and loads those maps, and reports status changes as local
 * broadcasts. Requests arrive as start intents or through the bound AudioHost methods. The work is
 * done by components started by intent (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater), which answer with local broadcasts; four inner receivers route those answers
 * back into the current map and the service's counters. Maps reach those components through a
 * static registry keyed by filename. A download counter holds the service in the foreground, and
 * when the counter drops to zero a changed map is saved and the foreground notification is
 * removed.
 */
package com.ixlerel.dev5820.app63127;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service has one current map (currentCache) named by currentFilename. Every public query and
 * update goes to that map. Receivers are registered with LocalBroadcastManager, which delivers on
 * the main thread, so the receiver bodies and the bound methods share these fields from that
 * thread.
 */
public class AudioCacheService extends Service implements AudioHost {

    /**
     * Package-private so the inner receivers and listeners can send through it. Every broadcast
     * sent or received here is local to the app process.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started in the foreground and not yet released by a DOWNLOADED,
     * CANCELLED or ERROR answer. Each release decrements it, clamped at zero. Reaching zero saves
     * the map if it changed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * A null receiver means it is not registered. onCreate registers each receiver only while it
     * is null, and onDestroy unregisters it and sets it back to null, so neither method registers
     * or unregisters the same receiver twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder wrapping this instance, which gives them direct calls
        // to the public final methods below.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when a client binds again
        // after every client has unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDirectory(this); // before any map is asked for its folder

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the
        // channel id given to the NotificationCompat.Builder in getNotificationBuilder, or posts
        // to that channel fail on those versions. The channel is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notifyChannel = "audio_cache";
            NotificationChannel aChannel = new NotificationChannel(notifyChannel,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            aChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            aChannel.setShowBadge(false);
            aChannel.enableLights(false);
            aChannel.enableVibration(false);
            notificationManager.createNotificationChannel(aChannel);
        }

        // The field initializer has already built a map, so a new one is made only when that map
        // is missing or is the shared EMPTY instance. The status forwarder is attached here and
        // not in the initializer, because statusForwarder is declared after currentCache and is
        // still null when field initializers run.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        currentCache.statusListener = statusForwarder;

        // Each filter lists one component's broadcast actions plus the default category that the
        // senders here also add. Answers from the downloader are matched to the map by the cache
        // filename extra inside FileDownloaderReceiver, not by the filter.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app63127.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app63127.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty savingFilename means no save is in flight. startSaving compares against
                // it to drop a second save of the same file.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app63127.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action handled here does its work and returns START_NOT_STICKY. The service is
        // therefore not restarted with a null intent after the process is killed.
        String intentAction = intent.getAction();
        if (intentAction.equals(ACTION_START)) {
        } else if (intentAction.equals(ACTION_SAVE_CACHE)) {
            // If the filename extra is missing or empty, the current filename is used. If both are
            // empty, filename stays null or empty and startSaving returns without doing anything.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            // With ONLY_IF_CHANGED, a save starts only when a status change came after the last
            // completed save (see hasChanged). Without it, the current map is saved even if
            // nothing changed.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                if (hasChanged())
                    queueSave(filename);
            } else {
                queueSave(filename);
            }
        } else if (intentAction.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            // The same filename fallback as for saving. startLoading ignores an empty name and
            // also a name already being loaded.
            startLoading(filename);
        } else if (intentAction.equals(ACTION_SET_ITEM)) {
        } else if (intentAction.equals(ACTION_DOWNLOAD)) {
            // Extras are forwarded as they arrive. A missing autoplay intent comes through as
            // null, and enqueueDownload then adds no autoplay extra to the downloader intent.
            enqueueDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra("com.ixlerel.dev5820.app63127.extra.OVERWRITE", false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (intentAction.equals(ACTION_DELETE)) {
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // A DELETE start intent has no way to return deleteCached's boolean. The outcome reaches
        // listeners only through the DELETED or ERROR broadcasts.
        return START_NOT_STICKY;
    }

    private void startForegroundNotification(Notification notification) {
        // Every call counts one more active download and posts the same notification id again.
        // Repeated downloads therefore share one foreground notification, and the counter, not the
        // notification, records how many are running.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late answer from the helper components can touch the
        // map while it is being detached below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here means that saveIfChanged below is not skipped by an
            // earlier save of the same file that never reported back.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save must start before currentCache is set to null, because startSaving returns on a
        // null map. startSaving also registers the map under its filename, so the map can still be
        // reached through getCache after this service drops it.
        saveIfChanged();

        // Listeners are detached so the map, which may stay in the static registry, no longer
        // calls back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Start-intent actions and their extras. EXTRA_FILENAME names a saved map, EXTRA_FROM_URI is
     * the audio URL used as the map key, and EXTRA_AUDIO_CACHE_FILENAME tags downloader traffic
     * with the map that asked for it.
     */
    public static final String ACTION_SAVE_CACHE = "com.ixlerel.dev5820.app63127.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.ixlerel.dev5820.app63127.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_START = "com.ixlerel.dev5820.app63127.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SET_ITEM = "com.ixlerel.dev5820.app63127.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.ixlerel.dev5820.app63127.AudioCache.action.DELETE";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app63127.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.ixlerel.dev5820.app63127.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev5820.app63127.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev5820.app63127.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev5820.app63127.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev5820.app63127.extra.TIMESTAMP";
    public static final String EXTRA_AUTOPLAY = "com.ixlerel.dev5820.app63127.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev5820.app63127.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev5820.app63127.extra.MERGE_AND_DELETE";

    /**
     * Outgoing local broadcasts. Download-related broadcasts carry EXTRA_FROM_URI and
     * EXTRA_TO_PATH, and save/load broadcasts carry EXTRA_FILENAME.
     */
    public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev5820.app63127.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.ixlerel.dev5820.app63127.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = "com.ixlerel.dev5820.app63127.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.ixlerel.dev5820.app63127.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev5820.app63127.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev5820.app63127.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.ixlerel.dev5820.app63127.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app63127.AudioCache.broadcast.ERROR";

    /**
     * EXTRA_FILE is reused: in a status change it holds the URL, and in an ERROR broadcast it
     * holds either a file or a message, depending on which broadcastError variant sent it.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.ixlerel.dev5820.app63127.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app63127.extra.STATUS";
    public static final String EXTRA_FILE = "com.ixlerel.dev5820.app63127.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev5820.app63127.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.ixlerel.dev5820.app63127.extra.ONLY_IF_CHANGED";

    /**
     * Static registry of maps by filename, shared across the process so the saver, loader and
     * updater can reach a map from just its name. It stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Returns null for a null or empty name, before anything was registered, or when the name is
     * unknown. Callers treat null as "not loaded yet".
     */
    public static AudioCacheMap getCache(String name) { return name != null && name.length() > 0 && caches != null ? caches.get(name) : null; }
    /**
     * An empty name is ignored. A null map removes the entry, so registerCache(name, null)
     * unregisters that name. ConcurrentHashMap is used because the registry is static and may be
     * read from other components' threads.
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        if (name == null || name.length() == 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches == null)
            return;
        if (cache != null)
            caches.put(name, cache);
        else
            caches.remove(name);
    }

    /**
     * Records that a file name cannot be merged again. mergeAndDelete reads the same "notfound_"
     * key from the same preferences file and skips the load when the key is set. apply() writes
     * asynchronously, so a read right after this call sees the value from memory.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0)
            return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE);
        if (sharedPreferences == null)
            return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * savingFilename and loadingFilename hold the single save and single load in flight ("" or
     * null when idle). savingTime is when that save started. lastSaveTime and lastChangeTime are
     * wall-clock milliseconds compared by hasChanged. queuedFilename is a load to start once the
     * running save ends.
     */
    private String savingFilename;
    private long lastSaveTime;
    private long savingTime;
    private String loadingFilename;
    private String queuedFilename = "";
    private String currentFilename = "";
    private long lastChangeTime;

    private void saveIfChanged() {
        if (!hasChanged())
            return; // not changed since last save, nothing to do!
        startSaving(currentFilename, currentCache);
    }

    /**
     * The map saved is always the current one, whatever name is passed, so a caller that switches
     * maps must queue the old name before currentCache is replaced, as setCurrent does.
     */
    private void queueSave(String oldFilename) {
        startSaving(oldFilename, currentCache);
    }

    private void startSaving(String oldFilename, AudioCacheMap cache) {
        if (oldFilename == null || oldFilename.length() <= 0)
            return;
        if (cache == null)
            return;
        // Only one save per filename is in flight. A second request for the same name is dropped
        // until the saver answers SAVED, CANCELLED or ERROR, which clears savingFilename.
        if (oldFilename.equals(savingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the filename, so the map is published in the static
        // registry under that name before the saver starts.
        registerCache(oldFilename, cache);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, oldFilename);
        savingFilename = oldFilename;
        // The start time is recorded, not the finish time. With a save started at 1000 ms, a
        // status change at 1500 ms and SAVED arriving at 2000 ms, lastSaveTime becomes 1000 while
        // lastChangeTime is 1500, so hasChanged stays true and the change made during the save is
        // saved again later.
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Only one load per filename. A repeat request for a name already in loadingFilename returns
     * without starting the loader again. The loader is started with startService, not as a
     * foreground service as the saver is.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        if (filename.equals(loadingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(intent);
        // Starting the queued file directly removes it from the queue, so the saver receiver does
        // not load it a second time.
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    /**
     * Starts a background load of an older saved map flagged MERGE_AND_DELETE. The loader receiver
     * then folds the current map into it and deletes the old file. Names marked not found by an
     * earlier attempt are skipped, and the current filename is never merged into itself. The
     * argument must not be null.
     */
    public final void mergeAndDelete(String oldFilename) {
        if (oldFilename.length() > 0) {
            boolean notFound = false;
            int oldFilenameLength = oldFilename.length();
            if (oldFilenameLength > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null)
                    notFound = sharedPreferences.getBoolean("notfound_" + oldFilename, false);
            }
            if (!notFound) {
                if (!oldFilename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(AudioCacheService.EXTRA_FILENAME, oldFilename);
                    // The flag travels to the loader and comes back on its LOADED, FILE_NOT_FOUND
                    // or ERROR broadcast. The loader receiver uses it to tell a merge from a
                    // normal load.
                    intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Each broadcast helper builds a fresh local intent with the default category that the
     * receivers' filters in this app expect.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The file extra is set to an empty string, so receivers always find the extra, but it does
     * not name a file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    // the downloader's error message travels in the file extra
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the one-argument variant, this keeps the message in EXTRA_ERROR_MESSAGE and the URL
     * in EXTRA_FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use. The receivers set it back to null once it empties, so
     * isPending must accept a null set.
     */
    private void addPending(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * A URL counts as pending from enqueueDownload or a DOWNLOADING broadcast until a receiver
     * removes it on completion, cancel or error. A null URL is never pending.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Makes the map registered under newFilename current and records newFilename as current. With
     * no registered map, a new empty one is registered and a load is started to fill it, and
     * mergeFromPrevious has no effect in that branch.
     */
    private void switchCurrent(String newFilename, boolean mergeFromPrevious) {
        AudioCacheMap cache = getCache(newFilename);
        if (cache == null) {
            // no current cache found for this id, so create an empty one
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusForwarder;
            registerCache(newFilename, currentCache);
            startLoading(newFilename);
        } else {
            // A map that came from the registry may have been created by another component, so
            // this service's listeners are attached before it becomes current. Without this, its
            // deletes and status changes would not be broadcast.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusForwarder;
            // Merging copies the outgoing map into the incoming one through mergeFrom, so entries
            // tracked in memory are kept. A map is never merged into itself.
            if (mergeFromPrevious && currentCache != null && cache != currentCache)
                cache.mergeFrom(currentCache);
            currentCache = cache;
        }
        currentFilename = newFilename;
    }

    /**
     * Makes filename the current map. A null filename throws, and an empty one is ignored. The
     * same name as the current one changes nothing.
     */
    public final void setCurrent(String filename) {
        if (filename.length() <= 0)
            return;
        if (currentCache == null)
            switchCurrent(filename, false);
        else {
            if (filename.equals(currentFilename))
                return; // there is no change
            // Example: the current name is "a" and setCurrent("b") is called. "a" is registered
            // and queued for saving, then "b" is switched in without a merge. If the current name
            // is still empty, as on a fresh service, there is nothing to save and the unnamed map
            // is merged into "b" instead.
            int currentFilenameLength = currentFilename != null ? currentFilename.length() : 0;
            if (currentFilenameLength > 0) {
                registerCache(currentFilename, currentCache);
                queueSave(currentFilename);
                switchCurrent(filename, false);
            } else
                switchCurrent(filename, true);
        }
    }

    /**
     * True when a status change came after the start of the last completed save. Both fields start
     * at 0, so a fresh service with no status changes reports no change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * URLs with a download in flight, used to avoid enqueuing twice and to decide which answers
     * release the foreground counter.
     */
    private Set<String> pendingUrls;

    /**
     * Plain download: no overwrite, no autoplay. The boolean is enqueueDownload's result.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * The builder is created once and reused, so every download and progress update edits the same
     * notification content. Each caller must set the content text it wants, as enqueueDownload
     * does with "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading));
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setTicker("");
            // Only the first post alerts, so progress updates do not sound or peek again. Ongoing
            // keeps the notification from being swiped away while downloads run.
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setShowWhen(false);
        }
        return notificationBuilder;
    }

    private AudioCacheMap getCurrentCache() {
        return currentCache;
    }

    /**
     * Given to every map this service creates or adopts. It turns each delete result reported by
     * the map into a DELETED broadcast or an ERROR broadcast that carries the URL and a localized
     * message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String url, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(url, path);
            else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(url, message);
            }
        }
    };

    /**
     * Declared after deleteListener so that field, initialized earlier in text order, is already
     * set when this map is built. The status listener is attached in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Every status change in the current map passes through here. It stamps lastChangeTime, which
     * is what makes hasChanged and saveIfChanged see unsaved work. It then broadcasts
     * STATUS_CHANGE with the state name and the URL, and finally calls the optional host callback.
     */
    private StatusListener statusForwarder = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, url);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            // forward to host
            if (AudioCacheService.this.statusCallback != null)
                AudioCacheService.this.statusCallback.onStatusChanged(url, status);
        }
    };
    /**
     * Optional second listener called after the broadcast. It stays null unless assigned
     * elsewhere, and then only the broadcast is sent.
     */
    private StatusListener statusCallback;

    /**
     * Only asks FileDownloader to cancel. The state is changed later, when the downloader's
     * CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        AudioCacheMap cache = getCurrentCache();
        if (cache == null)
            return;
        if (url == null || url.length() <= 0)
            return;
        CacheItem.CacheState oldStatus = cache.getState(url);
        // Only QUEUED or DOWNLOADING entries have a download to cancel. Any other state, including
        // an unknown URL, sends nothing.
        if (oldStatus == CacheItem.CacheState.QUEUED
                || oldStatus == CacheItem.CacheState.DOWNLOADING) {
            // Cancel download
            Intent intent = new Intent("com.ixlerel.dev5820.app63127.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns true when the download is already pending, when the file is already on disk (it then
     * re-marks the entry READY), or when a new download was started. Returns false for a null map,
     * an empty URL, or when CachePrefs disallows caching.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(url)) // already downloading / enqueued
            return true;
        AudioCacheMap cache = getCurrentCache();
        if (cache == null)
            return false;
        if (url != null && url.length() > 0) {
            // When overwrite is false, a cached entry is reused only if its file still exists. If
            // the map says cached but the file is gone, execution falls through and the same URL
            // is downloaded again to a newly created path.
            if (!overwrite && cache.isCached(url)) {
                String toPath = cache.getPath(url);
                File destFile = new File(toPath);
                if (destFile.exists()) {
                    cache.setState(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, toPath);
                    return true;
                }
                // stale cache, recreate it
            }
            // This check comes after the already-cached case, so files already on disk are still
            // reported when caching is disallowed. Nothing is changed in the map before this
            // check.
            if (!CachePrefs.isAllowed())
                return false;
            // The entry is marked QUEUED before the intent is sent, so cancelDownload can reach it
            // even before the downloader reports DOWNLOADING.
            cache.setState(url, CacheItem.CacheState.QUEUED);
            File cacheDir = new File(cache.getDirectory());
            cacheDir.mkdirs();
            // The directory is created first because the downloader writes to this path. The path
            // is stored in the map and then read back for the intent, so the intent carries
            // exactly what the map holds.
            String newPath = cache.createPath(url);
            cache.setPath(url, newPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TO_PATH, cache.getPath(url));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // The current filename tags the request. Replies carrying the same name are treated as
            // belonging to the current map, and replies carrying another name are forwarded to
            // AudioCacheUpdater.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoPlayIntent != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            intent.putExtra("com.ixlerel.dev5820.app63127.extra.OVERWRITE", false);
            String[] mimeArray = new String[] { "text/html" };
            ArrayList<String> excludedMimeTypes = new ArrayList<>(Arrays.asList(mimeArray));
            intent.putStringArrayListExtra("com.ixlerel.dev5820.app63127.extra.UNACCEPTABLE_MIME_TYPES", excludedMimeTypes);
            // The foreground count is taken only once the download is started, so the early
            // returns above add nothing to activeDownloads.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            startForegroundNotification(notification);
            startService(intent);
            addPending(url);
            return true;
        }

        return false;
    }

    /**
     * Returns true once a delete has been started or the entry has been reset, and also when the
     * stored path is empty. The real outcome arrives later as a DELETED or ERROR broadcast.
     * Returns false for a null map, an empty URL, disallowed caching, or a URL the map does not
     * hold as cached.
     */
    public final boolean deleteCached(final String url) {
        AudioCacheMap cache = getCurrentCache();
        if (cache == null)
            return false;
        if (url == null || url.length() <= 0)
            return false;
        if (!CachePrefs.isAllowed())
            return false;
        if (!cache.isCached(url))
            return false; // not found in cache
        final String path = cache.getPath(url);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            // The file is deleted on a FileDeleteTask, and the map is updated only in the
            // callback, after the task reports success. On success the entry is unpinned, set to
            // READY and broadcast as deleted. On failure it is left unchanged and an ERROR
            // broadcast names the path.
            if (file.exists())
                (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean deleted) {
                        if (deleted) {
                            currentCache.setPinned(url, false);
                            currentCache.setState(url, CacheItem.CacheState.READY);
                            broadcastDeleted(url, path);
                        } else {
                            String message = getString(R.string.unable_to_delete_file, path);
                            broadcastErrorMessage(url, message);
                        }
                    }
                })).execute(path);
            else {
                // The file is already gone, so the entry is reset at once without a task and
                // without any broadcast.
                currentCache.setPinned(url, false);
                currentCache.setState(url, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Each accessor below goes to the current map and returns a neutral value ("",
     * CacheItem.empty(), false) when there is none.
     */
    public final String getCacheDirectory() {
        AudioCacheMap cache = getCurrentCache();
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String url) {
        AudioCacheMap cache = getCurrentCache();
        if (cache == null)
            return CacheItem.empty();
        return cache.getItem(url);
    }

    /**
     * isTracked asks whether the map has any entry for the URL. isDownloaded, below, asks the map
     * whether the URL is cached.
     */
    public final boolean isTracked(String url) {
        AudioCacheMap cache = getCurrentCache();
        if (cache == null)
            return false;
        return cache.contains(url);
    }

    public final boolean isDownloaded(String url) {
        AudioCacheMap cache = getCurrentCache();
        if (cache == null)
            return false;
        return cache.isCached(url);
    }

    public final void setPinned(String url, boolean pinned) {
        AudioCacheMap cache = getCurrentCache();
        if (cache != null)
            cache.setPinned(url, pinned);
    }

    public final void setProgress(String url, int progress) {
        AudioCacheMap cache = getCurrentCache();
        if (cache != null)
            cache.setProgress(url, progress);
    }

    public final void setStatus(String url, CacheItem.CacheState status) {
        AudioCacheMap cache = getCurrentCache();
        if (cache != null)
            cache.setState(url, status);
    }

    public final void setProgressAndStatus(String url, int progress, CacheItem.CacheState status) {
        AudioCacheMap cache = getCurrentCache();
        if (cache != null)
            cache.setProgressAndState(url, progress, status);
    }

    public final String getFilePath(String fromUrl) {
        AudioCacheMap cache = getCurrentCache();
        return cache != null ? cache.getPath(fromUrl) : "";
    }

    public final String getFileName(String fromUrl) {
        AudioCacheMap cache = getCurrentCache();
        return cache != null ? cache.getFileName(fromUrl) : "";
    }

    /**
     * Ends a save started by startSaving. Answers for any file other than savingFilename are
     * ignored, so a stale answer cannot clear a newer save. Each outcome frees the save slot and
     * then starts the queued load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app63127.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Records the save's start time, not the time now, so changes made while the
                    // save ran still count as unsaved (see savingTime).
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app63127.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app63127.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles both normal loads started by startLoading and merge loads started by mergeAndDelete.
     * The MERGE_AND_DELETE extra chooses the path. Merge loads never touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String newFilename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (newFilename != null && newFilename.length() > 0) {
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                        boolean success = false;
                        // A merge requires a name other than the current one and a map registered
                        // under that name. Without a registered map nothing happens and no LOADED
                        // broadcast is sent.
                        if (newFilename != null && newFilename.length() > 0 && !newFilename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(newFilename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusForwarder;
                                    // The loaded map absorbs the current one and replaces it. It
                                    // is then registered under the current filename, so later
                                    // saves of the current name write the merged map.
                                    if (cache != currentCache && currentCache != null)
                                        cache.mergeFrom(currentCache);
                                    currentCache = cache;
                                    registerCache(currentFilename, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. That old file is deleted on a background task
                                // whose result is ignored, and the name is marked not found and
                                // removed from the registry, so mergeAndDelete will skip it from
                                // now on.
                                File oldFile = getFileStreamPath(newFilename);
                                final String oldFilePath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                            // nothing to do after the delete
                                        }
                                    })).execute(oldFilePath);
                                }
                                markNotFound(AudioCacheService.this, newFilename);
                                if (newFilename != null && newFilename.length() > 0 && caches != null)
                                    caches.remove(newFilename);
                                success = true;
                            }
                        }
                        if (success) {
                            // The merged map differs from the saved file, so lastChangeTime is
                            // bumped to make hasChanged true and let the next saveIfChanged write
                            // it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(newFilename);
                        }
                    } else if (newFilename.equals(currentFilename)) {
                        // The loaded map is taken from the registry and the in-memory current map
                        // is merged into it. loadingFilename is cleared only afterwards, so if no
                        // map is registered under this name, the startLoading inside switchCurrent
                        // still sees the name loading and does not start the loader again.
                        switchCurrent(newFilename, true);
                        if (newFilename.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(newFilename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // For a merge, a missing file is recorded so the same name is not tried again. For
                // a normal load, an error is broadcast only when the name matches the load in
                // flight.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Errors from merge loads are dropped silently. Only a matching normal load
                // reports an error and frees the load slot.
                if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Applies downloader progress and results to the current map and the foreground counter.
     * Replies tagged with another filename are still applied when the current map holds the URL.
     * Completed downloads for another filename are also passed to AudioCacheUpdater so that file's
     * map is updated too.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // True only when the reply is tagged with the filename that is current now. After a
            // setCurrent, answers to earlier requests are false here even if they come from this
            // same service.
            boolean fromCurrent = filename != null && filename.equals(AudioCacheService.this.currentFilename);

            if ("com.ixlerel.dev5820.app63127.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                    if (fromCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // The URL is added to the pending set again, so a download reported as
                        // running is pending even if it was not started through enqueueDownload.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
            }
            if ("com.ixlerel.dev5820.app63127.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                    if (fromCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // A finished download is pinned and marked DOWNLOADED. If autoplay was
                        // requested, its PendingIntent is sent. A cancelled PendingIntent is
                        // ignored.
                        currentCache.setPinned(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A reply from the current file always releases one count. A reply from
                        // another file releases only if this service still has the URL pending,
                        // which keeps the counter from dropping for downloads it never counted.
                        // The pending entry is removed whether or not a count is released.
                        boolean release = fromCurrent;
                        if (!fromCurrent) {
                            if (isPending(fromUri))
                                release = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The last release saves a changed map and removes the foreground
                        // notification (stopForeground(true)). Clamping to 0 keeps extra answers
                        // from driving the counter negative.
                        if (release) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                // Runs independently of the block above, so a reply for another file can update
                // the current map and also be forwarded. If that block already removed the URL
                // from pending, the updater's SAVED answer only broadcasts and does not release a
                // second count.
                if (!fromCurrent) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null && !filename.isEmpty()) {
                        if (fromUri != null && !fromUri.isEmpty()) {
                            if (toPath != null && !toPath.isEmpty()) {
                                Intent updaterIntent = new Intent("com.ixlerel.dev5820.app63127.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, getApplicationContext(), AudioCacheUpdater.class);
                                // All downloader extras, including autoplay, are copied first. KEY
                                // and PATH then give the updater the URL and file location under
                                // its own names.
                                if (intent != null)
                                    updaterIntent.putExtras(intent.getExtras());
                                updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
                                updaterIntent.putExtra("com.ixlerel.dev5820.app63127.extra.KEY", fromUri);
                                updaterIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            }
            if ("com.ixlerel.dev5820.app63127.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                    if (fromCurrent || currentCache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev5820.app63127.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev5820.app63127.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileName = "";
                        if (toPath != null) {
                            // Takes the text after the last '/' or, if there is none, the last
                            // '\\'. For example, "/files/cache/a1.mp3" gives "a1.mp3", and a path
                            // with no separator is used whole.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0)
                                index = toPath.lastIndexOf('\\');
                            if (index >= 0)
                                fileName = toPath.substring(index + 1);
                            else
                                fileName = toPath;
                        }
                        // Both byte counts are cast to int, so they are exact only below 2^31
                        // bytes. When a count is missing, it defaults to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Posting with the same id as startForeground replaces the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
            }
            if ("com.ixlerel.dev5820.app63127.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                    if (fromCurrent || currentCache.contains(fromUri)) {
                        // The CANCELLED state is always set for a matching URL. The pending entry
                        // and the counter are touched only when this service counted the download
                        // (see the release rule under DOWNLOADED).
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean release = fromCurrent;
                        if (!fromCurrent) {
                            if (isPending(fromUri))
                                release = true;
                        }
                        if (release) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

            }
            if ("com.ixlerel.dev5820.app63127.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                    if (fromCurrent || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                        // A non-empty downloader message goes out through the one-argument
                        // variant, which puts it in EXTRA_FILE. Otherwise a plain error with an
                        // empty file extra is sent.
                        String error_message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error_message != null && error_message.length() > 0)
                            broadcastErrorMessage(error_message);
                        else
                            broadcastError();
                        boolean release = fromCurrent;
                        if (!fromCurrent) {
                            if (isPending(fromUri))
                                release = true;
                        }
                        if (release) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater's answers for downloads that finished under another filename. Only
     * a URL that is still pending here releases a foreground count, and each release follows the
     * same clamp, save and stop steps as FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app63127.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                String toPath = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.PATH");
                // The updater intent was built from the downloader's extras, so the autoplay flag
                // and PendingIntent arrive here unchanged and are sent once the updater has saved.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A pending URL was not yet released by FileDownloaderReceiver, so the count is
                // released here. Either way, DOWNLOADED is broadcast once the updater has saved.
                if (isPending(fromUri)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(fromUri);
                        if (AudioCacheService.this.pendingUrls.isEmpty())
                            AudioCacheService.this.pendingUrls = null;
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
            } else if ("com.ixlerel.dev5820.app63127.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isPending(fromUri)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(fromUri);
                        if (AudioCacheService.this.pendingUrls.isEmpty())
                            AudioCacheService.this.pendingUrls = null;
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev5820.app63127.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isPending(fromUri)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(fromUri);
                        if (AudioCacheService.this.pendingUrls.isEmpty())
                            AudioCacheService.this.pendingUrls = null;
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Size passed to the constructor of every map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

}
