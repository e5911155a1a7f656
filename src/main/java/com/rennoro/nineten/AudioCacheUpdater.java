/*
 * Marks one key as downloaded and merged in a cache map, then writes that map to its file. It uses
 * the registered map when there is one, otherwise a map read from the file, or a new empty map if
 * there is no file. It runs on the inherited IntentService thread and answers through the
 * inherited broadcast.
 */
package com.rennoro.nineten;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Writes a finished download, KEY downloaded to PATH, as cached into the cache file that
 * AUDIO_CACHE_FILENAME names, and answers SAVED or ERROR with the extras it was started with.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.rennoro.nineten.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.rennoro.nineten.extra.KEY");
        File file = getFileStreamPath(filename);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            if (cacheMap == null) {
                // A map built here is not registered with AudioCacheService and is used for this
                // write alone.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    cacheMap.read(file);
                }
            }
            cacheMap.setItemPath(key, intent.getStringExtra("com.rennoro.nineten.extra.PATH"));
            cacheMap.setItemMerged(key, true);
            cacheMap.setItemState(key, CacheItem.CacheStatus.DOWNLOADED);
            cacheMap.write(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        broadcast(result, intent);
    }
}
