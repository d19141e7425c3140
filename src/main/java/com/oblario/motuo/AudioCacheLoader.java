/*
 * Runs on the IntentService worker thread, so the file read and JSON parsing stay off the main
 * thread, and it turns the outcome into one of three broadcast actions. Every path ends in the
 * single AudioCacheSaver.reply call, so each request gets exactly one answer.
 */
package com.oblario.motuo;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Reads the cache file of a name from the app's files dir and registers its map with
 * AudioCacheService.putCache before it answers LOADED. A missing file answers FILE_NOT_FOUND,
 * an unreadable one ERROR. Every answer echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        // A null name is handled like a missing file, so a request without FILENAME still gets an
        // answer.
        if (filename == null || !getFileStreamPath(filename).exists()) {
            result = "com.oblario.motuo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // A file deleted after the exists check throws FileNotFoundException, which is an
                // IOException, so that race also ends as ERROR.
                AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
                result = "com.oblario.motuo.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "com.oblario.motuo.AudioCacheLoader.broadcast.ERROR";
            }
        }
        AudioCacheSaver.reply(this, result, intent);
    }
}
