/*
 * Keeps per-URL download records (state, whether a file is cached, its local path and progress)
 * and stores them as one JSON object keyed by URL. Setters create entries on demand through
 * obtain, while getters on unknown keys return defaults and create nothing. merge folds another
 * map in and favours entries that have a cached file. getDownloadPath picks a free name in the
 * shared audio_cache folder. save and load form the file round trip, and init must run before any
 * path is built.
 */
package com.oblario.motuo;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by download URL. The service changes them on the
 * main thread while the saver and updater services read or change them on their worker threads,
 * so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String filename, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // downloads go to one folder of the app's files dir, set once a service has a Context
    private static File directory;

    /**
     * Insertion order is kept, so save and the scans in getPath and isTaken visit entries in the
     * order their keys were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    CacheListener cacheListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * getDirectory dereferences directory, so it throws if called before init.
     */
    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache");
    }

    /**
     * Callers hold the lock. A new entry starts with CacheItem's defaults until the caller sets
     * one field.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies the other map's entries into this one. They replace entries of the same key, except
     * that an entry without a cached file never replaces one with a cached file.
     */
    public void merge(AudioCacheMap other) {
        // The copies are taken under the other map's lock and applied under this one, so the two
        // locks are never held together. Two threads merging two maps into each other therefore
        // cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // If mine is cached and the incoming entry is not, mine is kept. If the incoming
                // entry is cached, it always wins. If mine is not cached, it is always replaced.
                if (mine == null || entry.getValue().cached || !mine.cached) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void setProgress(String key, int percent) {
        CacheItem item = items.get(key);
        if (item != null) item.progress = percent;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Creates the entry for an unknown key, then tells the cache listener.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        // The listener is read once and called after the lock is released, so a callback that
        // reenters this map or runs long does not block the other threads.
        CacheListener listener = cacheListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        // Unlike setState, an unknown key only reports NONE and adds no entry.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).cached = downloaded;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * The local file of a key, or of a stored file name (the screens pass CacheItem.fileName);
     * "" when neither is known.
     */
    public synchronized String getPath(String keyOrFileName) {
        // A matching key ends the search here. If that entry has no fileName, the result is "" and
        // the file-name scan below is not tried.
        CacheItem item = items.get(keyOrFileName);
        if (item != null) {
            return (item.fileName != null) ? item.fileName : "";
        }
        // This is a linear scan. On a match it returns the stored name, which equals the argument.
        for (CacheItem each : items.values()) {
            if (each.fileName != null && each.fileName.equals(keyOrFileName)) {
                return each.fileName;
            }
        }
        return "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = path;
    }

    public String getDirectory() {
        return directory.getPath();
    }

    /**
     * A file in the cache directory named after the URL that no other entry uses and that holds
     * no other file, e.g. "song.mp3", else "1_song.mp3", "2_song.mp3" and so on. The key's own
     * earlier file keeps its name.
     */
    public synchronized String getDownloadPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        CacheItem own = items.get(key);
        File file = new File(directory, name);
        // For example, if "song.mp3" is taken the loop tries "1_song.mp3", then "2_song.mp3", and
        // stops at the first free name.
        for (int i = 1; isTaken(file, own); i++) {
            file = new File(directory, i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isTaken(File file, CacheItem own) {
        String path = file.getPath();
        for (CacheItem each : items.values()) {
            if (each != own && path.equals(each.fileName)) return true;
        }
        // The key's own entry is skipped in the scan above. Its recorded path therefore counts as
        // free even when the file exists, while any other existing file blocks the name.
        return file.exists() && (own == null || !path.equals(own.fileName));
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() rather than null, and no entry is created.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Writes the map as JSON to the file of that name in the app's files dir, through a temporary
     * file so a failed write leaves the old file intact. The lock is held throughout, so of two
     * services saving one map the later write holds the later state.
     */
    synchronized void save(Context context, String filename) throws IOException {
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("state", item.state.name());
                json.put("cached", item.cached);
                // A null fileName leaves out the "file" key, and load reads that back as null
                // through optString's fallback.
                json.put("file", item.fileName);
                json.put("progress", item.progress);
                root.put(entry.getKey(), json);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File target = context.getFileStreamPath(filename);
        File temp = new File(target.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        }
        // If the rename fails, the partial temp file is removed so no stray .tmp file is left
        // behind.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Unable to write " + target);
        }
    }

    /**
     * Reads a map written by save. Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        String text;
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The loaded map has neither a delete listener nor a cache listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject root = new JSONObject(text);
            for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject json = root.getJSONObject(key);
                CacheItem item = new CacheItem();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is why
                // that exception is caught below.
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.cached = json.getBoolean("cached");
                item.fileName = json.optString("file", null);
                // A missing progress value reads as 0.
                item.progress = json.optInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return map;
    }
}
