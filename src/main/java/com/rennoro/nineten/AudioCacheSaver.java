/*
 * Writes a registered AudioCacheMap back to its file on an IntentService worker thread and reports
 * the outcome by local broadcast. AudioCacheUpdater reuses its foreground start and its broadcast
 * helper.
 */
package com.rennoro.nineten;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, and
 * answers SAVED or ERROR with the extras it was started with.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it has to become a foreground service.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.rennoro.nineten.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // With no map registered under that name, nothing is written and the answer is ERROR.
        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        broadcast(result, intent);
    }

    final void broadcast(String result, Intent intent) {
        // The action is built from the runtime class name, so AudioCacheUpdater's answers arrive
        // as "com.rennoro.nineten.AudioCacheUpdater.broadcast.SAVED" or "...ERROR".
        Intent reply = new Intent("com.rennoro.nineten." + getClass().getSimpleName() + ".broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the starting intent are copied, so receivers can match the answer to their
        // request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
