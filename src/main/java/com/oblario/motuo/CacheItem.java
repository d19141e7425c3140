/*
 * Holds the mutable record the audio cache map keeps for one track: a state, whether the file is
 * complete, its local path and a progress value.
 */
package com.oblario.motuo;

/**
 * One entry of the audio cache map: what is known about the cached copy of one track.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    // true once the file at fileName holds the whole download
    public boolean cached;
    // the local file of the download, as AudioCacheMap.setPath stored it
    public String fileName;
    // per-item progress, e.g. the playback position
    public int progress;

    /**
     * A fresh item with no state, for keys that have no entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy, so a caller can read or change it without touching the stored entry.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
