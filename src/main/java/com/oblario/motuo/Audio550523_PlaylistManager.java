/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request records its progress as a PlaylistStatus, both in a field and in private shared
 * preferences, and reports its outcome through LocalBroadcastManager. A load reads a file through
 * a Playlist.PlaylistLoader, checks the file's age and stores the playlist in a static field. An
 * expand then builds a larger playlist from that stored playlist plus string-array resources and
 * can save it, while a save writes whatever the static field holds. Cancel intents are handled in
 * onStartCommand on the main thread, which sets volatile state that the worker thread checks
 * between steps.
 */
package com.oblario.motuo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Loads, expands and saves playlists; the current state is kept in shared
 * preferences and results are reported through local broadcasts.
 */
public class Audio550523_PlaylistManager extends IntentService {

    /**
     * Outcome actions sent through the local broadcast manager: LOADED carries the filename and
     * playlist id, NOT_LOADED carries the status name and filename, EXPANDED carries the playlist
     * id, and SAVED carries the filename.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.oblario.motuo.Audio550523.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.oblario.motuo.Audio550523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.oblario.motuo.Audio550523.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.oblario.motuo.Audio550523.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Carries EXTRA_KEY_STATUS with the current status name, plus the filename or playlist id when
     * the failing request had one.
     */
    public static final String BROADCAST_ERROR = "com.oblario.motuo.Audio550523.PlaylistManager.broadcast.ERROR";
    // Extras' Keys
    public static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.oblario.motuo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_KEY_FILENAME = "com.oblario.motuo.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_KEY_PLAYLIST_ID = "com.oblario.motuo.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the string arrays used by EXPAND; they are read as int extras with 0 as the
     * default.
     */
    public static final String EXTRA_KEY_FILES_RES_ID = "com.oblario.motuo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_KEY_TITLES_RES_ID = "com.oblario.motuo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.oblario.motuo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.oblario.motuo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the EXPAND intent's filename is not the empty string.
     */
    public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.oblario.motuo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_KEY_STATUS = "com.oblario.motuo.PlaylistManager.extra.STATUS";

    /**
     * Names the shared preferences file that holds the status, and also serves as the prefix
     * returned by getActionPrefix.
     */
    private static final String PREFS_NAME = "com.oblario.motuo.Audio550523.PlaylistManager";
    // SharedPreferences keys
    private static final String STATUS = "STATUS";
    // Actions (Intent)
    private static final String ACTION_LOAD = "com.oblario.motuo.Audio550523.PlaylistManager.action.LOAD";
    /**
     * Unlike LOAD, these actions have no factory method in this class, so callers build their
     * intents directly.
     */
    private static final String ACTION_EXPAND = "com.oblario.motuo.Audio550523.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.oblario.motuo.Audio550523.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand before queuing; when the intent later reaches onHandleIntent,
     * nothing further happens.
     */
    private static final String ACTION_CANCEL = "com.oblario.motuo.Audio550523.PlaylistManager.action.CANCEL";

    // Most recently loaded or expanded playlist
    private static Playlist loadedPlaylist;
    /**
     * Written on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * no code here sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value persisted by setStatus; broadcastError and the NOT_LOADED broadcast read
     * this field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load or save, so that onStartCommand and onDestroy can reach the loader
     * currently in use and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name given to super becomes the name of the worker thread.
     */
    public Audio550523_PlaylistManager() {
        super("Audio550523_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which makes loadPlaylist skip the staleness check, so any readable file
     * is accepted regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent startIntent = new Intent(ACTION_LOAD, null, context, Audio550523_PlaylistManager.class);
        startIntent.putExtra(EXTRA_KEY_FILENAME, filename);
        startIntent.putExtra(Audio550523_PlaylistManager.EXTRA_KEY_MAX_AGE_MILLISECS, 0l);
        return startIntent;
    }

    /**
     * Returns the playlist only when the load succeeds and passes the age check; otherwise it
     * returns null with the reason left in status. The current time is taken before load, so age
     * is measured from the start of the request. For example, with maxAge 86400000 and a timestamp
     * two days old, age is 172800000, which is greater than maxAge, so the result is STALE and
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load returns without touching status, which stays LOADING,
                // so the caller's NOT_LOADED broadcast reports LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    return null;
                }
                long age = now - playlistStore.timestamp;
                // A maxAge of 0 or less disables the check. A negative age, meaning a timestamp
                // later than the start time, also counts as stale.
                if (maxAge > 0l) {
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = playlistStore.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the result in the static field
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the preferences hold no status. A stored string that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Prefixes are built from the preferences name with a trailing dot, which gives
     * "com.oblario.motuo.Audio550523.PlaylistManager.".
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE works on, without
     * running a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED, broadcasts,
     * and returns early. An invalid argument or an IOException falls through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached either for invalid arguments or after an IOException, because only the success
        // path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply so the value is on disk before the method returns, which lets
     * readStatus in other components see it immediately.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this method or the
     * broadcast reports the previous state.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_KEY_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it answers from any component, even while the service is not
     * running.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast in onHandleIntent and
        // savePlaylist goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled unless a save is in progress, so stopping the service does
        // not cancel a save that is already underway. A running or pending expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Entry point for load/expand/save/cancel-loading Intents
     *
     * @param intent Intent for one of the above actions
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored, and an unknown action changes neither the status nor the
        // broadcasts.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // A missing extra means a one-day limit,
                // while createLoadIntent sends 0, which turns the age check off entirely.
                final long maxAge = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename ends with ERROR_LOADING before any loader is
                // created.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation from three places counts here: the service flag, the loader,
                    // and an expander, which may be left over from an earlier EXPAND.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on a successful,
                                // non-cancelled load, so EXPAND and SAVE keep working on the
                                // previous one otherwise.
                                Audio550523_PlaylistManager.loadedPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING after a cancelled or failed load.
                            broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist from an earlier LOAD. With no prior load
                // it ends in ERROR_EXPANDING.
                Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    // The id is captured before expansion so the error broadcasts can name the
                    // playlist even when no expanded playlist is built.
                    final String playlistId = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // A null filename passes this test, so the flag can be true; savePlaylist then
                    // rejects the null and reports ERROR_SAVING.
                    boolean saveAfterExpandingFlag = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // The four arrays are passed together to addTracks, which is
                                // expected to pair them up by position.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata so the expanded playlist
                                // keeps its folder, author, artwork, description and version.
                                expander.folder = currentPlaylist.folder;
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;
                                expander.description = currentPlaylist.description;
                                expander.version = currentPlaylist.version;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel that arrives during addTracks or build
                    // takes precedence over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one, so a later SAVE
                            // writes the expanded version.
                            Audio550523_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpandingFlag) {
                            // Runs on the same worker thread after the EXPANDED broadcast, so
                            // listeners hear of the expansion before the save result.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and set again inside savePlaylist; with invalid arguments the status
                // moves straight on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // Saves the static playlist from the last successful load or expand, or from
                // setLoadedPlaylist; if none exists, the result is ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy and its own cancellation of the
                // loader and expander.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
