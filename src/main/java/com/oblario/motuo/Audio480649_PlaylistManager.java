/*
 * Runs playlist work in the background: it loads a playlist file, expands the current playlist
 * with tracks from string-array resources, and saves it, reporting each outcome through local
 * broadcasts. onHandleIntent handles requests one at a time on the worker thread, while
 * onStartCommand acts on ACTION_CANCEL at once by flagging the loader or expander in use. Each
 * status change goes through setStatus, which also persists it so the static helpers can read it
 * from any context. The last loaded or expanded playlist sits in a static field that the expand
 * and save actions read.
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

public class Audio480649_PlaylistManager extends IntentService {
  /**
   * Each action is the shared prefix plus a suffix, e.g. ACTION_LOAD is
   * "com.oblario.motuo.Audio480649.PlaylistManager.action.LOAD".
   */
  static final String ACTION_LOAD = getPrefix() + "action.LOAD";
  static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
  static final String ACTION_SAVE = getPrefix() + "action.SAVE";
  static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

  public static String getPrefix() {
    return "com.oblario.motuo.Audio480649.PlaylistManager.";
  }


  /**
   * These go through LocalBroadcastManager, so only receivers registered in this app's process get
   * them; each carries CATEGORY_DEFAULT.
   */
  public static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

  public static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
  static final String ERROR = getPrefix() + "broadcast.ERROR";
  static final String EXTRA_FILENAME = "com.oblario.motuo.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID = "com.oblario.motuo.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Zero or a negative value accepts a saved playlist of any age.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.oblario.motuo.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS = "com.oblario.motuo.PlaylistManager.extra.STATUS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblario.motuo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILES_RES_ID = "com.oblario.motuo.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.oblario.motuo.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblario.motuo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblario.motuo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private LocalBroadcastManager broadcaster;
  /**
   * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
   * hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * broadcastError reports this value, so a status must be set before an error is broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it is shared beyond one intent; set by ACTION_LOAD, ACTION_EXPAND and
   * setCurrentPlaylist, and read by ACTION_EXPAND and ACTION_SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Kept in fields so onStartCommand and onDestroy can cancel them from the main thread while the
   * worker is using them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio480649_PlaylistManager() {
    super("Audio480649_PlaylistManager");
  }


  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        Audio480649_PlaylistManager.ACTION_LOAD,
        null, context, Audio480649_PlaylistManager.class);

    intent.putExtra(Audio480649_PlaylistManager.EXTRA_FILENAME, filename);
    // A max age of 0 turns off the freshness check in loadPlaylist, so a load built here accepts
    // the file however old it is.
    intent.putExtra(Audio480649_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Returns a playlist only when the file loads without being cancelled or failing and passes the
   * age check; otherwise it returns null, with the reason left in status.
   */
  private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long loadStartTimestamp = System.currentTimeMillis();

        loader.load(this, filePath);
        if (!(loader.isCancelled() || loader.hasFailed())) {
            // Age runs from the loader's timestamp to the start of this load: e.g. a timestamp 2
            // hours old gives 7,200,000 ms, which passes the one-day limit of 86,400,000 ms.
            long ageMilliSecs = loadStartTimestamp - loader.timestamp;
            // A negative age, meaning a timestamp later than the load start, counts as stale
            // unless the limit is zero or less.
            if (maxAgeMillisecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMillisecs)) {
              playlist = loader.createPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(playlist);
            } else {
              setStatus(PlaylistStatus.STALE);
            }
          }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is caught before its parent IOException, so a missing file is
        // reported as NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status that setStatus persisted, so code outside the service can check it; returns
   * UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The file name is the prefix without its trailing dot:
    // "com.oblario.motuo.Audio480649.PlaylistManager".
    SharedPreferences prefs = contextWrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null or empty path, or an IOException, ends in ERROR_SAVING and an error broadcast; success
   * sets SAVED and broadcasts PLAYLIST_SAVED with the path.
   */
  private void savePlaylist(Playlist playlist, String filePath) {
    if (playlist != null && filePath != null && !"".equals(filePath)) {
      setStatus(PlaylistStatus.SAVING);
      try {
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        loader.save(this, filePath);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filePath);
        broadcaster.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filePath, null);
  }

  /**
   * commit() writes synchronously under key "STATUS", so a getStatus call made right after sees
   * the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Filename and playlist id are added only when non-null, so receivers must allow either one to
   * be absent.
   */
  private void broadcastError(String filePath, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filePath != null)   intent.putExtra(EXTRA_FILENAME, filePath);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running load or save is marked cancelled on shutdown, except while status is SAVING.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();

    super.onDestroy();
  }

  /**
   * Each branch sets a starting status, does its work, then sets a final status and broadcasts the
   * outcome.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist;

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the limit defaults to one day; createLoadIntent instead always sets 0.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (fileName != null && !"".equals(fileName)) {
          playlist = loadPlaylist(fileName, maxAgeMillisecs);
          // Cancellation overrides a completed load: the flag from onStartCommand, or a cancelled
          // loader or expander, turns the result into CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          }
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Holds the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
            // failed without throwing.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Taken as a snapshot so that errors report the source's id even after currentPlaylist is
        // replaced.
        final Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          final String currentPlaylistId = sourcePlaylist.id;
          // A missing extra gives resource id 0, and getStringArray throws
          // Resources.NotFoundException for it, so callers must supply all four ids.
          final int filesResId = intent.getIntExtra(Audio480649_PlaylistManager.EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(Audio480649_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(Audio480649_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(Audio480649_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
          final String replacePlaylistFileName = intent.getStringExtra(Audio480649_PlaylistManager.EXTRA_FILENAME);
          // A null filename passes the empty-string test, so a save is still attempted and
          // savePlaylist then reports ERROR_SAVING.
          final boolean doSavePlaylist = !"".equals(replacePlaylistFileName) &&
              intent.getBooleanExtra(Audio480649_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

          playlist = null;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
          } else if (sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (expander != null) {
                String[] files       = resources.getStringArray(filesResId);
                String[] titles      = resources.getStringArray(titlesResId);
                String[] desc        = resources.getStringArray(descriptionsResId);
                String[] trackTypes  = resources.getStringArray(trackTypesResId);
                expander.folder = sourcePlaylist.folder;
                expander.fileRef = sourcePlaylist.fileRef;
                expander.descRef = sourcePlaylist.descRef;
                expander.titleRef = sourcePlaylist.titleRef;
                expander.typeRef = sourcePlaylist.typeRef;
                playlist = expander.addTracks(files,titles,desc,trackTypes).build();
              }
            }
          }
          // A cancel that arrives during expansion is caught here and discards whatever build()
          // returned.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
            return;
          }
          if (playlist != null) {
            // AudioService learns of the expansion before PLAYLIST_EXPANDED goes out, and a
            // requested save happens only after that broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            if (doSavePlaylist) {
              savePlaylist(playlist, replacePlaylistFileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whichever playlist ACTION_LOAD or ACTION_EXPAND last stored; if there is none,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(Audio480649_PlaylistManager.EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while
   * onHandleIntent is still busy. The cancel intent is still passed to super and later reaches
   * onHandleIntent, which ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
