/*
 * Keeps one cache group in an access-ordered LinkedHashMap, so reading through get moves an item
 * to the most recent end, while containsKey does not. The setters create a missing item through
 * item before changing it, and setStatus also tells statusListener. When a put takes the map past
 * maxSize, removeEldestEntry drops the oldest item. If that item was downloaded, its file is
 * deleted on a FileDeleteTask and the result goes to fileDeleteCallback.
 */
package com.garbenor.kicau_burung_kutilang;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache group: remote URIs and their items, least recently used first. Past its size the least
 * recently used item is dropped and its downloaded file deleted.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    /**
     * With maxSize 0, any item put here is evicted by the same put, so EMPTY stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface FileDeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    private final int maxSize;
    FileDeleteCallback fileDeleteCallback;
    CacheStatusListener.StatusCallback statusListener;

    AudioCacheMap(int maxSize, FileDeleteCallback fileDeleteCallback) {
        // The third argument, true, orders entries by access instead of insertion, which makes the
        // eldest entry the least recently used one.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
        this.fileDeleteCallback = fileDeleteCallback;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= maxSize)
            return false;
        final CacheItem item = eldest.getValue();
        // Only items marked accessed that have a non-empty path have a file to delete; the entry
        // is dropped either way.
        if (item.accessed && item.path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    // The field is read when the delete finishes, not when it starts, so a
                    // callback set in the meantime still hears of it.
                    if (fileDeleteCallback != null)
                        fileDeleteCallback.onDeleted(item.uri, item.path, success);
                }
            }).execute(item.path);
        }
        return true;
    }

    private CacheItem item(String fromUri) {
        CacheItem item = get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            put(fromUri, item);
        }
        return item;
    }

    CacheItem getCacheItem(String fromUri) {
        CacheItem item = get(fromUri);
        // A missing URI gives a fresh empty item that isn't in the map, so writing to it changes
        // nothing here.
        return (item != null) ? item : CacheItem.empty();
    }

    boolean hasItem(String fromUri) {
        return containsKey(fromUri);
    }

    CacheItem.Status getStatus(String fromUri) {
        return getCacheItem(fromUri).status;
    }

    void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        if (statusListener != null)
            statusListener.setStatus(fromUri, status);
    }

    void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    void setAccessed(String fromUri, boolean accessed) {
        item(fromUri).accessed = accessed;
    }

    void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    /**
     * @return true when the file was downloaded and has a local path
     */
    boolean isCached(String fromUri) {
        // Uses get rather than containsKey, so asking also marks the item as recently used.
        CacheItem item = get(fromUri);
        return item != null && item.accessed && item.path.length() > 0;
    }

    String getCachedPath(String fromUri) {
        return getCacheItem(fromUri).path;
    }

    String getCachedFileName(String fromUri) {
        return AudioCacheService.extractFileNameFromPath(getCachedPath(fromUri));
    }

    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "com.garbenor.kicau_burung_kutilang/audio_cache").getAbsolutePath();
    }

    /**
     * @return a path in the cache directory, unique to the URI, that keeps its file name
     */
    String createDownloadPath(String fromUri) {
        // The URI's hash in hex goes in front of the guessed file name: a URI hashing to 255 whose
        // name is guessed as song.mp3 gives ff_song.mp3 in the cache directory.
        String name = Integer.toHexString(fromUri.hashCode()) + "_"
                + URLUtil.guessFileName(fromUri, null, null);
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /**
     * Adds the items of another group that this one lacks.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entrySet()) {
            // Items already here keep their own state and place; added items go to the most recent
            // end, in the other group's order.
            if (!containsKey(entry.getKey()))
                put(entry.getKey(), entry.getValue());
        }
    }
}
