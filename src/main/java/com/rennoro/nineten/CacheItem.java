/*
 * A plain mutable record that AudioCacheMap stores and serializes field by field. Its defaults
 * (empty path, size 0, READY, not merged) are what an unknown key reads as.
 */
package com.rennoro.nineten;

/**
 * One item of the audio cache: the file a URI was downloaded to, and where its download stands.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    /**
     * True once the downloaded file belongs to the cache.
     */
    public boolean merged;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
