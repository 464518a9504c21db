/*
 * Backs one cache file with an insertion-ordered map from uri to CacheItem. AudioCacheLoader fills
 * it, the service edits it, and AudioCacheSaver or AudioCacheUpdater write it back. Every setter
 * goes through edit, which creates a missing entry and evicts one entry when that pushes the size
 * past capacity. Reads never create entries.
 */
package com.pelvitix.allsongsmcburinho;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file by uri, oldest first. Past its capacity the eldest downloaded
 * entry is dropped, its file deleted and the outcome reported to deleteListener (the eldest entry
 * when none is downloaded). Status changes are told to statusListener. Methods are synchronized:
 * the saver and updater threads read and write maps that the service changes on the main thread.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * With capacity 0, any entry that edit adds is evicted at once, so EMPTY stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set by AudioApplication on start, so maps made in field initializers need no Context.
     */
    static String directory = "";

    /**
     * volatile so a listener set on one thread is seen by the saver and updater threads that call
     * setStatus.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteResultListener deleteListener;
    private final int capacity;
    /**
     * Insertion order, so editing an entry never moves it and eviction sees entries in the order
     * they were first added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item for a missing uri is not stored, so writing to it changes nothing here.
        return item != null ? item : CacheItem.createEmpty();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.flag;
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        edit(uri).path = path;
    }

    /**
     * The file name that belongs to uri in the cache directory.
     */
    public String getTempPath(String uri) {
        // The uri's hash prefix keeps apart uris whose guessed names match; a hashCode of -1, for
        // example, gives the prefix ffffffff.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(directory, name).getAbsolutePath();
    }

    /**
     * Like getTempPath, numbered where a file is already there, so a new download never finds one.
     */
    public String createTempPath(String uri) {
        File base = new File(getTempPath(uri));
        File file = base;
        // Tries the name, then 1_name, 2_name and so on, and returns the first that does not
        // exist.
        for (int i = 1; file.exists(); i++) {
            file = new File(base.getParentFile(), i + "_" + base.getName());
        }
        return file.getAbsolutePath();
    }

    public synchronized void setSize(String uri, int size) {
        edit(uri).size = size;
    }

    public synchronized void setFlag(String uri, boolean flag) {
        edit(uri).flag = flag;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        // Only the edit is locked. The listener is read once into a local and runs after the lock
        // is released, so it may call back into this map.
        synchronized (this) {
            edit(uri).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
        setSize(uri, size);
        setStatus(uri, status);
    }

    /**
     * Takes in every entry of other, its values winning over those held here.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Copies other's entries under other's lock, then applies each under this lock, so the two
        // locks are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem from = entry.getValue();
            synchronized (this) {
                CacheItem item = edit(entry.getKey());
                item.status = from.status;
                item.size = from.size;
                item.path = from.path;
                item.flag = from.flag;
            }
        }
    }

    private CacheItem edit(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.createEmpty();
            items.put(uri, item);
            // Only an insert can overflow, so one eviction per call keeps the size at capacity.
            if (items.size() > capacity) {
                evict();
            }
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        Map.Entry<String, CacheItem> eldest = it.next();
        // Stops at the first flagged entry, counting from the eldest. With capacity 2, A unflagged
        // and B flagged, adding C removes B; when no entry is flagged, the eldest goes.
        while (!eldest.getValue().flag && it.hasNext()) {
            Map.Entry<String, CacheItem> next = it.next();
            if (next.getValue().flag) {
                eldest = next;
            }
        }
        items.remove(eldest.getKey());
        CacheItem item = eldest.getValue();
        // Only a flagged entry with a path has a file to delete, and only then does the listener
        // hear whether the delete worked.
        if (item.flag && item.path.length() > 0) {
            boolean success = new File(item.path).delete();
            DeleteResultListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(eldest.getKey(), item.path, success);
            }
        }
    }

    /**
     * Reads a map written by save from the named file in app storage; FileNotFoundException when
     * there is none.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Uses the default capacity, so a file holding more entries than that evicts while reading
        // and deletes the files of downloaded entries already read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // Same layout as save: a count, then for each entry its key, status name, size, flag
            // and path. A count of zero or less gives an empty map, and a short file ends in an
            // EOFException.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.edit(in.readUTF());
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.size = in.readInt();
                item.flag = in.readBoolean();
                item.path = in.readUTF();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Synchronized so no entry changes mid-write; MODE_PRIVATE replaces the file's previous
     * contents.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeInt(item.size);
                out.writeBoolean(item.flag);
                out.writeUTF(item.path);
            }
        }
    }
}
