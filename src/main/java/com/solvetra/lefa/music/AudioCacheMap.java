/*
 * Holds cache items in an access-ordered LinkedHashMap capped at maxSize. Inserting past the cap
 * evicts the least recently used item and hands its downloaded file to a FileDeleteTask, whose
 * result reaches deleteListener on the main thread. Setters create missing items through item(),
 * and setStatus also tells statusListener. Every method that touches items locks this map.
 */
package com.solvetra.lefa.music;

import android.os.Environment;

import com.solvetra.lefa.music.CacheItem.CacheItemStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by key, least recently used first. Past its size the least recently used item
 * is dropped and its downloaded file deleted; deleteListener hears the result. A cache file holds
 * one line an item: key, path, value, flag and status, separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * With maxSize 0 every insert is evicted at once, so this map stays empty and values set
     * through it are lost.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each new key goes in. With maxSize 2, put a, put b, get a, put c
                // gives size 3 and removes b, the least recently used, rather than a.
                if (size() <= maxSize) {
                    return false;
                }
                final String key = eldest.getKey();
                final String path = eldest.getValue().path;
                // Only a downloaded item with a path loses its file; the entry itself is removed
                // regardless.
                if (eldest.getValue().flag && path.length() > 0) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean result) {
                            DeleteListener listener = AudioCacheMap.this.deleteListener;
                            if (listener != null) {
                                listener.onFileDeleted(key, path, result);
                            }
                        }
                    }).execute(path);
                }
                return true;
            }
        };
    }

    /**
     * Equal keys are replaced, and the same CacheItem objects then sit in both maps, so later
     * changes through either show in both.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** True when the item's file was downloaded. */
    synchronized boolean exists(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    void setStatus(String key, CacheItemStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener runs after the lock is released, so it does not hold this map's monitor.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    void setValueStatus(String key, int value, CacheItemStatus status) {
        synchronized (this) {
            item(key).value = value;
        }
        setStatus(key, status);
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    synchronized void setValue(String key, int value) {
        item(key).value = value;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /** Where the downloader writes the key's file: a name made from the key, in getDirectory(). */
    String getTempPath(String key) {
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    String getFolder(String key) {
        // A missing item has path "", whose parent is null, so the result is ""; a path /a/b/c
        // gives /a/b.
        String parent = new File(getPath(key)).getParent();
        return parent != null ? parent : "";
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Closing the writer also closes out. An item becomes one line such as song, /a/b, 7, true and
     * DOWNLOADED joined by tabs.
     */
    synchronized void write(OutputStream out) throws IOException {
        try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.value + "\t" + item.flag + "\t" + item.status + "\n");
            }
        }
    }

    synchronized void read(InputStream in) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // The limit -1 keeps empty fields so the indexes stay fixed. A short or empty
                // line, a bad number or an unknown status throws a runtime exception, rethrown
                // below as IOException, and lines read before it stay in the map.
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                item.path = fields[1];
                item.value = Integer.parseInt(fields[2]);
                item.flag = Boolean.parseBoolean(fields[3]);
                item.status = CacheItemStatus.valueOf(fields[4]);
                // Items are added to what the map already holds, and more lines than maxSize evict
                // items, least recently used first.
                items.put(fields[0], item);
            }
        } catch (RuntimeException e) {
            throw new IOException("not a cache file", e);
        }
    }
}
