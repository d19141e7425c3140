/*
 * Marks one cache entry as downloaded and writes the map back, on a queued background thread, then
 * answers by local broadcast. Starts go to the foreground through AudioCacheSaver's helper before
 * IntentService queues them, so both services post under the same notification id. The answer goes
 * out through AudioCacheSaver.reply.
 */
package com.oblario.motuo;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService shows: the map
 * registered under AUDIO_CACHE_FILENAME, else the one in that file, else a new one, gets KEY as
 * downloaded to PATH and is saved. The answer, SAVED or ERROR, carries all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.oblario.motuo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.oblario.motuo.extra.KEY");
        String path = intent.getStringExtra("com.oblario.motuo.extra.PATH");
        String result = "com.oblario.motuo.AudioCacheUpdater.broadcast.ERROR";
        // Only the SET_DOWNLOADED action with both a file name and a key is acted on. Any other
        // request answers ERROR at once.
        if ("com.oblario.motuo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && key != null) {
            try {
                // A map AudioCacheService already holds is changed in place. The file is read only
                // when no map is registered, and new AudioCacheMap(null) starts a fresh map when
                // the file does not exist either.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = getFileStreamPath(filename).exists()
                            ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
                }
                // Path, downloaded flag and DOWNLOADED state are all set, so code that reads only
                // the flag or only the state still agrees the entry is finished.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename);
                result = "com.oblario.motuo.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                // A failed load or save is logged and answered with ERROR.
                e.printStackTrace();
            }
        }
        AudioCacheSaver.reply(this, result, intent);
    }
}
