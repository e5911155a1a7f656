/*
 * Keeps cache items in a LinkedHashMap in access order, so a read through getItem or the private
 * item helper moves a key to the newest end, and the eldest entry is the least recently used.
 * Every put past maxItems evicts that eldest entry and hands its path to a FileDeleter, whose
 * result reaches the DeleteListener when the delete finishes. Public methods lock on the map
 * object. write and read turn the map to and from a JSON object keyed by URI.
 */
package com.rennoro.nineten;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key, the URI each is downloaded from. It holds at most maxItems items:
 * one more drops the item used longest ago, deletes its file and tells the DeleteListener.
 * Map files are JSON objects of the items by key.
 */
public class AudioCacheMap {
    /**
     * With maxItems 0, each new item is evicted as soon as it is put. Its path is still "" at that
     * point, so no file is deleted, later setters change a detached item, and EMPTY always stays
     * empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String key, String filepath, boolean result);
    }

    /**
     * Called, when set, from setItemState with the key and the new status while this map's lock is
     * held.
     */
    CacheStatusListener.StatusCallback statusCallback;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true /* accessOrder */) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // For example, with maxItems 3, putting a fourth key makes size() 4, so the least
                // recently used entry is removed and its file is deleted.
                if (size() <= maxItems) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        if (path.length() > 0) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Creates and stores a blank item for an unknown key, so every setter call for a new key is a
     * put that may evict the eldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh blank item that belongs to no map, so writing to it changes
        // nothing stored. isItemCached then reads false and getItemFileName reads "".
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public boolean isItemCached(String key) {
        return getItem(key).merged;
    }

    public String getItemPath(String key) {
        return getItem(key).path;
    }

    public String getItemFileName(String key) {
        return new File(getItemPath(key)).getName();
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setItemMerged(String key, boolean merged) {
        item(key).merged = merged;
    }

    public synchronized void setItemState(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemSizeAndState(String key, int size, CacheItem.CacheStatus status) {
        setItemSize(key, size);
        setItemState(key, status);
    }

    /**
     * Adds the other map's items, replacing those with the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // This map's lock is taken first, then the other's. Items are shared by reference, not
        // copied, and each put still obeys maxItems, so a large merge can evict entries and delete
        // their files.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "nineten").getPath();
    }

    public String createItemPath(String key) {
        // The hex hash of the whole key usually keeps two URIs that end in the same name apart,
        // such as two ".../song.mp3" keys from different hosts. A key with no '/' uses the whole
        // key as the name.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + key.substring(key.lastIndexOf('/') + 1)).getPath();
    }

    synchronized void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("path", item.path).put("size", item.size)
                        .put("status", item.status.name()).put("merged", item.merged));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    synchronized void read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            // Entries go through item(), so they merge into the items already held. A file with
            // more entries than maxItems evicts the entries read first and deletes their files.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = item(key);
                item.path = value.getString("path");
                item.size = value.getInt("size");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // not turned into an IOException.
                item.status = CacheItem.CacheStatus.valueOf(value.getString("status"));
                item.merged = value.getBoolean("merged");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
