/*
 * Runs on an IntentService worker thread, one start intent at a time. It turns a cache map file
 * into an AudioCacheMap, hands that map to AudioCacheService.registerCacheMap, and answers with a
 * local broadcast whose action ends in the result. A missing or unreadable file leaves nothing
 * registered.
 */
package com.rennoro.nineten;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files folder and registers its map under that
 * name. Answers LOADED, FILE_NOT_FOUND or ERROR with the extras it was started with, so
 * MERGE_AND_DELETE goes back too.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.rennoro.nineten.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // The map is read with no DeleteListener, so any file it evicts while reading is
            // deleted without anyone being told.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                cacheMap.read(file);
                AudioCacheService.registerCacheMap(filename, cacheMap);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.rennoro.nineten.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
