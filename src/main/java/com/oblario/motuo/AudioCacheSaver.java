/*
 * Saves one cache map to internal storage on a background thread and reports the outcome by local
 * broadcast. Each start first puts the service in the foreground; IntentService then queues the
 * intent and runs onHandleIntent on its single worker thread, one request at a time. The two
 * static helpers are shared with AudioCacheUpdater. One posts the ongoing notification, and the
 * other sends the request's extras back under a result action.
 */
package com.oblario.motuo;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file name to the file of that
 * name in the app's files dir, then answers SAVED, or ERROR when there is no such map or the
 * write fails.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Key of the extra that names both the map looked up in AudioCacheService and the file it is
     * written to.
     */
    static final String EXTRA_FILENAME = "com.oblario.motuo.extra.FILENAME";
    // An id apart from AudioCacheService's download notification, so stopping one leaves the other.
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        // The name is given to IntentService's worker thread.
        super("AudioCacheSaver");
    }

    /**
     * The helpers started with startForegroundService show this on AudioCacheService's channel.
     */
    static void goForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Answers in-process through LocalBroadcastManager. The intent carries the DEFAULT category,
     * so a receiver's filter must list that category to match.
     */
    static void reply(Service service, String action, Intent extras) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied into the answer, so the receiver can match the
        // answer to its request, for example by the file name.
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on each start before the request is queued, so the service is in the foreground
        // soon after startForegroundService, as the system requires.
        goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR stays the answer unless save returns normally.
        String result = "com.oblario.motuo.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "com.oblario.motuo.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // The failure is only logged; the caller learns of it from the ERROR action.
                e.printStackTrace();
            }
        }
        reply(this, result, intent);
    }
}
