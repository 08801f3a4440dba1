package com.zentatia.djminangremixoffline;

/**
 * Holds the callback that a cache map calls when an item's status changes.
 */
public interface CacheStatusListener {

    interface Callback {
        /**
         * AudioCacheMap passes the item key here and calls this under that map's lock.
         */
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
