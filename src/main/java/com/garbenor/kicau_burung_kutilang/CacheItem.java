/*
 * Holds one remote URI's cache state: the URI is fixed, while path, status, progress and the
 * accessed flag change through AudioCacheMap's setters and are saved to and loaded from JSON.
 */
package com.garbenor.kicau_burung_kutilang;

/**
 * One remote file of the audio cache and the state of its local copy.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String uri;
    String path = "";
    Status status = Status.READY;
    // Download progress in percent.
    int progress;
    // True once the file was downloaded to path.
    boolean accessed;

    CacheItem(String uri) {
        this.uri = uri;
    }

    static CacheItem empty() {
        // A new item on every call, so a caller's changes to it are never shared.
        return new CacheItem("");
    }
}
