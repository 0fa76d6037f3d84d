/*
 * Two callback forms for status changes; AudioCacheMap's setStatus calls the nested
 * StatusCallback.
 */
package com.garbenor.kicau_burung_kutilang;

/**
 * Takes the status changes of cached items.
 */
public interface CacheStatusListener {
    void setStatus(String fromUri, CacheItem.Status status);

    interface StatusCallback {
        void setStatus(String file, CacheItem.Status status);
    }
}
