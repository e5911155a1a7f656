/*
 * Keeps an in-memory map of audio cache entries keyed by source URI, downloads missing entries
 * through FileDownloader, and writes or reads the map through the AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Work goes out as service intents, and results
 * come back as local broadcasts. Four inner receivers, registered in onCreate, catch those
 * broadcasts, update entry states and re-announce outcomes under this service's own AudioCache
 * broadcast actions. A static registry maps cache filenames to maps, so a map can be handed to
 * another component by name. A counter of active downloads keeps the service in the foreground;
 * when it falls to zero, the map is saved if a change is newer than the last save, and the
 * notification is removed.
 */
package com.rennoro.nineten;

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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Capacity argument given to each AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * the AudioCache broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file the current map belongs to. switchCacheMap sets it, enqueueDownload
     * stamps it into each download, and SAVE_CACHE and LOAD_CACHE commands fall back to it when
     * they carry no name.
     */
    String currentFilename = "";
    /**
     * A load waiting behind a save. Each saver reply starts it with loadCache, and loadCache
     * clears it when it starts the same name itself.
     */
    private String pendingFilename = "";
    /**
     * Name of the save in flight, or "" when there is none. startSaver drops a second save of the
     * same name, and saver replies are ignored unless their FILENAME equals it.
     */
    private String savingFilename;
    /**
     * Same role for loads: loadCache skips a name already loading, and loader CANCELLED,
     * FILE_NOT_FOUND and ERROR replies act only when they name it.
     */
    private String loadingFilename;
    /**
     * Static, so it outlives any one service instance. registerCacheMap creates it lazily; until
     * the first registration it stays null, which getCacheMap treats as having no entries.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Turns a map's own deletion results into either a DELETED broadcast or an ERROR broadcast
     * with a localized message. It is attached to each map this service creates or adopts.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String filepath, boolean result) {
            if (result) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };
    /**
     * Built at construction, before onCreate, so it has the delete listener but no status callback
     * until onCreate attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
    /**
     * Start time of the last completed save, as echoed back by the saver; 0 until the first save
     * reply.
     */
    private long lastSaveTime;
    /**
     * Time of the last status change, map load or merge. isDirty compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Number of downloads holding the foreground state. startForegroundNotification raises it, it
     * is lowered as downloads end, and it is clamped at 0 so surplus replies cannot drive it
     * negative.
     */
    private int activeDownloads;
    /**
     * Keys of downloads this instance is waiting on. It is null rather than empty when nothing is
     * pending, which isPending handles; ArraySet ignores a duplicate add.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Optional extra callback; statusListener forwards each status change to it when it is
     * non-null.
     */
    private CacheStatusListener.StatusCallback listener;
    /**
     * Installed as the statusCallback of each map this service uses. On each call it stamps the
     * change time and sends a STATUS_CHANGE broadcast carrying the status name and the key.
     */
    private CacheStatusListener.StatusCallback statusListener = new CacheStatusListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Stamping here makes isDirty true, so the next saveCacheIfChanged writes the map.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.rennoro.nineten.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.rennoro.nineten.extra.STATUS", status.name());
            intent.putExtra("com.rennoro.nineten.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Each call re-posts the same notification id, so one notification stands for all active
     * downloads while the counter records how many there are.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Example: two running downloads give a count of 2. The first to end leaves 1 and the
     * notification stays; the second brings it to 0, which saves the map if it is dirty and
     * removes the notification.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();

            stopForeground(true /* removeNotification */);
        }
    }
    /**
     * Ends a download that this instance still tracks as pending.
     */
    private void endPendingDownload(String key) {
        // A key that is not pending, null included, makes this a no-op, so the counter is
        // untouched for unknown downloads. The set drops back to null once emptied, keeping the
        // null-means-none rule.
        if (isPending(key)) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
            stopForegroundNotification();
        }
    }
    /**
     * Publishes or withdraws a map under a cache filename; a null or empty name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (audioCacheMaps == null) {
            audioCacheMaps = new ConcurrentHashMap<>();
        }
        if (audioCacheMaps == null) {
            return;
        }
        // ConcurrentHashMap rejects null values, so a null map is handled as removal of the entry
        // rather than a put.
        if (cacheMap != null) {
            audioCacheMaps.put(filename, cacheMap);
        } else {
            audioCacheMaps.remove(filename);
        }
    }
    /**
     * Records, in this class's private preferences under the key "notfound_" plus the filename,
     * that the named cache file is gone. apply writes asynchronously without blocking the caller,
     * and a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(filename), true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Starts AudioCacheSaver for the given map. The intent carries only the filename, so the map
     * is registered under that name first, and getCacheMap(filename) then returns it.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // A save already running for the same name makes this a no-op. A different name replaces
        // savingFilename, after which replies for the earlier name no longer match.
        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        intent.putExtra("com.rennoro.nineten.extra.FILENAME", filename);
        // The saver echoes this back as the save time.
        intent.putExtra("com.rennoro.nineten.extra.TIMESTAMP", System.currentTimeMillis());
        savingFilename = filename;
        // ContextCompat starts it with startForegroundService on Android O and later, and with
        // startService before that.
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename == null || filename.length() <= 0 || audioCacheMaps == null) ? null : audioCacheMaps.get(filename);
    }
    /**
     * Saves under currentFilename only when a change is newer than the last finished save.
     */
    private void saveCacheIfChanged() {
        if (isDirty()) {
            saveCache(currentFilename);
        }
    }
    /**
     * Example: a save started at time 1000 finishes and sets lastSaveTime to 1000. A status change
     * at 1200 then sets lastChangeTime to 1200, and 1200 > 1000 keeps the map dirty until a save
     * reply carries a start time of 1200 or more.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Sent instead of DOWNLOADED when enqueueDownload finds the entry cached with its file
     * present, so no download is started.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.rennoro.nineten.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennoro.nineten.extra.FROM_URI", key);
        intent.putExtra("com.rennoro.nineten.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Built once per instance and reused; callers set content text and progress on this shared
     * builder before building. Its "audio_cache" channel id matches the channel onCreate creates
     * on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Creates the set on first use; adding a key that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    /**
     * Saves whichever map is current under the given name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }
    /**
     * This and the other item setters forward to the current map and do nothing while it is null,
     * as it is after onDestroy.
     */
    public final void setItemSize(String key, int fileSize) {
        if (cacheMap != null) {
            cacheMap.setItemSize(key, fileSize);
        }
    }
    public final void setItemSizeAndState(String key, int fileSize, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemSizeAndState(key, fileSize, status);
        }
    }
    public final void setItemState(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemState(key, status);
        }
    }
    /**
     * Announces a finished download to listeners, with FROM_URI as the entry key and TO_PATH as
     * its file.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.rennoro.nineten.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennoro.nineten.extra.FROM_URI", key);
        intent.putExtra("com.rennoro.nineten.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    public final void setItemMerged(String key, boolean isMerged) {
        if (cacheMap != null) {
            cacheMap.setItemMerged(key, isMerged);
        }
    }
    /**
     * Makes the map registered under filename current. If none is registered, a fresh empty map is
     * created, registered and loaded. The loader's LOADED reply for that name then calls back here
     * with markPending true, and the map registered under the name at that point is adopted.
     */
    final void switchCacheMap(String filename, boolean markPending) {
        AudioCacheMap registeredMap = getCacheMap(filename);
        if (registeredMap == null) {
            // The new map gets both listeners because it becomes current at once, while its
            // content is still being loaded.
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
            cacheMap.statusCallback = statusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            // new cache map is ready to use
            registeredMap.deleteListener = mapDeleteListener;
            // Listeners are set on the adopted map here, since registerCacheMap alone does not
            // attach them.
            registeredMap.statusCallback = statusListener;
            // When the registered map is a different object, mergeFrom is called on it with the
            // outgoing map before the switch. With markPending false, the outgoing map is replaced
            // without that call.
            if (markPending && cacheMap != null && registeredMap != cacheMap) {
                registeredMap.mergeFrom(cacheMap);
            }
            cacheMap = registeredMap;
        }
        // Set after the map switch in both branches, so downloads enqueued from now on are stamped
        // with the new name.
        currentFilename = filename;
    }
    /**
     * Returns true when the entry is already pending, already cached with its file present, or a
     * download was started. Returns false for a null or empty key, a null map, or no network.
     */
    public final boolean enqueueDownload(String key, boolean forceDownload, boolean autoplay, PendingIntent playIntent) {

        // A repeat request for a pending key neither raises the counter nor starts a second
        // download.
        if (isPending(key)) {
            return true;
        }

        Notification notification = getNotificationBuilder().setContentText("").build();
        // Foreground state is raised before the cache and network checks. The counter rises for
        // every enqueue that is not already pending, and the ones that return without starting a
        // download lower it again.
        startForegroundNotification(notification);

        if (cacheMap != null && key != null && key.length() > 0) {
            // A forced download skips this check, and a cached entry whose file has gone missing
            // falls through and is downloaded again.
            if (!forceDownload && cacheMap.isItemCached(key)) {
                String toPath = cacheMap.getItemPath(key);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setItemState(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, toPath);
                    stopForegroundNotification();
                    return true;
                }
            }

            // On this path the counter stays raised. It is lowered later by the downloader's
            // DOWNLOADED, CANCELLED or ERROR reply, or by the updater's reply for a download
            // belonging to another cache file.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setItemState(key, CacheItem.CacheStatus.QUEUED);

                // The cache directory is created if needed before the item path is chosen.
                final File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();

                // The new path is stored in the map, and the download intent reads it back from
                // the map.
                String toPath = cacheMap.createItemPath(key);
                cacheMap.setItemPath(key, toPath);

                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.rennoro.nineten.extra.FROM_URI", key);
                downloadIntent.putExtra("com.rennoro.nineten.extra.TO_PATH", cacheMap.getItemPath(key));
                downloadIntent.putExtra("com.rennoro.nineten.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.rennoro.nineten.extra.AUTOPLAY", autoplay);
                // Stamping the cache filename current at enqueue time lets the receivers tell
                // whether the map has been switched since.
                downloadIntent.putExtra("com.rennoro.nineten.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.rennoro.nineten.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    downloadIntent.putExtra("com.rennoro.nineten.extra.AUTOPLAY_INTENT", playIntent);
                }
                downloadIntent.putExtra("com.rennoro.nineten.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.rennoro.nineten.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);

                // The key is marked pending after the downloader starts; isPending then blocks
                // duplicate enqueues until a reply ends it.
                addPendingDownload(key);

                return true;
            }
        }
        // Reached for a null or empty key, a null map, or no network; the counter raised above is
        // lowered again.
        stopForegroundNotification();
        return false;
    }
    /**
     * Empty when no map is current.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }
    /**
     * Starts AudioCacheLoader for the named file. A name that is already loading is skipped, and
     * loadingFilename keeps that name until a matching loader reply clears it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.rennoro.nineten.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            // A queued load of the same name is satisfied by this one, so the queued name is
            // cleared.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.rennoro.nineten.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennoro.nineten.extra.FROM_URI", key);
        intent.putExtra("com.rennoro.nineten.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error with an empty FILE extra, used when no key or message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.rennoro.nineten.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennoro.nineten.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Error tied to one key, carrying a readable message under ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.rennoro.nineten.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennoro.nineten.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.rennoro.nineten.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * False for a null key, or when nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    /**
     * Plain download: no forced re-download and no autoplay.
     */
    public final boolean startDownload(String key) {
        return enqueueDownload(key, false /* forceDownload */, false /* autoplay */, null /* playIntent */);
    }
    /**
     * Returns true as soon as the entry is found cached, before any file is removed; the outcome
     * of the deletion arrives later as a DELETED or ERROR broadcast. Nothing happens unless a map
     * is current, the key is non-empty and NetworkChecker reports the network available.
     */
    public final boolean deleteCacheItem(final String key) {
        boolean result = false;

        if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isAvailable()) {
            if (cacheMap.isItemCached(key)) {
                // An entry with a null or empty path still returns true while changing nothing.
                result = true;
                final String filepath = cacheMap.getItemPath(key);
                if (filepath != null && filepath.length() > 0) {
                    File file = new File(filepath);
                    if (file.exists()) {
                        // FileDeleter runs through execute and reports to this callback. On
                        // success the entry is unmerged and reset to READY before DELETED is
                        // broadcast.
                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onResult(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setItemMerged(key, false);
                                    cacheMap.setItemState(key, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(key, filepath);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
                                }
                            }
                        });
                        fileDeleter.execute(filepath);
                    } else {
                        // A missing file counts as already deleted: the entry is reset at once and
                        // no broadcast is sent.
                        cacheMap.setItemMerged(key, false);
                        cacheMap.setItemState(key, CacheItem.CacheStatus.READY);
                    }
                }
            }
        }

        return result;
    }
    /**
     * CacheItem.empty() stands in when no map is current; an unknown key is left to the map.
     */
    public final CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }
    public final boolean hasItem(String key) {
        return cacheMap != null && cacheMap.hasItem(key);
    }
    public final boolean isItemCached(String key) {
        return cacheMap != null && cacheMap.isItemCached(key);
    }
    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getItemPath(key) : "";
    }
    public final String getItemFileName(String key) {
        return cacheMap != null ? cacheMap.getItemFileName(key) : "";
    }
    /**
     * Announces that the named cache file has been loaded, or merged into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.rennoro.nineten.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennoro.nineten.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Announces that a load or save for the named file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.rennoro.nineten.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennoro.nineten.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder constructed with this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O. This one has low importance, is hidden on
        // the lock screen, and uses no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null map or the shared EMPTY map, so the service starts with a map of its
        // own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
        }
        // From here on, status changes on the starting map are stamped and broadcast.
        cacheMap.statusCallback = statusListener;

        // Each receiver is registered at most once per instance and receives only category DEFAULT
        // intents for its listed actions; onDestroy unregisters them.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennoro.nineten.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.rennoro.nineten.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.rennoro.nineten.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.rennoro.nineten.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.rennoro.nineten.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennoro.nineten.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.rennoro.nineten.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.rennoro.nineten.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared on registration so no leftover name blocks the first save.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennoro.nineten.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.rennoro.nineten.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.rennoro.nineten.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.rennoro.nineten.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared on registration so no leftover name blocks the first load.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennoro.nineten.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.rennoro.nineten.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.rennoro.nineten.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper reply reaches the service while it tears down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs a final save if anything changed. When that save starts, the map is registered
        // under currentFilename and stays reachable through the static registry after the field
        // below is cleared.
        saveCacheIfChanged();

        // The map may still be held in the static registry, so its callbacks into this service are
        // detached.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action selects the command; START and SET_ITEM do nothing beyond starting the
        // service.
        String action = intent.getAction();

        if (action.equals("com.rennoro.nineten.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.rennoro.nineten.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.rennoro.nineten.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save is skipped when nothing changed since the last
            // finished save; when the extra is absent, the save runs regardless.
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.rennoro.nineten.extra.ONLY_IF_CHANGED", false);
            if (!saveOnlyIfChanged || isDirty()) {
                saveCache(filename);
            }

        } else if (action.equals("com.rennoro.nineten.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.rennoro.nineten.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);

        } else if (action.equals("com.rennoro.nineten.AudioCache.action.SET_ITEM")) {
            // nothing to do

        } else if (action.equals("com.rennoro.nineten.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.rennoro.nineten.extra.FROM_URI");
            // OVERWRITE forces a download even when the entry is cached.
            boolean forceDownload = intent.getBooleanExtra("com.rennoro.nineten.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.rennoro.nineten.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.rennoro.nineten.extra.AUTOPLAY_INTENT");
            enqueueDownload(key, forceDownload, autoplay, playIntent);

        } else if (action.equals("com.rennoro.nineten.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.rennoro.nineten.extra.FROM_URI");
            deleteCacheItem(key);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to restart it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Downloader results are applied to the current map only when they were started for the
     * current cache file, or when the key already exists in the current map. For other keys, a
     * cancelled or failed download only ends here if it is still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.rennoro.nineten.extra.AUDIO_CACHE_FILENAME");
            // False when the download was stamped with another name, for example after
            // switchCacheMap moved to a different file while the download ran.
            final boolean isCurrentFile = (filename != null && filename.equals(currentFilename));

            if ("com.rennoro.nineten.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.rennoro.nineten.extra.FROM_URI");
                // A download for another file is still shown as DOWNLOADING when its key also
                // exists in the current map.
                if (key == null || key.length() <= 0 || (!isCurrentFile && !cacheMap.hasItem(key))) {
                    // do nothing
                } else {
                    String path = intent.getStringExtra("com.rennoro.nineten.extra.TO_PATH");
                    cacheMap.setItemState(key, CacheItem.CacheStatus.DOWNLOADING);

                    // Marks the key pending even if this instance did not enqueue it. The set
                    // ignores a key already present, and the counter is not changed here.
                    addPendingDownload(key);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.rennoro.nineten.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.rennoro.nineten.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.rennoro.nineten.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);

                }
            }

            if ("com.rennoro.nineten.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.rennoro.nineten.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    // do nothing
                } else if (!isCurrentFile && !cacheMap.hasItem(key)) {
                    // do nothing
                } else {
                    String path = intent.getStringExtra("com.rennoro.nineten.extra.TO_PATH");
                    // The entry is marked merged and DOWNLOADED in the current map even when the
                    // download belongs to another file, as long as the key exists here.
                    cacheMap.setItemMerged(key, true);
                    cacheMap.setItemState(key, CacheItem.CacheStatus.DOWNLOADED);

                    // For another cache file, the updater's reply plays and broadcasts instead.
                    boolean autoplay = intent.getBooleanExtra("com.rennoro.nineten.extra.AUTOPLAY", false);
                    if (autoplay && isCurrentFile) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.rennoro.nineten.extra.AUTOPLAY_INTENT");

                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Computed before the key is removed below, so a pending key still counts.
                    // Example: for another file's download whose key is both in the current map
                    // and pending, the counter is lowered here, and the updater's later SAVED
                    // reply finds the key no longer pending and only broadcasts.
                    boolean fromDownload = (isCurrentFile || isPending(key));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (isCurrentFile) {
                        broadcastDownloaded(key, path);
                    }

                    if (fromDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();

                            stopForeground(true /* removeNotification */);
                        }
                    }
                }
                // Runs whether or not the block above did. For another file whose key is not in
                // the current map, the key stays pending until the updater's reply ends it.
                if (!isCurrentFile) {
                    String toPath = intent.getStringExtra("com.rennoro.nineten.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty()
                            && key != null && !key.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                        final Intent updaterIntent = new Intent("com.rennoro.nineten.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies all downloader extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, before adding the updater's own FILENAME, KEY and
                            // PATH.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.rennoro.nineten.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.rennoro.nineten.extra.KEY", key);
                        updaterIntent.putExtra("com.rennoro.nineten.extra.PATH", toPath);
                        // Started through ContextCompat, so on Android O and later it runs as a
                        // foreground service.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    } else {
                        // With no other cache file to write into, the download ends here.
                        endPendingDownload(key);
                    }
                }
            } else if ("com.rennoro.nineten.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.rennoro.nineten.extra.FROM_URI");
                if (key == null || key.length() <= 0 || (!isCurrentFile && !cacheMap.hasItem(key))) {
                    // do nothing
                } else {
                    // Missing byte counts read as 0.
                    long current = intent.getLongExtra("com.rennoro.nineten.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.rennoro.nineten.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.rennoro.nineten.extra.TO_PATH");
                    String descriptionText = "";
                    if (toPath != null) {
                        // Example: a TO_PATH of /cache/audio/a.mp3 shows a.mp3, and a path without
                        // either separator is shown whole.
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            descriptionText = toPath.substring(index + 1);
                        } else {
                            descriptionText = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder().setContentText(descriptionText)
                            .setProgress((int) total, (int) current, false).build();
                    // Posting under the foreground notification id updates that one notification
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.rennoro.nineten.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.rennoro.nineten.extra.FROM_URI");
                // For an empty key, or an unknown key from another file, the download is ended
                // only if still pending; for a null key that does nothing.
                if (key == null || key.length() <= 0 || (!isCurrentFile && !cacheMap.hasItem(key))) {
                    endPendingDownload(key);
                } else {
                    cacheMap.setItemState(key, CacheItem.CacheStatus.CANCELLED);

                    // As with DOWNLOADED, a current-file download lowers the counter even when the
                    // key is no longer pending.
                    boolean fromDownload = (isCurrentFile || isPending(key));
                    if (fromDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();

                            stopForeground(true /* removeNotification */);
                        }
                    }

                }
            } else if ("com.rennoro.nineten.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.rennoro.nineten.extra.FROM_URI");
                if (key == null || key.length() <= 0 || (!isCurrentFile && !cacheMap.hasItem(key))) {
                    endPendingDownload(key);
                } else {
                    cacheMap.setItemState(key, CacheItem.CacheStatus.ERROR);

                    // A non-empty downloader message is forwarded in this service's ERROR
                    // broadcast; otherwise the generic error is sent.
                    String message = intent.getStringExtra("com.rennoro.nineten.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.rennoro.nineten.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.rennoro.nineten.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Same bookkeeping as CANCELLED: pending key removed, counter lowered, and a
                    // save plus loss of foreground at zero.
                    boolean fromDownload = (isCurrentFile || isPending(key));
                    if (fromDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();

                            stopForeground(true /* removeNotification */);
                        }
                    }

                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rennoro.nineten.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports by KEY rather than FROM_URI.
                String key = intent.getStringExtra("com.rennoro.nineten.extra.KEY");
                if (key == null || key.length() <= 0) {
                    // do nothing
                } else {
                    String path = intent.getStringExtra("com.rennoro.nineten.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.rennoro.nineten.extra.AUTOPLAY", false);
                    // Plays whether or not the key is still pending here.
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.rennoro.nineten.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // A key still pending here was left by the downloader's DOWNLOADED reply,
                    // which keeps it when the key is absent from the current map; ending it here
                    // lowers the counter.
                    boolean fromDownload = isPending(key);
                    if (fromDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();

                            stopForeground(true /* removeNotification */);
                        }
                    } else {
                        // Broadcast either way, so listeners hear of the download once the other
                        // cache file has been updated.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.rennoro.nineten.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.rennoro.nineten.extra.KEY");
                if (key == null || key.length() <= 0) {
                    // do nothing
                } else {
                    // CANCELLED and ERROR from the updater only end a pending download. No
                    // broadcast is sent and entry states are unchanged.
                    boolean fromDownload = isPending(key);
                    if (fromDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();

                            stopForeground(true /* removeNotification */);
                        }
                    }

                }
            } else if ("com.rennoro.nineten.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.rennoro.nineten.extra.KEY");
                if (key == null || key.length() <= 0) {
                    // do nothing
                } else {
                    // Same handling as CANCELLED above.
                    boolean fromDownload = isPending(key);
                    if (fromDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();

                            stopForeground(true /* removeNotification */);
                        }
                    }

                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rennoro.nineten.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.rennoro.nineten.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    // do nothing
                } else {

                    // MERGE_AND_DELETE marks a load whose items are folded into the current map,
                    // after which the loaded file is removed.
                    boolean needsMerge = intent.getBooleanExtra("com.rennoro.nineten.extra.MERGE_AND_DELETE", false);
                    if (needsMerge) {
                        // add loaded items to the current map and delete the loaded file
                        boolean broadcastLoaded = false;

                        // Skipped when the loaded name is the current one or nothing is registered
                        // under it, and then no LOADED broadcast follows.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap mergeMap = getCacheMap(filename);
                            if (mergeMap != null) {
                                mergeMap.deleteListener = mapDeleteListener;
                                mergeMap.statusCallback = statusListener;
                                // The loaded map receives the current map through mergeFrom and
                                // becomes current, registered under currentFilename in place of
                                // the old map.
                                if (mergeMap != cacheMap && cacheMap != null) {
                                    mergeMap.mergeFrom(cacheMap);
                                }
                                cacheMap = mergeMap;
                                registerCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs through FileDeleter, and its
                                // result is ignored.
                                File oldFile = getFileStreamPath(filename);
                                final String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean deleted) {
                                            // the result is not used
                                        }
                                    });
                                    fileDeleter.execute(oldPath);
                                }
                                // The merged file is recorded as not found and withdrawn from the
                                // registry, so getCacheMap no longer returns a map for that name.
                                markNotFound(AudioCacheService.this, filename);
                                if (audioCacheMaps != null) {
                                    audioCacheMaps.remove(filename);
                                }

                                // inform change
                                broadcastLoaded = true;
                            }
                        }

                        if (broadcastLoaded) {
                            // Stamping the change makes the merged map dirty, so the next
                            // conditional save writes it under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFilename)) {
                        // new cache map is ready to use
                        switchCacheMap(filename, true /* markPending */);

                        // A load queued for this name is satisfied by the one that just finished.
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Marks the map dirty right after loading, so the next conditional save
                        // writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Cleared last, after which loadCache accepts the same name again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.rennoro.nineten.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.rennoro.nineten.extra.FILENAME");
                // A reply for a name other than the one loading is ignored.
                if (filename == null || !filename.equals(loadingFilename)) {
                    // do nothing
                } else {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.rennoro.nineten.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.rennoro.nineten.extra.FILENAME");

                boolean needsMerge = intent.getBooleanExtra("com.rennoro.nineten.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only recorded in preferences; no error is
                // broadcast and loadingFilename is left as it is.
                if (needsMerge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename == null || !filename.equals(loadingFilename)) {
                    // do nothing
                } else {
                    broadcastError();
                    loadingFilename = "";
                }

            } else if ("com.rennoro.nineten.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                boolean needsMerge = intent.getBooleanExtra("com.rennoro.nineten.extra.MERGE_AND_DELETE", false);
                String filename = intent.getStringExtra("com.rennoro.nineten.extra.FILENAME");

                // Errors from merge loads are ignored, and loadingFilename is left as it is.
                if (needsMerge) {
                    // do nothing
                } else if (filename == null || !filename.equals(loadingFilename)) {
                    // do nothing
                } else {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rennoro.nineten.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.rennoro.nineten.extra.FILENAME");
                // A reply for a name other than the one being saved is ignored, and savingFilename
                // stays as it is.
                if (filename != null && filename.equals(savingFilename)) {
                    // The time the save started. A change stamped while the save was running
                    // compares newer than this and is saved next time.
                    lastSaveTime = intent.getLongExtra("com.rennoro.nineten.extra.TIMESTAMP", 0);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.rennoro.nineten.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.rennoro.nineten.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // Cleared so startSaver no longer drops a later save of the same name.
                    savingFilename = "";

                    // A load queued while the save ran starts now that the save has finished.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // start a new cache map loading
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }

                }
            } else if ("com.rennoro.nineten.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.rennoro.nineten.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // A cancelled save leaves lastSaveTime unchanged, so any change it was meant
                    // to write still counts as unsaved.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // start a new cache map loading
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.rennoro.nineten.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.rennoro.nineten.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // A failed save likewise leaves lastSaveTime unchanged, so the map stays dirty
                    // if it was.
                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // start a new cache map loading
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

}
