package com.zentatia.djminangremixoffline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An item of the audio cache map: the path of its file, whether the file is
 * on the device, its status and the statuses of its parts by index.
 */
public class CacheItem {

    public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    // Changed only through AudioCacheMap, under its lock
    String path = "";
    /**
     * Persisted means the file is on the device; isCached() reads only this flag, not status.
     */
    boolean persisted;
    Status status = Status.READY;
    /**
     * The per-index statuses. The length changes only through setItemSize, and setItemStatusAt
     * never grows the list.
     */
    final List<Status> statuses = new ArrayList<>();

    /**
     * @return An item with no path, not persisted, READY
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getPath() {
        return path;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * A read-only view, not a copy, so changes to this item's list show through it. Items from
     * getItem() are detached copies.
     */
    public List<Status> getStatuses() {
        return Collections.unmodifiableList(statuses);
    }
}
