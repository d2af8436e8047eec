package com.mivorio.dev710560.app882923;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev710560.app882923.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The track cache of one cache file: track uri -> {@link CacheItem}, holding at most capacity
 * entries. When a new entry pushes the eldest one out, the eldest one's cached file is deleted
 * and deleteListener told. Every state set is told to stateListener.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /** A map that holds nothing: with capacity 0 every entry put is pushed out again. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheHolder.CacheListener stateListener;

    public CacheMapListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheMapListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                String path = getCachePath(eldest.getKey());
                if (eldest.getValue().cached && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /** The entry for key, made if there is none. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public void setState(String key, CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        if (stateListener != null) {
            stateListener.onStateChanged(key, state);
        }
    }

    /** Sets the stored position together with the state. */
    public void setState(String key, int progress, CacheState state) {
        synchronized (this) {
            entry(key).progress = progress;
        }
        setState(key, state);
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    /** The entry for key, or an empty item if there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** Absolute path of the cached file of key, "" if it has none. */
    public synchronized String getCachePath(String key) {
        String name = getFileName(key);
        return name.length() > 0 ? new File(getCacheDirectory(), name).getAbsolutePath() : "";
    }

    public synchronized void setCachePath(String key, String path) {
        entry(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory for the track at uri: the file name the uri gives, prefixed
     * with the uri's hash so that tracks of the same name do not meet.
     */
    public String createCachePath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** The app's folder for cached tracks on external storage. */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.mivorio.dev710560.app882923/cache/audio").getAbsolutePath();
    }

    /** Takes in every entry of other; where both hold a key, other's entry wins. */
    public void merge(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    /** Writes the entries to out (the cache file format read by {@link #load}). */
    synchronized void save(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.cached);
            data.writeUTF(item.fileName);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /** Reads a map written by {@link #save}. */
    static AudioCacheMap load(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int n = data.readInt(); n > 0; n--) {
            CacheItem item = map.entry(data.readUTF());
            item.state = CacheState.valueOf(data.readUTF());
            item.cached = data.readBoolean();
            item.fileName = data.readUTF();
            item.progress = data.readInt();
        }
        return map;
    }
}
