package com.MC.Br.un.in.ho;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key, the address each is downloaded from, in the order they were added. At most
 * maxSize are kept: adding one more evicts the eldest and deletes its file in the background,
 * the result going to deleteCallback. Each status change goes to listener. The saver, loader and
 * updater services use a cache on their own threads, so every access holds the cache's lock.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String url, String path, boolean success);
    }

    /**
     * Holds nothing: with a size of 0, an item put into it is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener listener;
    public DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > maxSize) {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Android points java.io.tmpdir at the app's cache directory when it starts the app, which
     * lets a cache find its directory without a Context.
     */
    public String getCacheDir() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A file in the cache directory named after the key's last path segment, with every
     * character outside letters, digits, '.', '_' and '-' replaced by '_'. The key's hash in front
     * keeps apart addresses that end in the same name.
     */
    public String getTempPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gives CacheItem.empty(), which is not added.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * Where to play the item from: its file once cached, else the address itself.
     */
    public synchronized String getItemPath(String key) {
        return isCached(key) ? getFilePath(key) : key;
    }

    /**
     * The flag says the item's file is present.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).flag;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized void setValue(String key, int value) {
        obtain(key).value = value;
    }

    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).flag = flag;
    }

    /**
     * The listener hears of a status only when it differs from the item's current one.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setValueAndStatus(String key, int value, CacheItem.Status status) {
        obtain(key).value = value;
        setStatus(key, status);
    }

    /**
     * Copies every item of other into this cache. Where both hold a key, other's item wins:
     * callers merge the cache that was current, and so newer, into the one taking its place.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> merged;
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : merged.entrySet()) {
                CacheItem item = obtain(entry.getKey());
                item.value = entry.getValue().value;
                item.status = entry.getValue().status;
                item.flag = entry.getValue().flag;
                item.path = entry.getValue().path;
            }
        }
    }

    /**
     * Writes the items as a JSON array, eldest first.
     */
    synchronized void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("value", item.value)
                    .put("status", item.status.name()).put("flag", item.flag).put("path", item.path));
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads what writeTo wrote. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap readFrom(File file, int maxSize) throws IOException, JSONException {
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        AudioCacheMap cache = new AudioCacheMap(maxSize, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = cache.obtain(entry.getString("key"));
            item.value = entry.getInt("value");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.flag = entry.getBoolean("flag");
            item.path = entry.getString("path");
        }
        return cache;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * deleteCallback is read when the delete finishes, so it reaches whoever holds the cache then.
     */
    private void deleteFile(final String key, final String path) {
        if (path != null && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onFileDeleted(boolean deleted) {
                    if (deleteCallback != null) {
                        deleteCallback.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }
}
