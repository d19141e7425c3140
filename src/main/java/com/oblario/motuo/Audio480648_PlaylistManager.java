/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from four string-array resources, and SAVE writes the
 * current playlist to a file. Each step stores a PlaylistStatus in a field and in shared
 * preferences, so the static getStatus and is* helpers can read progress from any context. Results
 * go out as local broadcasts, and a loaded or expanded playlist replaces the static
 * currentPlaylist before its broadcast. CANCEL is handled in onStartCommand on the main thread, so
 * it can flag the running loader and expander while the worker is busy.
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

public class Audio480648_PlaylistManager extends IntentService
{
  /**
   * Shared by all instances and by callers through the static getter and setter; LOAD and EXPAND
   * replace it on success, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy use these on the main thread while
   * onHandleIntent runs on the worker. The loader field is reused for saving, so a CANCEL also
   * reaches a save.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio480648_PlaylistManager()
  {
    super("Audio480648_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check; a LOAD intent without this extra gets one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio480648_PlaylistManager.class);
    intent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.oblario.motuo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled or fails, the file is missing, I/O fails or the data
   * is too old. Those last three set NOT_FOUND, ERROR_LOADING or STALE; the first two leave the
   * status as the caller set it.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistLoader;
    Playlist playlist = null;
    if (loader != null)
    {
      try
      {
        // The clock is read before loading, so the age is measured from when the request started.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          long age = now - this.playlistLoader.timestamp;
          // A max age of 0 or less skips this check, and a negative age (a timestamp in the
          // future) also counts as stale. For example, a max age of 86,400,000 ms and a file
          // stamped two days earlier give an age of 172,800,000, so the result is STALE and null.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistLoader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // A missing file becomes NOT_FOUND instead of ERROR_LOADING. This catch must come before
        // the IOException one because FileNotFoundException is its subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status persisted by setStatus, so other components can check progress without a
   * reference to the service. The result is UNKNOWN if nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.oblario.motuo.Audio480648.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    // EXPANDING counts as loading here, and isSaving counts it as saving too, since an expand may
    // end with a save.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  public static String getActionPrefix()
  {
    return "com.oblario.motuo.Audio480648.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException each end as ERROR_SAVING with an
   * error broadcast. Only a completed save sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so static readers see the new status before the next step or
   * broadcast.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.oblario.motuo.Audio480648.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra lets receivers tell cancellation from failure; the file name and playlist id
   * are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.oblario.motuo.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.oblario.motuo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is loading or saving is cancelled here unless the status is SAVING, which lets
    // a save run to completion. A running or pending expander is cancelled in either case.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.oblario.motuo.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation outranks the result. If CANCEL arrived, or the loader or expander is
          // marked cancelled, any loaded playlist is dropped and CANCELLED_LOADING is reported.
          if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (loadedPlaylist == null)
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              // Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or still
              // LOADING when the loader reported a failure.
              notLoadedIntent.putExtra("com.oblario.motuo.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME", fileName);
              this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else
            {
              if (loadedPlaylist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Set before the broadcast so receivers that call getCurrentPlaylist get the new
                // playlist.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.oblario.motuo.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          // Taken before expanding so error broadcasts can name the source playlist.
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Each id must name a string-array resource; the default 0 names none.
          int filesResId = intent.getIntExtra("com.oblario.motuo.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.oblario.motuo.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.oblario.motuo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.oblario.motuo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, so a requested save then gets null and ends as
          // ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.oblario.motuo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            expandedPlaylist = null;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander builder = this.playlistExpander;
                // The result keeps the source's id, title, folder, description, category, source
                // and options; only its tracks come from the four arrays.
                builder.folder = sourcePlaylist.folder;
                builder.description = sourcePlaylist.description;
                builder.category = sourcePlaylist.category;
                builder.source = sourcePlaylist.source;
                builder.options = sourcePlaylist.options;
                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancelled expander overrides a built result, and currentPlaylist keeps the source
          // playlist.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.oblario.motuo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving moves the status from EXPANDED to SAVED or ERROR_SAVING and sends a second
            // broadcast.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME"));
      }
      else if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would see
    // CANCEL only after the current job finished. The cancelled flag is never cleared in this
    // class.
    if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
