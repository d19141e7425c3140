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
 * a service on a separate handler thread: loading, expanding and saving
 * playlists.
 */
public class Audio480647_PlaylistManager extends IntentService {
	/** Action string. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/** Action string. */	
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/** Action string. */	
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/** Action string. */	
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/** Key extra. */	
	private static final String EXTRA_FILES_RES_ID = "com.oblario.motuo.PlaylistManager.extra.FILES_RES_ID";

	/** Key extra. */	
	private static final String EXTRA_TITLES_RES_ID = "com.oblario.motuo.PlaylistManager.extra.TITLES_RES_ID";

	/** Key extra. */	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblario.motuo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Key extra. */	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblario.motuo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		
	/** Key extra. */	
	private static final String EXTRA_FILENAME = "com.oblario.motuo.PlaylistManager.extra.FILENAME";
	
	/** Key extra. */
	private static final String EXTRA_STATUS = "com.oblario.motuo.PlaylistManager.extra.STATUS";
	
	/** Key extra. */	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.oblario.motuo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Key extra. */
	private static final String EXTRA_PLAYLIST_ID = "com.oblario.motuo.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Key extra. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblario.motuo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Broadcast string indcating that the playlist was loaded successfully. */
	private static final String BCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/** Broadcast string indicating that the playlist was not loaded due to 
	 * an error. */
	private static final String BCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcast string indicating that the playlist was saved. */
	private static final String BCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/** Broadcast string indicating that the playlist was expanded. */
	private static final String BCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";		
				
	/** Broadcast string indicating that an error occurred in an operation. */
	private static final String BCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/** 
	 * Name of the shared preferences file for storing playlist status.
	 */
	private static final String PREFS_FILENAME = getActionPrefix().substring(0, 
			getActionPrefix().length() - 1);
		
	/**
	 * Key under which setStatus stores the enum name. The file name is the action prefix without
	 * its trailing dot: com.oblario.motuo.Audio480647.PlaylistManager.
	 */
	private static final String PREF_STATUS = "STATUS";	
	
	/** Sends the notifications of this service to the activities. */
	private LocalBroadcastManager broadcaster = null;
	
	 /** Playlist loader. */
	private volatile Playlist.PlaylistLoader loader = null;
    
    /** 
     * Playlist expander, to generate a playlist from lists of files,
     * titles, descriptions and track types specified in resources.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    
    /** Indicates whether the PlaylistManager has been canceled. */
    private volatile boolean cancelled = false;

    /** Current status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    
    
    /** Current playlist. This is NOT persisted in shared preferences, unlike
     *  the status.
     */
    private static Playlist currentPlaylist = null;
    
	/**
	 * Default constructor.
	 */
	public Audio480647_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent.
		super(Audio480647_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns a string constant containing the prefix that all 
	 * actions and broadcasts begin with.
	 * 
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		// Actions, broadcasts and the preferences file name all derive from this. Changing it
		// makes a previously stored status unreadable, so readStatus returns UNKNOWN.
		return "com.oblario.motuo.Audio480647.PlaylistManager.";
	}
	
	/** 
	 * Creates an intent to load a given playlist.
	 * 
	 * @param context         Shared context of the intent. By using this 
	 *                        constructor, both Audio480647 and 
	 *                        Audio480647_PlaylistManager classes must reside within
	 *                        the same application.
	 * @param playlistFile    Filename of the playlist file.
	 */
	static Intent createLoadIntent(final Context context,
			final String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio480647_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A max age of 0 disables the freshness test. Intents lacking this extra get DAY_IN_MILLIS,
		// that is 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	//
	// PlaylistManager delegate that runs in a separate thread.
	//
	
	/** 
	 * Loads a playlist. Returns null if not found, in an error state, or if 
	 * the playlist has gone stale per the given criterion.
	 * 
	 * @param source     Source filename.
	 * @param maxAgeMillisecs Maximum age in milliseconds to apply to the
	 *                        playlist creation date. If this number is positive,
	 *                        the age of the playlist is computed, and then 
	 *                        compared with maxAgeMillisecs. If the age is 
	 *                        negative or exceeds maxAgeMillisecs, this means
	 *                        the playlist is considered stale and null will
	 *                        be returned. No freshness test is made if  
	 *                        maxAgeMillisecs is 0 or negative.
	 *
	 * @return The loaded playlist.
	 * 
	 */
	private Playlist loadPlaylist(final String source,
			                final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the volatile field so onStartCommand and onDestroy can cancel it from the main
		// thread.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Age is measured from before the load. A creation time in the future gives a
				// negative age, which counts as stale. Example: a playlist created 2 hours ago
				// with a max age of 24 hours is fresh.
				long start = System.currentTimeMillis();
				loader.load(this, source);
				
				if ((!(loader.isCancelled())) && (!(loader.hasFailed()))) {
					long diff = start - loader.timestamp;
					
					if (maxAgeMillisecs > 0) {
						boolean isStale = ((diff < 0) || (diff > maxAgeMillisecs));
						
						if (isStale) {
							setStatus(PlaylistStatus.STALE);
							
							// Returns null with status STALE; the caller broadcasts that status in
							// BCAST_NOT_LOADED.
							return playlist;
						}
					}
					
					// A cancelled or failed loader with no exception leaves the status as the
					// caller set it (LOADING) and returns null.
					playlist = loader.createPlaylist(this);						
					setStatus(PlaylistStatus.FRESH);
					
					// Hand the loaded playlist to AudioService.
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException must stay ahead of IOException, its superclass, or the
				// code no longer compiles.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
				
		return playlist;
	}
	
	/** 
	 * Reads the status from the shared preferences. 
	 * 
	 * @param context     Context in which to read the status.
	 * 
	 * @return  PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// A stored name matching no current constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}	
	
	/** 
	 * Saves a playlist to a file.
	 * 
	 * @param destination Destination filename.
	 * 
	 * @param playlist    Playlist to save.
	 *                   
	 */
	private void savePlaylist(Playlist playlist, String destination) {
		// Null or empty input reports ERROR_SAVING without replacing the loader.
		if (playlist == null || destination == null ||
			("".equals(destination))) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destination, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);	
		// Replaces the loader field, so a cancel now targets this save; onDestroy leaves it
		// running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		try {
			if (loader != null) {
				loader.save(this, destination);
				setStatus(PlaylistStatus.SAVED);														
				
				// Broadcast to Audio480647 to notify of playlist 
				// having been saved
				Intent intent = new Intent();
				intent.setAction(BCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, destination);
				
				broadcaster.sendBroadcast(intent);															
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destination, null);				
		}
	}
	
	/** Updates the status for this playlist. */
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting, and broadcastError reads it, so setStatus must run
		// before broadcastError.
		this.status = status;
		
		// Persist the status so that it can be read with readStatus().
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);		
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}		
	}
	
	/** Broadcast an error in a playlist service operation. */
	private void broadcastError(String source, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (source != null) {
			intent.putExtra(EXTRA_FILENAME, source);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);															
	}
	
	/** 
	 * Sets the current playlist.
	 * 
	 * @param playlist  New current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it is shared by every service instance and the activity, and lost when the
		// process ends.
		currentPlaylist = playlist;
	}
		
	/** 
	 * Returns the current playlist.
	 * 
	 * @return  Current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** 
	 * Returns {@code true} if Audio480647_PlaylistManager is in the middle 
	 * of expanding a playlist. 
	 * 
	 * @param context  Context in which to read the status.
	 * 
	 * @return {@code true} if Audio480647_PlaylistManager is in the middle 
	 * of expanding a playlist. 
	 */
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}
	
	/** 
	 * Returns {@code true} if Audio480647_PlaylistManager is in the middle 
	 * of loading a playlist. 
	 * 
	 * @param context  Context in which to read the status.
	 * 
	 * @return         {@code true} if Audio480647_PlaylistManager is in the middle 
	 *                 of loading or expanding a playlist. 
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		// EXPANDING counts as loading here, and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || 
			(status == PlaylistStatus.EXPANDING);
	}
	
	/** 
	 * Returns {@code true} if Audio480647_PlaylistManager is in the middle 
	 * of saving a playlist. 
	 * 
	 * @param context  Context in which to read the status.
	 * 
	 * @return         {@code true} if Audio480647_PlaylistManager is in the middle 
	 *                 of saving or expanding a playlist. 
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING) || 
			(status == PlaylistStatus.EXPANDING);
	}	
		
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();   
        // Set here, before any intent is handled; every broadcast goes through it.
        broadcaster = LocalBroadcastManager
			.getInstance(this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Cancel a load or expansion still in progress; a save is left
        // to finish.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isLoading() || loader.isSaving()) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	
    	// The expander is cancelled whatever the status.
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
    	
        super.onDestroy();
    }    
		
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */	    
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisted before the source is validated, so isLoading reports true from the
				// start.
				setStatus(PlaylistStatus.LOADING);
				final String source = intent.getStringExtra(EXTRA_FILENAME);				
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				
				if ((source == null) || ("".equals(source))) {					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(source, null);				
					return;
				}
								
				// Load the specified playlist				
				Playlist playlist = loadPlaylist(source, maxAgeMillisecs);											
				
				// Report a cancellation of the service or of a running task.
				if (cancelled || ((loader != null) && (loader.isCancelled())) ||
					((expander != null) && (expander.isCancelled()))) {
					// Reached even if a playlist was built, so a cancel during the load leaves
					// currentPlaylist unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(source, null);
					
					return;						
				}
					
				if (playlist != null) {
					if (playlist != null) {
						// Tell the activity that the playlist has been loaded.
						Intent completedIntent = new Intent();
						completedIntent.setAction(BCAST_LOADED);
						completedIntent.addCategory(Intent.CATEGORY_DEFAULT);			
						
						// currentPlaylist changes only on a successful, uncancelled load.
						currentPlaylist = playlist;
						
						completedIntent.putExtra(EXTRA_FILENAME, source);
						completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(completedIntent);
					}
				} else {
					Intent completedIntent = new Intent();
					completedIntent.setAction(BCAST_NOT_LOADED);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// EXTRA_STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
					// when the loader failed without an exception.
					completedIntent.putExtra(EXTRA_STATUS, status.name());
					completedIntent.putExtra(EXTRA_FILENAME, source);
					
					broadcaster.sendBroadcast(completedIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				boolean saveAfterExpanding = false;
				
				// Local snapshot, so this run works on one playlist even if setCurrentPlaylist is
				// called meanwhile.
				final Playlist currentPlaylist = Audio480647_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				final String playlistId = currentPlaylist.id;				
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename disables saving. A null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				if (!("".equals(filename))) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);					
				}				
								
				if (cancelled) {															
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					
					if (resources != null) {						
						// Stored in the field so onStartCommand can cancel it mid-expansion.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id,
								currentPlaylist.title);
						
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);						
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.folder = currentPlaylist.folder;
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.category = currentPlaylist.category;
							expander.comment = currentPlaylist.comment;
															
							playlist = expander.addTracks(files, 
									titles, descriptions, trackTypes).build();
						}						
					}								
				}
								
				// Cancellation is checked before the result, so a cancelled run never becomes
				// current or gets saved.
				if ((expander != null) && (expander.isCancelled())) {	
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						// Tell the activity that the playlist has been expanded.
						Intent completedIntent = new Intent();
						completedIntent.setAction(BCAST_EXPANDED);
						completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						Audio480647_PlaylistManager.currentPlaylist = playlist;
						completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
						broadcaster.sendBroadcast(completedIntent);
					}
					
					if (saveAfterExpanding) {						
						// Runs after the EXPANDED broadcast and moves the status on to SAVING,
						// then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);						
					}																				
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}					
							
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = Audio480647_PlaylistManager.currentPlaylist;
				final String destination = intent.getStringExtra(EXTRA_FILENAME);				
								
				savePlaylist(currentPlaylist, destination);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
    	// effect while the worker is still busy. onHandleIntent ignores it.
    	if (intent != null) {
	        final String action = intent.getAction();
	
	        if (ACTION_CANCEL.equals(action)) {    
	        	// Cancel current operation, if any.
	        	cancelled = true;
	        	
	    		// The cancelled flag is never cleared in this class, so it stays set for the rest
	    		// of this service instance.
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	        	            
	            stopSelf();
	        }    	
    	}
    	
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }	
}
