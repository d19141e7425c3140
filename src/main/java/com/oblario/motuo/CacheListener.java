/*
 * Callback interface through which cache entry state changes reach observers.
 */
package com.oblario.motuo;

/**
 * Told by AudioCacheMap whenever the state of an entry is set.
 */
public interface CacheListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
