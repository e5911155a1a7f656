/*
 * Holds the callback that AudioCacheMap invokes on each item status change.
 */
package com.rennoro.nineten;

public interface CacheStatusListener {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
