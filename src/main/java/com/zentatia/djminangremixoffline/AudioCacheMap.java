package com.zentatia.djminangremixoffline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/*
    Cache items by logical name (the URI), least recently used first. An item
    added past the capacity drops the least recently used one and deletes its
    file. The methods are synchronized: workers read the map while the service
    writes it.
*/
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String fileName, String path, boolean success);
    }

    /**
     * A map that holds nothing
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Told about status changes and deleted files; the service assigns them
    volatile CacheStatusListener.Callback statusCallback;
    volatile DeleteListener deleteListener;

    /**
     * Accessed only under this map's lock, including from merge() on the other map.
     */
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * A capacity of 0, as in EMPTY, evicts each item as soon as it is added, so such a map never
     * holds anything.
     */
    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order is true, so get and put move an entry to the end. Iteration then runs least
        // recently used first, and reading an item through get counts as using it.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put, so one item over the capacity evicts exactly one, the
                // eldest. For example, with capacity 3, a fourth new key drops the least recently
                // used item.
                if (size() <= capacity) {
                    return false;
                }
                // Runs inside put, so the file is deleted while this map's lock is held. This also
                // happens in read() and merge() when they bring in more items than the capacity.
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    // Delete an evicted item's file, if it exists, and tell the listener
    private void deleteFile(String key, String path) {
        // A null or empty path, or a file already gone, deletes nothing and tells the listener
        // nothing.
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                boolean success = file.delete();
                // The volatile field is read once, so a concurrent reassignment can't change it
                // between the null check and the call.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(key, path, success);
                }
            }
        }
    }

    // Find an item, adding a new one when missing
    private CacheItem obtain(String key) {
        // A new item is put at the most recently used end and may evict the eldest one.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The statuses list is copied too, so a copy never shares the live list that the map changes
     * under its lock.
     */
    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.path = item.path;
        copy.persisted = item.persisted;
        copy.status = item.status;
        copy.statuses.addAll(item.statuses);
        return copy;
    }

    /**
     * @return True if the item exists and its file is persisted
     */
    public synchronized boolean isCached(String key) {
        // get marks the item as most recently used, so checking an item counts as using it.
        CacheItem item = items.get(key);
        return item != null && item.persisted;
    }

    public synchronized boolean hasItem(String key) {
        // containsKey leaves the usage order unchanged, unlike get.
        return items.containsKey(key);
    }

    /**
     * @return A copy of the item, or CacheItem.empty() when absent
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key adds nothing here, and the returned item is detached from the map.
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    /**
     * @return The item's path, or "" when it has none
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // Setting the same status again is silent. The callback gets the item key and runs under
        // this map's lock.
        if (item.status != status) {
            item.status = status;
            CacheStatusListener.Callback callback = statusCallback;
            if (callback != null) {
                callback.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setPersisted(String key, boolean persisted) {
        // Like the other setters, this adds the item when it is missing, which may evict another.
        obtain(key).persisted = persisted;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * Set how many per-index statuses the item has; new ones are READY
     */
    public synchronized void setItemSize(String key, int size) {
        CacheItem item = obtain(key);
        // The Math.max stops a negative size from looping, so the list simply empties. For
        // example, 5 statuses set to 3 drops the last two; 3 set to 5 adds two READY.
        while (item.statuses.size() > Math.max(size, 0)) {
            item.statuses.remove(item.statuses.size() - 1);
        }
        while (item.statuses.size() < size) {
            item.statuses.add(CacheItem.Status.READY);
        }
    }

    /**
     * Set the status at an index; an index outside the item's size is ignored
     */
    public synchronized void setItemStatusAt(String key, int index, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // An index out of range is ignored, but obtain() has already added the item if it was
        // missing.
        if (index >= 0 && index < item.statuses.size()) {
            item.statuses.set(index, status);
        }
    }

    /**
     * @return The folder that items are downloaded to: the shared Music folder
     */
    public synchronized String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * Make a path in getDirectory() named from the URI's last segment, taken
     * by no existing file and by no other item.
     */
    public synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // The decoded last segment can contain a slash from an encoded %2F. Replacing it keeps the
        // file directly inside the folder.
        name = name.replace('/', '_');
        int dot = name.lastIndexOf('.');
        // dot > 0 means a name like ".mp3" has no extension, so its numbered forms are ".mp3-1",
        // ".mp3-2".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        File directory = new File(getDirectory());
        File file = new File(directory, name);
        // The key's own path is not counted as another item's, but any file on disk, even the
        // item's own, still forces the next number.
        for (int i = 1; file.exists() || isOtherItemPath(key, file.getAbsolutePath()); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Called only under the lock from createPath. Iterating entrySet does not change the usage
     * order.
     */
    private boolean isOtherItemPath(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The folder of the item's path, else getDirectory()
     */
    public synchronized String getItemDirectory(String key) {
        String path = getPath(key);
        if (path.length() > 0) {
            String parent = new File(path).getParent();
            if (parent != null) {
                return parent;
            }
        }
        return getDirectory();
    }

    /**
     * Put copies of the other map's items in this one, replacing the same keys
     */
    public synchronized void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The copies are taken under the other map's lock, so the two maps never share an item or
        // its statuses list.
        Map<String, CacheItem> incoming = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
        // putAll goes through put, so incoming keys become the most recently used in the other
        // map's order, and any items past the capacity are evicted with their files.
        items.putAll(incoming);
    }

    /**
     * Write the whole map as JSON in UTF-8, least recently used item first.
     * The stream is flushed, not closed.
     */
    public synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONArray statuses = new JSONArray();
                for (CacheItem.Status status : item.statuses) {
                    statuses.put(status.name());
                }
                // JSONObject.put with a null value drops the key, so a null path leaves out
                // "path", which read() turns back into "".
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("persisted", item.persisted)
                        .put("status", item.status.name())
                        .put("statuses", statuses));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The writer is flushed but not closed, because closing it would close the caller's
        // stream. Without the flush, text could stay in the writer's buffer.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write(array.toString());
        writer.flush();
    }

    /**
     * Read a map written by write(), with the default capacity and no listeners
     *
     * @throws IOException When the stream can't be read or holds no such map
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }

        // The capacity is not stored in the file, so a read map always gets the default capacity.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.path = object.optString("path", "");
                item.persisted = object.optBoolean("persisted");
                // An unknown status name makes valueOf throw IllegalArgumentException. A missing
                // "status" or "key" throws JSONException. Both are turned into an IOException
                // below.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                JSONArray statuses = object.optJSONArray("statuses");
                if (statuses != null) {
                    for (int j = 0; j < statuses.length(); j++) {
                        item.statuses.add(CacheItem.Status.valueOf(statuses.getString(j)));
                    }
                }
                // Items are put in file order, which restores the least-recently-used-first order
                // write() produced. Past the capacity, the earliest items are evicted and their
                // files deleted.
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
