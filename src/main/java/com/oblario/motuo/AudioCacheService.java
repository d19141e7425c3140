/*
 * Keeps the in-memory audio cache map for the current cache file and drives separate services that
 * load it, save it, download audio files into it and update other files' maps, reacting to their
 * results through local broadcasts. Maps are registered by file name in a static table, so load
 * and save requests carry only the name. Switching files saves the current map, makes a
 * placeholder current and starts a load; when LOADED arrives, the placeholder's entries are merged
 * into the loaded map. Changes set lastChangeTime and a finished save sets lastSaveTime to that
 * save's start time, so saveCurrent writes only when something changed since then. Each download
 * handed to FileDownloader raises activeDownloads and puts the service in the foreground;
 * finishes, cancels and errors lower it, and at zero the map is saved and the notification
 * removed.
 */
package com.oblario.motuo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Service that holds the audio cache map, loads and saves it through helper services
 * and keeps track of the downloads of cached audio files.
 */
public class AudioCacheService extends Service implements ActivityTask {
    /**
     * Sends every broadcast this service emits and registers all four receivers; it is set in
     * onCreate, so no receiver or broadcast helper may run before that.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Posts download progress under the same id the service passes to startForeground, so progress
     * updates replace the foreground notification instead of adding a second one.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily and then reused, so each use overwrites the content text and progress left on
     * it by the previous use.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Name of the save in flight, "" when none; startSave skips a second save for the same name,
     * and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the regular load in flight, "" when none; startLoad skips a repeat request for it
     * and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR against it. Merge loads
     * from mergeAndDelete never set it.
     */
    private String loadingFilename;
    /**
     * Time of the last change to the current map; compared with lastSaveTime in isDirty. Both
     * fields start at 0, so a fresh service is clean until the first change.
     */
    private long lastChangeTime;
    /**
     * Holds the start time of the last successful save, not its finish time, so changes made while
     * that save ran still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Captured when a save starts; the SAVED handler copies it into lastSaveTime to mark as saved
     * only what existed at that moment.
     */
    private long saveStartTime;
    /**
     * Name of the file whose map is current; "" until the first switchFile, which is how
     * switchFile and the loader receiver recognise a first file.
     */
    private String currentFilename = "";
    /**
     * Load to start once the running save ends; the saver receiver starts it, and startLoad and
     * the LOADED handler clear it once they handle that name.
     */
    private String pendingFilename = "";
    /**
     * Keys handed to or reported by FileDownloader and not yet finished; held as null rather than
     * empty, so readers go through isPendingDownload or a null check.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads counted for the foreground notification; raised only in startDownload, lowered on
     * each counted finish, cancel or error, and clamped at zero so a stray extra result cannot
     * drive it negative.
     */
    private int activeDownloads;
    /**
     * Optional extra receiver of item status changes, called by cacheItemListener after its
     * STATUS_CHANGE broadcast.
     */
    private CacheListener listener;

    /**
     * Static, so registrations outlive any single service instance; created lazily by putCache, so
     * getCache must tolerate null. Keys are cache file names.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Registers map under filename, or removes the registration when map is null; a null or empty
     * name is ignored, so calls made while no file is current have no effect.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            // ConcurrentHashMap rejects null keys and values, which the checks around this call
            // keep out of both put and remove.
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the table exists, or when nothing is
     * registered; setCurrentFile treats null as not loaded yet.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Writes the current map only when something changed since the last successful save; used when
     * the download count drains to zero and in onDestroy. With currentFilename still "", startSave
     * ignores the request.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSave(currentFilename, cache);
        }
    }

    /**
     * Records in private preferences that a file needs no further merge; mergeAndDelete reads the
     * same "notfound_" key and skips flagged names. The flag is only ever set to true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_"+filename, true);
                    // apply writes in the background, so the broadcast receiver calling this does
                    // not block on disk.
                    edit.apply();
                }
            }
        }
    }

    /**
     * Registers dataSource under filename and starts AudioCacheSaver with only the name in the
     * intent. Nothing happens for an empty name, a null map or a name already being saved; two
     * SAVE_CACHE requests for the same name before SAVED arrives start one save.
     */
    private void startSave(String filename, AudioCacheMap dataSource) {
        if (filename != null && filename.length() > 0 && dataSource != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, dataSource);
            saverIntent.putExtra("com.oblario.motuo.extra.FILENAME", filename);
            savingFilename = filename;
            // The time is taken before the saver starts, so a change made while it runs keeps the
            // map dirty after SAVED; see isDirty for the numbers.
            saveStartTime = System.currentTimeMillis();

            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // below that.
            android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * With no map registered for the name, an empty placeholder (for a first file, the map gathered
     * so far) becomes current and a load is started. The LOADED broadcast calls back here with shouldMerge true. If a different map is
     * registered under the name by then, the placeholder's entries are merged into it and it
     * becomes current.
     */
    private void setCurrentFile(String filename, boolean shouldMerge) {
        // A registered map means a finished load, the placeholder registered by an earlier call
        // for this name, or a map startSave registered under it.
        AudioCacheMap map = getCache(filename);

        // make sure we are ready to show the cache for the requested map
        if (map == null) {
            // a first file takes the entries gathered while no file was named, for the merge
            if (!shouldMerge || cache == null) cache = new AudioCacheMap(cacheCallback);
            // The item listener is attached here as well as in onCreate because a freshly created
            // placeholder starts without it.
            cache.cacheListener = cacheItemListener;
            // Registering before startLoad lets a LOADED for this name find a map; if nothing else
            // gets registered meanwhile, the loaded map is the placeholder itself and no merge
            // happens.
            putCache(filename, cache);
            // startLoad skips a name that is already loading, so switching to the same name again
            // does not start a second load.
            startLoad(filename);
        } else {
            // Both listeners are set on every map before it becomes current, so its status changes
            // and deletions report through this service.
            map.deleteListener = cacheCallback;
            map.cacheListener = cacheItemListener;
            if (shouldMerge && cache != null && map != cache) {
                // merge the current cache data into the registered map and follow that one
                map.merge(cache);
            }
            // Without the merge branch above, entries set on the placeholder while the load ran,
            // such as download states, would be dropped here.
            cache = map;
        }

        // The name changes only after the map is in place; the loader and downloader receivers
        // compare incoming names against it.
        currentFilename = filename;
    }

    /**
     * Example: a change at 1000 ms and a save started at 2000 ms give lastSaveTime 2000 after
     * SAVED, so this is false; another change at 2500 ms, even one made while that save ran, makes
     * it true again.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel onCreate creates on API 26 and later;
     * ongoing and alert-once keep progress updates from re-alerting the user.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context appContext = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(appContext, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Unlike saveCurrent, saves even when nothing changed; used for explicit SAVE_CACHE requests
     * and before a file switch, always writing the current map under the given name.
     */
    private void saveFile(String filename) {
        startSave(filename, cache);
    }

    /**
     * Set semantics make adding a key twice harmless; startDownload and the DOWNLOADING handler
     * both add the same key for one download.
     */
    private void addPendingDownload(String downloadKey) {
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(downloadKey);
    }

    /**
     * Handles AudioCacheSaver results; every branch acts only when the reported name equals
     * savingFilename, so results for an earlier save are ignored, and each branch clears
     * savingFilename and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblario.motuo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // data for this file was saved on disk
                String filename = intent.getStringExtra("com.oblario.motuo.extra.FILENAME");

                // only react to the file we are currently saving
                if (filename != null && filename.equals(savingFilename)) {
                    // a change made while the saver ran may be missing from the file
                    lastSaveTime = saveStartTime;

                    // broadcast an internal SAVED message
                    Intent outBroadcast = new Intent();
                    // Clients see the saver's success as an AudioCache SAVED broadcast carrying
                    // the file name.
                    outBroadcast.setAction("com.oblario.motuo.AudioCache.broadcast.SAVED");
                    outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    outBroadcast.putExtra("com.oblario.motuo.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(outBroadcast);

                    // Cleared before the pending load starts so a new save for the same name is
                    // accepted again.
                    savingFilename = "";

                    // Starting the pending load only after the save ends keeps a save and a queued
                    // load from running together.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.oblario.motuo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // lastSaveTime is left unchanged on CANCELLED, so the map stays dirty and the next
                // saveCurrent tries again.
                String filename = intent.getStringExtra("com.oblario.motuo.extra.FILENAME");

                // a save operation was cancelled, so continue with a pending load
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.oblario.motuo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // As with CANCELLED, the map stays dirty after ERROR; broadcastError carries no
                // file name, so the failed save's name is not reported.
                String filename = intent.getStringExtra("com.oblario.motuo.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // there was an error during saving, so it didn't work
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Generic error broadcast: FILE is "" and ERROR_MESSAGE is absent, unlike broadcastFileError,
     * which puts the URI in FILE and the text in ERROR_MESSAGE, and unlike the download error
     * path, which puts the message text in FILE.
     */
    void broadcastError() {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.oblario.motuo.AudioCache.broadcast.ERROR");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra("com.oblario.motuo.extra.FILE", "");
        localBroadcastManager.sendBroadcast(outBroadcast);
    }

    /**
     * Starts AudioCacheLoader as a plain service for a regular load; a null or empty name or the
     * name already loading is ignored. loadingFilename stays set until the loader receiver clears
     * it.
     */
    void startLoad(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.oblario.motuo.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(loaderIntent);

            // The pending load for this name is now running, so it is dropped from the single
            // pending slot.
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra, which mergeAndDelete puts on
     * its requests, splits each result into a merge load that folds another file into the current
     * map and a regular load started by startLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.oblario.motuo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.oblario.motuo.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean isMergeOp = intent.getBooleanExtra("com.oblario.motuo.extra.MERGE_AND_DELETE", false);
                    if (isMergeOp) {
                        boolean merged = false;

                        // A merge of the current file into itself is skipped, and the branch needs
                        // a map registered under filename; when getCache returns null nothing is
                        // merged and nothing is broadcast.
                        if (filename != null && filename.length() > 0 &&!filename.equals(currentFilename)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = cacheCallback;
                                    map.cacheListener = cacheItemListener;
                                    // The current entries are merged into the loaded map, which
                                    // then becomes current and is registered under
                                    // currentFilename; with no current file putCache ignores the
                                    // empty name.
                                    if (map != cache && cache != null) {
                                        map.merge(cache);
                                    }
                                    cache = map;
                                    putCache(currentFilename, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the merged file is deleted there in the
                                // background and the outcome is not checked.
                                File doneFile = getFileStreamPath(filename);
                                String doneFilePath = doneFile.getAbsolutePath();

                                if (doneFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                        }
                                    });

                                    deleter.execute(doneFilePath);
                                }

                                // Flagging the name keeps mergeAndDelete from loading it again
                                // even if the delete above fails.
                                markNotFound(AudioCacheService.this, filename);

                                // Drops the registration under the merged file's name, so getCache
                                // no longer returns the combined map for that name.
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // Marking a change makes the combined map dirty so the next
                            // saveCurrent writes it under the current name. Example: merging file
                            // B into current file A leaves A's saved file holding both sets of
                            // entries, while B is deleted and flagged.
                            lastChangeTime = System.currentTimeMillis();

                            // The LOADED broadcast carries the merged file's name, not the current
                            // one.
                            broadcastLoaded(filename);
                        }
                    } else {
                        // only react to the file we are currently showing, or to a first file
                        if (filename.equals(currentFilename) || currentFilename.length() == 0) {
                            // shouldMerge true folds the placeholder's entries into the loaded
                            // map, or keeps the placeholder when the registered map is the
                            // placeholder itself.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename)) pendingFilename = "";
                            // Any accepted load counts as a change, so a later saveCurrent writes
                            // the merged result back to disk.
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast an internal LOADED message
                            broadcastLoaded(filename);

                            // Cleared here only when the load was accepted for the current or
                            // first file.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.oblario.motuo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled regular load is reported only for the name in loadingFilename; the
                // current map stays as it was.
                String filename = intent.getStringExtra("com.oblario.motuo.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.oblario.motuo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.oblario.motuo.extra.FILENAME");
                boolean isMergeOp = intent.getBooleanExtra("com.oblario.motuo.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is flagged so mergeAndDelete won't request it
                // again, and no error is broadcast.
                if (isMergeOp) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // no cache map was found, so report an error
                    broadcastError();
                    // The placeholder made current by setCurrentFile stays current and registered,
                    // so entries gathered so far are kept.
                    loadingFilename = "";
                }
            } else if ("com.oblario.motuo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.oblario.motuo.extra.FILENAME");
                boolean isMergeOp = intent.getBooleanExtra("com.oblario.motuo.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are dropped, so the merged file is neither deleted nor
                // flagged and a later mergeAndDelete can request it again.
                if (!isMergeOp && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    public void setProgress(String key, int percent) {
        // Does nothing when no map exists, as between onDestroy and a later switchFile.
        if (cache != null) cache.setProgress(key, percent);
    }

    void broadcastLoaded(String filename) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.oblario.motuo.AudioCache.broadcast.LOADED");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra("com.oblario.motuo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(outBroadcast);
    }

    /**
     * Used for cancelled saves and cancelled loads alike, so the broadcast's file name alone does
     * not tell which one was cancelled.
     */
    void broadcastCancelled(String filename) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.oblario.motuo.AudioCache.broadcast.CANCELLED");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra("com.oblario.motuo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(outBroadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // create the local broadcast manager
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Initialised before any request can reach startDownload or deleteCachedFile, both of
        // which call NetworkUtils.isNetworkAvailable.
        NetworkUtils.init(this);
        AudioCacheMap.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; this one has low importance, no lights,
        // vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId= "audio_cache";
            CharSequence channelName= getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has already made a map, so this replaces it only when it is
        // missing or is the shared EMPTY map; the item listener is set here because
        // cacheItemListener is declared after the cache field and is still null when that
        // initializer runs.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheCallback);
        }
        cache.cacheListener = cacheItemListener;

        // Register for file downloader broadcasts
        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.oblario.motuo.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.oblario.motuo.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.oblario.motuo.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.oblario.motuo.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.oblario.motuo.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        // Register for cache saver broadcasts
        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.oblario.motuo.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.oblario.motuo.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.oblario.motuo.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting from "" marks no save as running, so the first startSave for any name
                // goes through.
                savingFilename = "";
            }
        }

        // Register for cache loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter("com.oblario.motuo.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.oblario.motuo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.oblario.motuo.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.oblario.motuo.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        // Register for cache updater broadcasts
        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter("com.oblario.motuo.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.oblario.motuo.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.oblario.motuo.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no result arrives during teardown; the SAVED result of
        // the save started below is therefore not received by this instance.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is nulled, because saveCurrent passes the current map to
        // startSave.
        saveCurrent();

        // The map can stay registered in the static table, so its listeners are detached to stop
        // it calling back into the destroyed service.
        if (cache != null) {
            cache.cacheListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentAction = intent.getAction();
        // START needs no work beyond onCreate, which runs before the first command.
        if (intentAction.equals("com.oblario.motuo.AudioCache.action.START")) {
            // nothing to do for this one
        } else if (intentAction.equals("com.oblario.motuo.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing name falls back to currentFilename; when both are empty
            // startSave ignores the request.
            String requestedFile = intent.getStringExtra("com.oblario.motuo.extra.FILENAME");

            // if caller didn't send a filename to this service action, use the current file
            if ((requestedFile == null || requestedFile.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                requestedFile = currentFilename;
            }
            // With ONLY_IF_CHANGED true the map is saved only if isDirty; without the extra it is
            // saved unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra("com.oblario.motuo.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveFile(requestedFile);
            }
        } else if (intentAction.equals("com.oblario.motuo.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE; an empty result is ignored by startLoad.
            String requestedFile = intent.getStringExtra("com.oblario.motuo.extra.FILENAME");

            // if caller didn't send a filename to this service action, use the current file
            if ((requestedFile == null || requestedFile.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                requestedFile = currentFilename;
            }

            // startLoad() ignores a file that is already being loaded
            startLoad(requestedFile);
        } else if (intentAction.equals("com.oblario.motuo.AudioCache.action.SET_ITEM")) {
            // nothing yet
        } else if (intentAction.equals("com.oblario.motuo.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false and a missing autoplay intent to null,
            // matching the plain download entry point.
            startDownload(intent.getStringExtra("com.oblario.motuo.extra.FROM_URI"),
                            intent.getBooleanExtra("com.oblario.motuo.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.oblario.motuo.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.oblario.motuo.extra.AUTOPLAY_INTENT"));
        } else if (intentAction.equals("com.oblario.motuo.AudioCache.action.DELETE")) {
            // The result of the delete request is not reported back to the caller of this action.
            deleteCachedFile(intent.getStringExtra("com.oblario.motuo.extra.FROM_URI"));
        }

        // START_NOT_STICKY lets the system leave the service stopped after killing it, rather than
        // recreating it with no intent.
        return START_NOT_STICKY;
    }

    /**
     * Handles FileDownloader events when they belong to the current file, judged by the
     * AUDIO_CACHE_FILENAME stamped on each download request, or when the current map holds the
     * key. The action checks are separate ifs, but an intent has one action, so at most one block
     * runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            // A missing extra leaves isCurrent false, so the event is then handled only if the
            // current map holds the key.
            String optionalFilename = intent.getStringExtra("com.oblario.motuo.extra.AUDIO_CACHE_FILENAME");
            if (optionalFilename != null && optionalFilename.equals(currentFilename)) {
                isCurrent = true;
            }

            if ("com.oblario.motuo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.oblario.motuo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The key is added to pendingDownloads even when this service instance did not
                    // start it, so the later result lowers the counter.
                    if (isCurrent || cache.hasItem(key)) {
                        String cachePath = intent.getStringExtra("com.oblario.motuo.extra.TO_PATH");

                        cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(key);

                        // send a downloading status broadcast
                        Intent outBroadcast = new Intent();
                        outBroadcast.setAction("com.oblario.motuo.AudioCache.broadcast.DOWNLOADING");
                        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        outBroadcast.putExtra("com.oblario.motuo.extra.FROM_URI", key);
                        outBroadcast.putExtra("com.oblario.motuo.extra.TO_PATH", cachePath);
                        localBroadcastManager.sendBroadcast(outBroadcast);
                    }
                }
            }

            if ("com.oblario.motuo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.oblario.motuo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.hasItem(key)) {
                        String cachePath = intent.getStringExtra("com.oblario.motuo.extra.TO_PATH");

                        // mark the cache map entry as downloaded
                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);

                        // fire the autoplay intent if one was requested
                        boolean autoplayNow = intent.getBooleanExtra("com.oblario.motuo.extra.AUTOPLAY", false);
                        // The PendingIntent travels from startDownload through FileDownloader and
                        // back; a cancelled one is ignored, and the download still completes
                        // normally.
                        if (autoplayNow) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.oblario.motuo.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        // Computed before the key is removed below; after removal
                        // isPendingDownload would return false and the counter would never drop.
                        boolean updateCounters = (isCurrent || isPendingDownload(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // send a downloaded status broadcast
                        broadcastDownloaded(key, cachePath);

                        // Example: two started downloads make activeDownloads 2; the first
                        // DOWNLOADED leaves 1, the second reaches 0, which saves a changed map and
                        // leaves the foreground state, removing the notification.
                        if (updateCounters) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download started under another file, that file's map is updated
                    // through AudioCacheUpdater with the file name, key and path; this happens
                    // even when the current map also had the key, and only when all three are
                    // non-empty.
                    if (!isCurrent) {
                        String cachePath = intent.getStringExtra("com.oblario.motuo.extra.TO_PATH");
                        if (optionalFilename != null && !optionalFilename.isEmpty()
                                && key != null && !key.isEmpty()
                                && cachePath != null && !cachePath.isEmpty()) {
                            Intent updaterIntent =
                                    new Intent("com.oblario.motuo.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            AudioCacheService.this.getApplicationContext(),
                                            AudioCacheUpdater.class);
                            // Copying all extras first lets the three explicit extras below
                            // override any extras of the same name.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.oblario.motuo.extra.AUDIO_CACHE_FILENAME", optionalFilename);
                            updaterIntent.putExtra("com.oblario.motuo.extra.KEY", key);
                            updaterIntent.putExtra("com.oblario.motuo.extra.PATH", cachePath);
                            // Started as a foreground service, like the saver, through
                            // ContextCompat.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.oblario.motuo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.oblario.motuo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.hasItem(key)) {
                        long currentBytes = intent.getLongExtra("com.oblario.motuo.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.oblario.motuo.extra.TOTAL_BYTES", 0L);
                        String cachePath = intent.getStringExtra("com.oblario.motuo.extra.TO_PATH");
                        String displayName = "";

                        // Shows the base name of the target path, e.g. "/files/audio/x.mp3" gives
                        // "x.mp3"; a path with no separator is shown whole, and a null path shows
                        // "".
                        if (cachePath != null) {
                            displayName = cachePath;
                            int baseNameIndex = cachePath.lastIndexOf('/');
                            if (baseNameIndex < 0) baseNameIndex = cachePath.lastIndexOf('\\');
                            if (baseNameIndex >= 0) displayName = cachePath.substring(baseNameIndex+1);
                        }

                        // Byte counts from the extras, default 0, are cast to int for setProgress,
                        // with the total as maximum and the current count as progress.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(displayName)
                                        .setProgress((int)totalBytes, (int)currentBytes, false)
                                        .build();

                        // Same id as startForeground, so the foreground notification is updated in
                        // place.
                        notificationManager.notify(
                                R.id.audio_download_notification, notification);
                    }
                }
            }

            // Same bookkeeping as DOWNLOADED, but with no DOWNLOADED broadcast, no autoplay and no
            // hand-off to the updater.
            if ("com.oblario.motuo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.oblario.motuo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.hasItem(key)) {
                        cache.setState(key, CacheItem.CacheState.CANCELLED);

                        // Again read before removal, for the same reason as in the DOWNLOADED
                        // block.
                        boolean updateCounters = (isCurrent || isPendingDownload(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        if (updateCounters) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.oblario.motuo.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.oblario.motuo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.hasItem(key)) {
                        cache.setState(key, CacheItem.CacheState.ERROR);
                        // The downloader's message text goes into FILE of the ERROR broadcast;
                        // with no message the generic broadcastError is sent instead.
                        String alertMessage = intent.getStringExtra("com.oblario.motuo.extra.ERROR_MESSAGE");
                        if (alertMessage != null && alertMessage.length() > 0) {
                            // send a file error broadcast with the alert message
                            Intent errorBroadcast = new Intent();
                            errorBroadcast.setAction("com.oblario.motuo.AudioCache.broadcast.ERROR");
                            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            errorBroadcast.putExtra("com.oblario.motuo.extra.FILE",
                                    alertMessage);
                            localBroadcastManager.sendBroadcast(errorBroadcast);
                        } else {
                            // send a generic error broadcast
                            broadcastError();
                        }

                        // The error ends the download for the counter just as a finish does, so a
                        // failed last download still saves and leaves the foreground state.
                        boolean updateCounters = (isCurrent || isPendingDownload(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        if (updateCounters) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belong to another file. The counter
     * drops only while the key is still pending, so a download already counted by the
     * FileDownloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.oblario.motuo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.oblario.motuo.extra.KEY");
                if (key != null && key.length() > 0) {
                    String cachePath = intent.getStringExtra("com.oblario.motuo.extra.PATH");

                    // Autoplay fires here as well, for the downloads that were passed on to the
                    // updater.
                    boolean autoplayNow = intent.getBooleanExtra("com.oblario.motuo.extra.AUTOPLAY", false);
                    if (autoplayNow) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.oblario.motuo.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }

                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, cachePath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        // Keys that are no longer pending still get a DOWNLOADED broadcast,
                        // without touching the counter.
                        broadcastDownloaded(key, cachePath);
                    }
                }
            } else if ("com.oblario.motuo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast; it only lowers the counter if the key was
                // still pending.
                String key = intent.getStringExtra("com.oblario.motuo.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.oblario.motuo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Errors are handled like cancels, with no error broadcast.
                String key = intent.getStringExtra("com.oblario.motuo.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Used by both the downloader and the updater paths, with the source URI as key and the local
     * file path.
     */
    void broadcastDownloaded(String key, String cachePath) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.oblario.motuo.AudioCache.broadcast.DOWNLOADED");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra("com.oblario.motuo.extra.FROM_URI", key);
        outBroadcast.putExtra("com.oblario.motuo.extra.TO_PATH", cachePath);
        localBroadcastManager.sendBroadcast(outBroadcast);
    }

    /**
     * Sent on successful deletions, both from deleteCachedFile and through cacheCallback.
     */
    void broadcastDeleted(String key, String cachePath) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction("com.oblario.motuo.AudioCache.broadcast.DELETED");
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra("com.oblario.motuo.extra.FROM_URI", key);
        outBroadcast.putExtra("com.oblario.motuo.extra.TO_PATH", cachePath);
        localBroadcastManager.sendBroadcast(outBroadcast);
    }

    /**
     * FILE holds the source URI and ERROR_MESSAGE the text, the reverse of the download error
     * path, which puts the text in FILE.
     */
    void broadcastFileError(String fromUri, String error) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.oblario.motuo.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.oblario.motuo.extra.ERROR_MESSAGE", error);
        errorBroadcast.putExtra("com.oblario.motuo.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * False for a null key and while the set is null, which is how an empty set is held.
     */
    boolean isPendingDownload(String downloadKey) {
        boolean result = pendingDownloads != null && downloadKey != null
                && pendingDownloads.contains(downloadKey);
        return result;
    }

    /**
     * Makes newPath the current file; newPath must not be null. With no map at all, as after
     * onDestroy, a fresh placeholder starts loading; the same name does nothing; otherwise the
     * current map is registered and saved under its own name before the switch.
     */
    public void switchFile(String newPath) {
        // caller should make sure we don't do this if there is no file to show
        if (newPath.length() > 0) {
            if (cache == null) {
                setCurrentFile(newPath, false);
            } else if (!newPath.equals(currentFilename)) {
                // only switch files if we are showing a different file
                boolean initialLoad = true;

                // A first file keeps the entries gathered so far, because initialLoad stays true
                // and setCurrentFile merges them. Example: switching from "" to A keeps them;
                // switching from A to B starts B with an empty placeholder.
                if (currentFilename != null && currentFilename.length() > 0) {
                    initialLoad = false;

                    // register and save the current file before switching
                    putCache(currentFilename, cache);
                    // saveFile saves even an unchanged map; startSave skips it if the same name is
                    // already being saved.
                    saveFile(currentFilename);
                }

                setCurrentFile(newPath, initialLoad);
            }
        }
    }

    /**
     * Entry point from ActivityTask: no overwrite, no autoplay and no play intent.
     */
    @Override
    public boolean download(String downloadKey) {
        return startDownload(downloadKey, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or
     * handed to FileDownloader; false for a null map, an empty key or no network. A cached entry
     * whose file is gone is downloaded again.
     */
    public boolean startDownload(String downloadKey,
                                 boolean overwriteFile,
                                 boolean autoPlay,
                                 PendingIntent playIntent) {
        // make sure it isn't in the queue to avoid queueing it again
        if (isPendingDownload(downloadKey)) return true;

        if (cache != null && downloadKey != null && downloadKey.length() > 0) {
            // figure out if we are already in the cache
            if (!overwriteFile && cache.isCached(downloadKey)) {
                // With overwriteFile false, an item marked cached short-circuits here only if its
                // file still exists.
                String cachePath = cache.getPath(downloadKey);

                // we are done, so update status and broadcast an alert
                File targetFile = new File(cachePath);
                if (targetFile.exists()) {
                    // The item goes back to READY and clients get ALREADY_IN_CACHE instead of a
                    // DOWNLOADED broadcast.
                    cache.setState(downloadKey, CacheItem.CacheState.READY);

                    // the file is already cached, so send out a broadcast
                    Intent outBroadcast = new Intent();
                    outBroadcast.setAction("com.oblario.motuo.AudioCache.broadcast.ALREADY_IN_CACHE");
                    outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    outBroadcast.putExtra("com.oblario.motuo.extra.FROM_URI", downloadKey);
                    outBroadcast.putExtra("com.oblario.motuo.extra.TO_PATH", cachePath);
                    localBroadcastManager.sendBroadcast(outBroadcast);

                    return true;
                }

                // else fall through and reacquire it
            }

            // call out to FileDownloader if (and only if) we have a network
            if (NetworkUtils.isNetworkAvailable()) {
                // QUEUED is set before the request starts, so cancelDownload can cancel it right
                // away.
                cache.setState(downloadKey, CacheItem.CacheState.QUEUED);

                // make sure the cache directory exists
                File cacheDir = new File(cache.getDirectory());
                // The result of mkdirs is ignored; it is also false when the directory already
                // exists.
                cacheDir.mkdirs();

                // got a reserved cache file name, so fire off the download intent
                String downloadPath = cache.getDownloadPath(downloadKey);
                // The reserved path is stored on the item before the request, so getCachedPath
                // returns the target while the download runs.
                cache.setPath(downloadKey, downloadPath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.oblario.motuo.extra.FROM_URI", downloadKey);
                downloaderIntent.putExtra("com.oblario.motuo.extra.TO_PATH", cache.getPath(downloadKey));
                downloaderIntent.putExtra("com.oblario.motuo.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.oblario.motuo.extra.AUTOPLAY", autoPlay);
                // The receiver compares the AUDIO_CACHE_FILENAME of each downloader broadcast with
                // currentFilename, so a download can be matched to its file after a switch.
                downloaderIntent.putExtra("com.oblario.motuo.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.oblario.motuo.extra.TIMESTAMP", System.currentTimeMillis());

                // pass an already built pending intent along with the download
                if (playIntent != null) {
                    downloaderIntent.putExtra("com.oblario.motuo.extra.AUTOPLAY_INTENT", playIntent);
                }

                // don't overwrite an existing file
                downloaderIntent.putExtra("com.oblario.motuo.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.oblario.motuo.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                // Built with empty text; PROGRESS broadcasts fill in the file name later.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // go foreground while downloads are active
                activeDownloads++;
                // The counter rises before startForeground; each counted finish, cancel or error
                // lowers it, and stopForeground runs only when it reaches zero.
                startForeground(R.id.audio_download_notification, notification);

                // pass the download off to FileDownloader
                startService(downloaderIntent);

                // remember the download as pending
                addPendingDownload(downloadKey);

                // The key becomes pending after the request starts; a later DOWNLOADING adds it
                // again harmlessly.
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the request was taken: a cached key with an empty path, a missing file,
     * which is marked not downloaded at once, or an existing file queued for background deletion.
     * Returns false for a null map, an empty key, an uncached key or no network.
     */
    public boolean deleteCachedFile(String downloadKey) {
        boolean result = false;
        if (cache != null && downloadKey != null && downloadKey.length() > 0
                && NetworkUtils.isNetworkAvailable()) {
            if (cache.isCached(downloadKey)) {
                String downloadPath = cache.getPath(downloadKey);
                if (downloadPath != null && downloadPath.length() > 0) {
                    File targetFile = new File(downloadPath);
                    if (targetFile.exists()) {
                        // delete the cached file through FileDeleter and report the result
                        final String fromUri = downloadKey;
                        final String toPath = downloadPath;
                        // onDestroy may null the field before the result arrives
                        final AudioCacheMap deletedFrom = cache;
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean deleted) {
                                if (deleted) {
                                    deletedFrom.setDownloaded(fromUri, false);
                                    deletedFrom.setState(fromUri, CacheItem.CacheState.READY);

                                    // send a status broadcast to let everyone in the app know
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    // something happened during the file deletion
                                    broadcastFileError(fromUri,
                                            getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });

                        // Runs in the background; true below means the delete started, and the
                        // outcome arrives later as a DELETED or ERROR broadcast.
                        deleter.execute(downloadPath);

                        result = true;
                    } else {
                        // The file is already gone, so the item is updated at once and no DELETED
                        // broadcast is sent.
                        cache.setDownloaded(downloadKey, false);
                        cache.setState(downloadKey, CacheItem.CacheState.READY);
                        result = true;
                    }
                } else {
                    // With no stored path there is nothing to delete, and the item is left
                    // unchanged.
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean hasItem(String downloadKey) {
        return ((cache != null) && cache.hasItem(downloadKey));
    }

    /**
     * Returns CacheItem.empty() rather than null when no map exists.
     */
    public CacheItem getCacheItem(String downloadKey) {
        return (cache != null) ? cache.getItem(downloadKey) : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return ((cache != null) && cache.isCached(key));
    }

    /**
     * Returns "" rather than null when no map exists.
     */
    public String getCachedPath(String key) {
        return (cache != null) ? cache.getPath(key) : "";
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; nothing changes here, and the FileDownloader
     * CANCELLED broadcast later updates the state and the counter.
     */
    public void cancelDownload(String downloadKey) {
        // cancel this download if it's pending
        if (cache != null && downloadKey != null && downloadKey.length() > 0) {
            CacheItem.CacheState currentState = cache.getState(downloadKey);
            if (currentState == CacheItem.CacheState.QUEUED
                    || currentState == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.oblario.motuo.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.oblario.motuo.extra.FROM_URI", downloadKey);
                cancelIntent.putExtra("com.oblario.motuo.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name lets the resulting CANCELLED broadcast be matched through
                // isCurrent.
                cancelIntent.putExtra("com.oblario.motuo.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(cancelIntent);
            }
        }
    }

    public void setDownloaded(String downloadKey, boolean downloaded) {
        if (cache != null) {
            // Does nothing when no map exists, as between onDestroy and a later switchFile.
            cache.setDownloaded(downloadKey, downloaded);
        }
    }

    public void setStatus(String downloadKey, CacheItem.CacheState status) {
        if (cache != null) {
            // Delegates to setState; does nothing when no map exists.
            cache.setState(downloadKey, status);
        }
    }

    /**
     * Declared before the cache field because Java runs field initializers in textual order;
     * placed after it, the cache initializer would receive null.
     */
    private AudioCacheMap.DeleteListener cacheCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String filename, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filename);
            } else {
                // something happened during the file deletion
                broadcastFileError(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Created at construction with the delete listener; onCreate adds the item listener,
     * setCurrentFile replaces it on file switches, and onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheCallback);

    /**
     * Installed as cacheListener on every map that becomes current.
     */
    private CacheListener cacheItemListener = new CacheListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // any status change marks the cache as changed
            lastChangeTime = System.currentTimeMillis();

            // broadcast the status change
            Intent outBroadcast = new Intent();
            // The item key goes in the FILE extra and the state name in STATUS.
            outBroadcast.setAction("com.oblario.motuo.AudioCache.broadcast.STATUS_CHANGE");
            outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            outBroadcast.putExtra("com.oblario.motuo.extra.STATUS", status.name());
            outBroadcast.putExtra("com.oblario.motuo.extra.FILE", key);
            localBroadcastManager.sendBroadcast(outBroadcast);

            // Called after the broadcast, so local receivers and the optional listener both see
            // every change.
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    /**
     * Requests a merge of filename's stored map into the current one, skipped for the current file
     * and for names flagged by markNotFound; filename must not be null. The merge, deletion and
     * flagging happen in the loader receiver when LOADED arrives, and loadingFilename is left
     * alone, so a regular load can run alongside.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // A missing flag reads as false, so a file is merged until a merge or a
                    // FILE_NOT_FOUND result flags it.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.oblario.motuo.extra.FILENAME", filename);
                    // This extra marks the request as a merge, so the loader receiver takes the
                    // merge branch for its results.
                    loaderIntent.putExtra("com.oblario.motuo.extra.MERGE_AND_DELETE", true);

                    startService(loaderIntent);
                }
            }
        }
    }
}
