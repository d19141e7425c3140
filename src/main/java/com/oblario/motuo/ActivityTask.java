package com.oblario.motuo;

/**
 * A task that a screen hands a download key to, implemented by AudioCacheService.
 */
public interface ActivityTask {
    /**
     * Returns true when the download is queued, already pending or already cached.
     */
    boolean download(String downloadKey);
}
