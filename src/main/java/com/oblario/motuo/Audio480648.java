/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, a bound AudioCacheService and the Audio480648_PlaylistManager service. onCreate
 * builds the playlist from resource arrays or asks the manager to load or expand it. onStart binds
 * both services and registers local broadcast receivers, and onStop saves, cancels the cache sync,
 * unbinds and unregisters. The receivers turn player and manager broadcasts into seek bar, title,
 * button and list updates. Shuffle and repeat modes are kept in shared preferences and pushed to
 * both the local and the service playlist. Context menu choices lead to downloads, sharing,
 * track-info dialogs and a two-step permission flow for setting ringtones.
 */
package com.oblario.motuo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The screen is its own click listener for the transport buttons and its own adapter listener.
 * AudioListAdapter reports row taps through onItemClick and builds row menus through
 * onCreateItemContextMenu, passing the row position in both cases.
 */
public class Audio480648
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Turns local broadcasts from the audio service into UI updates. It is registered in onStart
	 * and unregistered in onStop, so it only runs while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The player may hold another screen's playlist; broadcasts about that playlist must
			// not change this screen's seek bar, title or buttons.
			if (! isCurrentPlaylistPlaying())
				return;
			if ("com.oblario.motuo.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateName = intent.getStringExtra("com.oblario.motuo.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("com.oblario.motuo.extra.PLAYER_TYPE", 0);
				// Enum.valueOf needs the extra to hold the exact name of a PlayerState constant; a
				// missing or unknown name throws instead of falling to the default branch.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
				switch (playerState)
				{
					case Playing:
						// refreshPlaybackUi reads duration, position and title back from the
						// service and schedules progressUpdater, so this branch needs no values
						// from the broadcast itself.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					
					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the blink timer toggles the current-time text on each tick
						// until stopBlinking makes it visible again.
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					
					case Stopped:
						// onStop clears the seekBar field, so it is looked up again here before
						// the position is reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked on stop unless it already shows the no_track text,
						// so that text stays on screen.
						if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					
					case Preparing:
						// The title comes from the service as soon as preparation starts, before
						// any NOW_PLAYING_TEXT_CHANGED broadcast arrives.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					
					default:
						break;
				}
				// Every state change redraws all rows so the adapter can update each row's play
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.oblario.motuo.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The extra holds the playback position in the seek bar's units; it moves the
					// bar and, through TimeFormat, the elapsed-time label. Without a value it
					// falls back to 0.
					int value = intent.getIntExtra("com.oblario.motuo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setCurrentTime(TimeFormat.format(value));
				}
			}
			else if ("com.oblario.motuo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.oblario.motuo.extra.NOW_PLAYING_TEXT");
				if ((text != null) && (text.length() != 0))
				{
					// A non-empty text is still blanked when the player is stopped and the title
					// shows something other than no_track. For example, after Stopped has blanked
					// the title, a late now-playing text does not bring the old track name back.
					if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
							&& (statusText != null) && ! statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else
				{
					// A null or empty now-playing text shows the no_track string instead of an
					// empty title.
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.oblario.motuo.broadcast.TRACK_CHANGED".equals(action))
			{
				// now playing text is used instead
			}
			else if ("com.oblario.motuo.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.oblario.motuo.extra.ERROR_MESSAGE");
				// Error texts replace the title; a broadcast without a message leaves the title
				// unchanged.
				if (text != null)
					setTrackTitle(text);
			}
		}
	}
	
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Registered in onStart for the two SetRingtoneService result actions and unregistered in
	 * onStop; both actions are matched here but cause no UI change.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.oblario.motuo.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.oblario.motuo.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Reconciles the cache service's records for each playlist item with the files on storage and,
	 * when the player is bound, with its play state. It runs once per cache service connection and
	 * is cancelled in onStop. onPostExecute redraws the list when anything changed.
	 */
	final class CacheSyncTask
	extends AsyncTask
	{
		/**
		 * Must be set before execute: doInBackground and onPostExecute read the playlist, the
		 * services and the list view through it without a null check.
		 */
		Audio480648 activity;
		
		@Override
		protected void onCancelled()
		{
		}
		
		// returns true if any cache status was changed
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			
			if ((activity.playlist == null) || (activity.audioCacheService == null))
			{
				return changed;
			}
			
			// Storage readability and writability are sampled once per run, so a change in storage
			// state during the loop is not seen until the next run.
			boolean isExternalStorageReadable = NetworkUtils.canReadCache();
			boolean isExternalStorageWritable = NetworkUtils.canDownload();
			
			// With a bound player, the loop also resumes queued downloads and syncs play status.
			// Without one, only the downloaded flags are checked against the files.
			if (activity.audioService != null)  // is service running and bound?
			{
				// When the player holds another playlist, AudioItem.empty() is compared against
				// instead of its current item. isCurrentItem is also combined with isCurrentList
				// below, so no row of this list is treated as playing.
				boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				
				AudioItem currentItem = null;
				if (isCurrentList)
					currentItem = activity.audioService.getCurrentItem();
				else
					currentItem = AudioItem.empty();
				
				int count = activity.playlist.size();
				for (int i = 0; i < count; ++i)
				{
					// Checked once per item so that cancel(true) from onStop ends the loop at the
					// next item instead of finishing the whole list.
					if (isCancelled())
					{
						break;
					}
					
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String fromUri = item.url;
						boolean isCurrentItem = item.isSameTrackAs(currentItem);
						
						// if item is cached
						if (activity.audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							
							// check downloaded
							if (cacheItem.cached)
							{
								boolean fileExists = false;
								
								if (isExternalStorageReadable)
								{
									if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
										fileExists = file.exists();
									}
								}
								
								if (! fileExists)
								{
									activity.audioCacheService.setDownloaded(fromUri, false);
									changed = true;
								}
							}
							else
							{
								// The reverse case: the status says DOWNLOADED but the cached flag
								// is off. If the file is there the flag is set to true; if not,
								// the status falls back to NONE. changed is set in both cases.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;
									
									if (isExternalStorageReadable)
									{
										if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										{
											File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									
									if (fileExists)
									{
										activity.audioCacheService.setDownloaded(fromUri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);  // revert status to none
									}
									changed = true;
								}
							}
							
							// update status in cache item
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads are restarted only when storage is writable and the
							// item is remote and not a live stream. Local and live items stay
							// QUEUED.
							if (isExternalStorageWritable && (cacheState == CacheItem.CacheState.QUEUED))
							{
								if (item.isRemote() && ! item.type.isLiveStream())  // not live stream
								{
									activity.audioCacheService.download(item.url);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
							{
								// if current item isn't playing
								if (! isCurrentList || ! isCurrentItem)
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// if item is current
						if (isCurrentList && isCurrentItem)
						{
							AudioCacheService service;
							CacheItem.CacheState cacheState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									service = activity.audioCacheService;
									cacheState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									service = activity.audioCacheService;
									cacheState = CacheItem.CacheState.PLAYING;
								}
							}
							else if (activity.audioService.isPaused())
							{
								service = activity.audioCacheService;
								cacheState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								// Neither playing nor paused: continue skips setStatus and leaves
								// changed as it was for this item.
								continue;
							}
							service.setStatus(fromUri, cacheState);
							changed = true;
						}
						
					}
				}
			}
			else  // isolated sync, without playlist service
			{
				// Without a player there is no current item, so queued downloads are not restarted
				// and play status is not touched.
				int count = activity.playlist.size();
				for (int i = 0; i < count; ++i)
				{
					if (isCancelled())
					{
						break;
					}
					
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String fromUri = item.url;
						
						// if item is cached
						if (activity.audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							
							// update status in cache item
							if (cacheItem.cached)
							{
								boolean fileExists = false;
								
								if (isExternalStorageReadable)
								{
									if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
										fileExists = file.exists();
									}
								}
								
								if (! fileExists)
								{
									activity.audioCacheService.setDownloaded(fromUri, false);
									changed = true;
								}
							}
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;
									
									if (isExternalStorageReadable)
									{
										if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										{
											File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									
									if (fileExists)
									{
										activity.audioCacheService.setDownloaded(fromUri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
						
					}
				}
			}
			
			// Autoboxed to Boolean, which onPostExecute casts back.
			return changed;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changedResult = (Boolean) result;
			// A cancelled run or a run with no changes skips the redraw. The list view may be gone
			// after onStop, hence the null checks.
			if (! isCancelled() && changedResult.booleanValue())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results. A load or an expand replaces the screen's playlist.
	 * A failed load starts an expand. The expand result or an expand error ends the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.oblario.motuo.Audio480648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean useService = false;
				// Decided before the playlist field is replaced. The service gets the new list
				// only if it holds none or one comparable with the old local list.
				if (audioService != null)
				{
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))
						useService = true;
				}
				
				// save current shuffle and repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes come from preferences, so the loaded list's own modes are overwritten
				// with the user's last choice.
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				
				Playlist loadedPlaylist = Audio480648_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;  // restore shuffle and repeat
					playlist.playbackOrder = playbackOrder;  // restore shuffle and repeat
					
					// syncServicePlaylist must run after the field is replaced. It compares the
					// service's list with the field and moves the service's current track into the
					// new list.
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writing the list back right after loading keeps the saved file in step with
					// the restored modes.
					savePlaylist();
					
					if (useService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlaybackUi();
					
					if ((audioService != null) && isCurrentPlaylistPlaying())
					{
						AudioService.PlayerState state = audioService.getPlayerState();
						if (state == AudioService.PlayerState.Paused)
						{
							// A paused player keeps blinking the elapsed time after the list is
							// swapped.
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.oblario.motuo.Audio480648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so it is built from the resource arrays through
				// the manager instead.
				expandPlaylist();
			}
			else if ("com.oblario.motuo.Audio480648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean useService = false;
				if (audioService != null)
				{
					if ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))
						useService = true;
				}
				
				// save current shuffle and repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				
				Playlist expandedPlaylist = Audio480648_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;  // restore shuffle and repeat
					playlist.playbackOrder = playbackOrder;  // restore shuffle and repeat
					
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (useService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not an expanded list was available, so the refresh animation
				// never stays on after this broadcast.
				stopProgressAnimation();
			}
			else if ("com.oblario.motuo.Audio480648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.oblario.motuo.Audio480648.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String value = intent.getStringExtra("com.oblario.motuo.PlaylistManager.extra.STATUS");
				if (value != null)
				{
					// The status extra must be the exact name of a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							// ignore
							break;
						
						case ERROR_EXPANDING:
							// Only an expand starts the refresh animation, so only an expand error
							// has to stop it.
							stopProgressAnimation();
							break;
						
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker =
			new AndromoActivity.ParentReachabilityChecker();
	private static boolean enabled = true;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means the label id has not been resolved yet; onCreate fills it in once.
	 */
	int labelId = -1;
	
	/**
	 * Receives the audio service when the bind completes. It updates the UI, reconciles the
	 * service's playlist with the local one and runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder hands out the service through serviceRef. The null checks below handle a
			// get() that returns null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			
			if ((audioService != null) && isCurrentPlaylistPlaying())
			{
				AudioService.PlayerState state = audioService.getPlayerState();
				if (state == AudioService.PlayerState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks simply adopts the local list. Auto-resume is turned off
				// so the service does not restart on its own.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))  // are current playlist and playing playlist "comparable"?
					{
						// With comparable lists, the screen takes the service's instance. Both
						// then share one object, so the current index and order seen in the rows
						// match the player's.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is
				// consumed once and reset to -1 so a later reconnect does not replay it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromFirst = false;
				}
				else if (startFromFirst)
				{
					playTrack(0);
					startFromFirst = false;
				}
			}
			
			// The icons are drawn from the stored modes, which may differ from the ones the
			// service had before it connected.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Receives the cache service. It points the service at its data file and starts the sync task
	 * that reconciles the records with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// switchFile runs before mergeAndDelete, so the records from the screen-specific file
			// are merged into the shared audio_cache.dat file.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio480648_cache.dat");
			// Once the cache service is there, its records are reconciled with the playlist.
			syncTask = new CacheSyncTask();
			// The task reaches the screen only through this field, which must be set before
			// execute.
			syncTask.activity = Audio480648.this;
			syncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			loadingTask = null;
		}
	};
	
	private AudioService audioService;
	/**
	 * Set when the activity is retained across a configuration change and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * When true, the first track is played once the service is available. It is reset after use
	 * and set to false in onCreate.
	 */
	private boolean startFromFirst;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True while the track info dialog is open; saved in onSaveInstanceState so the dialog can be
	 * rebuilt after a restart.
	 */
	boolean trackInfoShowing;
	/**
	 * These track fields hold the text shown by the track info dialog. They are filled by the
	 * metadata callbacks and saved across restarts.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the track info dialog. It is read from the view when state is saved and
	 * applied again when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The last text given to setTrackTitle. It is saved and restored, and compared with no_track
	 * to decide whether the title can be replaced.
	 */
	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh item; it is only true for playlists that can be
	 * expanded.
	 */
	private boolean refreshEnabled;
	/**
	 * Set when a refresh animation was asked for before the menu item existed; onCreateOptionsMenu
	 * starts the animation then.
	 */
	private boolean progressPending;
	/**
	 * The last live stream uri whose status page could not be used; requests for it are skipped.
	 * volatile makes a write from a task callback visible to other threads.
	 */
	volatile String lastFailedUrl;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * The item whose track info is being fetched. It is parcelled across restarts so the fetch can
	 * start again.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	private Playlist playlist;
	private CacheSyncTask syncTask;
	private ActivityTask loadingTask;
	private boolean playlistExpandable;
	/**
	 * Index and request code of a ringtone request waiting on a permission step; -1 in both means
	 * no request is waiting.
	 */
	private int pendingTrackIndex = -1;
	private int pendingRequestCode = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
	private Toast toast = null;
	private int accentColor = 0xdfffffff;
	private int dimColor = 0xdfffffff;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = true;
	private int toolbarColor;
	/**
	 * Flips on each blink tick and gives the visibility for the next tick.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});
	
	// updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int value = audioService.getPosition();
				// The service reports -1 when it has no position. The bar is then set to -1, which
				// a SeekBar clamps to its minimum, and the label reads 0:00.
				if (value != -1)
				{
					seekBar.setProgress(value);
					String text = TimeFormat.format(value);
					setCurrentTime(text);
				}
				else
				{
					seekBar.setProgress(value);
					String text = "0:00";
					setCurrentTime(text);
				}
				// Posted on the seek bar, so it runs on the UI thread and stops once the player is
				// paused or stopped.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Created with the activity on the main thread, so tasks posted here from callbacks run on the
	 * main looper.
	 */
	private final Handler handler = new Handler();
	
	// current display rotation
	private int displayRotation = -1;
	
	// index of track to play, or -1 if don't auto-play
	private int autoPlayTrack = -1;
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio480648_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName(); getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the row position, and its group id selects the action that
		// onContextItemSelected carries out. Group 6 is track info, 1 ringtone, 2 notification
		// sound, 3 alarm sound and 4 share.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only when the device reports a phone type.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		int position = item.getItemId();
		
		// Menus built here put the row position in the item id; -1 means the item did not come
		// from a row menu.
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 1:  // set ringtone
					// Setting a system sound first needs permission to write system settings and
					// then storage permission. The group number is passed on as the request code
					// and later picks the ringtone type.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							requestRingtonePermission(1, position);
						else
							requestWriteSettingsPermission(1, position);
					}
					break;
				
				case 2:  // set notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestRingtonePermission(2, position);
						else
							requestWriteSettingsPermission(2, position);
					}
					break;
				
				case 3:  // set alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestRingtonePermission(3, position);
						else
							requestWriteSettingsPermission(3, position);
					}
					break;
				
				case 4:  // share track
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String message = buildShareText(audioItem);
								// An item without a title or uri gives an empty share text, so the
								// app label is shared instead.
								if (message.length() == 0)
									message = getString(R.string.listening_to, LabelHelper.getLabel(Audio480648.this, labelId));
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(Audio480648.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio480648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				
				case 6:  // show track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							boolean isLiveStream = audioItem.type.isLiveStream();
							pendingItem = audioItem;
							// showDialog(3) opens the progress dialog, and onPrepareDialog for
							// that id starts the metadata fetch for pendingItem.
							showDialog(3);
						}
					}
					break;
				
				// Downloads the track and has the cache service start playback when the download
				// ends. The PLAY intent is wrapped in a PendingIntent given to the cache service.
				case AudioListAdapter.GROUP_PLAY_AFTER_DOWNLOAD:  // download, then play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isRemote() && ! audioItem.type.isLiveStream())
						{
							// create unique request code that is needed for distinct pending intent
							int requestCode = IdGenerator.next();
							
							Playlist playingPlaylist = playlist;
							
							String title = audioItem.title;
							
							Intent serviceIntent = new Intent("com.oblario.motuo.audio.action.PLAY", null,
									Audio480648.this, AudioService.class);
							
							serviceIntent.putExtra("com.oblario.motuo.extra.TRACK_INDEX", position);
							serviceIntent.putExtra("com.oblario.motuo.extra.PLAYER_TYPE", 0);
							if (playingPlaylist != null)
								serviceIntent.putExtra("com.oblario.motuo.extra.PLAYLIST_ID", playingPlaylist.id);
							serviceIntent.putExtra("com.oblario.motuo.extra.PLAYLIST_MANAGER_PREFIX",
									Audio480648_PlaylistManager.getActionPrefix());
							if ((title != null) && ! title.isEmpty())
								serviceIntent.putExtra("com.oblario.motuo.extra.TITLE", title);
							
							Intent playlistLoadIntent =
									Audio480648_PlaylistManager.createLoadIntent(Audio480648.this, "Audio480648_playlist.json");
							
							PendingIntent pendingPlaylistLoadIntent =
									PendingIntent.getService(Audio480648.this, IdGenerator.next(),
											playlistLoadIntent, 0);
							
							// The PendingIntent for loading the playlist travels inside the play
							// intent as an extra, together with the playlist id and manager
							// prefix.
							serviceIntent.putExtra("com.oblario.motuo.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
							
							// convert regular intent to pending intent with unique request code
							PendingIntent playIntent =
									PendingIntent.getService(Audio480648.this, requestCode, serviceIntent, 0);
							// Without a PendingIntent nothing is sent to the cache service; break
							// leaves the switch.
							if (playIntent == null)
							{
								Toast.makeText(Audio480648.this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								break;
							}
							
							// A bound cache service is called directly. Otherwise the service is
							// started with a DOWNLOAD intent that carries the same uri and
							// auto-play intent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.url, false, true, playIntent);
							}
							else
							{
								// start cache service
								Intent intent = new Intent("com.oblario.motuo.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.oblario.motuo.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.oblario.motuo.extra.AUTOPLAY", true);
								intent.putExtra("com.oblario.motuo.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
							getEventName(); getActivityTitleForAnalytics();
						}
					}
					break;
				
				case AudioListAdapter.GROUP_DOWNLOAD_ONLY:  // download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isRemote())
						{
							// Live streams have no file to store, so no download is started.
							if (! audioItem.type.isLiveStream())  // not live stream
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.url);
								}
								else
								{
									// start cache service
									Intent intent =
											new Intent("com.oblario.motuo.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.oblario.motuo.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.oblario.motuo.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				
				case AudioListAdapter.GROUP_REMOVE_FROM_QUEUE:  // cancel download
					// Cancelling needs the bound cache service. When it is unbound, this entry
					// does nothing.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.url);
					}
					break;
				
				case AudioListAdapter.GROUP_PLAY:
				case AudioListAdapter.GROUP_PLAY_NOW:  // play
					playTrack(position);
					getEventName(); getActivityTitleForAnalytics();
					break;
				
				case AudioListAdapter.GROUP_PAUSE:  // pause
					// Pause and stop act only on the row that is the current track of the playlist
					// the service holds.
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, Audio480648.this, audioService.getClass()));
					}
					break;
				
				case AudioListAdapter.GROUP_STOP:  // stop
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, Audio480648.this, audioService.getClass()));
					}
					break;
				
				case AudioListAdapter.GROUP_RESET_POSITION:  // reset status
					if ((audioService != null) && (playlist != null))
					{
						boolean changed = false;
						// For the current track of the playing list, the player seeks to 0 and the
						// cached progress is cleared. For another row, only the cached progress is
						// cleared, which needs the bound cache service.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUrl(position), 0);
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(position), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				
				case AudioListAdapter.GROUP_DELETE_CACHE:  // delete download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Deleting works without a bound cache service too: the service is
							// started with a DELETE intent for the uri.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.url);
							}
							else
							{
								// start cache service
								Intent intent =
										new Intent("com.oblario.motuo.AudioCache.action.DELETE", null,
												getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.oblario.motuo.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
						
					}
					break;
				
				default:
					// Groups this screen does not handle go to the base class.
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio480648_activity_title);
		
		// The controls are inflated from their stub once. With NO_ID as inflated id, the inflated
		// root keeps the id from its own layout.
		ViewStub buttonsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (buttonsViewStub != null)
		{
			buttonsViewStub.setLayoutResource(R.layout.music_controls);
			buttonsViewStub.setInflatedId(ViewStub.NO_ID);
			View btnViews = buttonsViewStub.inflate();  // adds the button view hierarchy to parent
			if (btnViews == null)
				buttonsViewStub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null)
			previousButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that content changes do not alter its own size, so it
		// skips re-measuring on updates.
		recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// The label id is resolved once; it is used later for the share text.
		if (labelId == -1)
			labelId = LabelHelper.getLabelId(this);
		
		boolean pendingTrackInfo = false;
		
		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled pendingItem means a track info fetch was running, so loading is not
			// limited by age below.
			if (pendingItem != null)
				pendingTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is missing, meaning no track is auto-played.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		startFromFirst = false;
		
		//
		// set up playlist and adapter if not already set
		//
		
		if (! Audio480648_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio480648_track_types, R.array.Audio480648_track_files);
			if (playlistExpandable)
			{
				refreshEnabled = true;
				// With track info open or pending the age limit is 0. Otherwise it is 24 * 3600 *
				// 1000 = 86,400,000 ms, that is one day.
				long maxAgeMillisecs = 0;
				if (! trackInfoShowing && ! pendingTrackInfo)
					maxAgeMillisecs = 24 * 3600 * 1000;
				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// A fixed list is built here on the main thread from four parallel resource
				// arrays, with the stored shuffle and repeat modes.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio480648" + "/" + "playlist_911579_679314_480648";
				builder = builder.addTracks(this, R.array.Audio480648_track_files, R.array.Audio480648_track_titles,
						R.array.Audio480648_track_descriptions, R.array.Audio480648_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				builder.playbackOrder = shuffleMode;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				builder.repeatMode = repeatMode;
				builder.id = this.getClass().getName();
				
				playlist = builder.build();
				
				refreshAdapter();
			}
		}
		else
		{
			// A load already running will report back through PLAYLIST_LOADED. Only a first start
			// has to work out whether refresh is needed.
			if (savedInstanceState == null)  // first time starting up
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio480648_track_types, R.array.Audio480648_track_files);
				if (playlistExpandable)
					refreshEnabled = true;
			}
			
			if (Audio480648_PlaylistManager.isExpanding(this))
				startProgressAnimation();  // animation stops when service completes
		}
		
		// Hardware volume keys then change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
		
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 asks applyThemeColors to take colors from the toolbar theme, since no swatch exists
		// yet.
		applyThemeColors(-1);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		MenuItem shareItem = null;
		// The share item is moved to the action bar and given its icon; when sharing is not on the
		// bar it is removed from the menu.
		if (shareOnActionBar)
		{
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
		if (shareOnActionBar)
		{
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable lists. progressPending replays an animation
		// asked for before the menu existed.
		if (refreshEnabled)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startProgressAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				// The submenu checks follow the stored modes, which getShuffleMode and
				// getRepeatMode read.
				int itemId = (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				// OFF is the fallback: any mode other than ONE_TRACK and ALL_TRACKS checks the
				// repeat-off item.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = repeatSubMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		Intent serviceIntent = null;
		
		switch (itemId)
		{
			case R.id.refresh:
				// The list position and player state are saved before the expand replaces the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				getEventName(); getActivityTitleForAnalytics();
				handled = true;
				break;
			
			case R.id.shuffle_mode_off:
				{
					// The shuffle entries leave handled false, so the base class's
					// onOptionsItemSelected also receives them.
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				}
				break;
			
			case R.id.shuffle_mode_on:
				{
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				}
				break;
			
			case R.id.repeat_mode_off:
				// Repeat entries need a loaded playlist; without one nothing is stored and the
				// base class gets the item.
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			
			case R.id.stop:
				if (audioService != null)
				{
					serviceIntent = new Intent(audioService.getStopAction(), null,
							Audio480648.this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			
			case R.id.share:
				String message = "";
				// The player's now-playing text comes first, with the track's public url appended.
				// If no track is active, the local current item's share text is used. As a last
				// resort the app label is shared.
				if ((audioService != null) && audioService.hasActiveTrack())
				{
					String text = audioService.getNowPlayingText();
					if ((text != null) && (text.length() > 0) && ! text.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, text);
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasPublicUrl())
					{
						if (message.length() > 0)
							message += " ";
						message += audioItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem audioItem = playlist.getCurrentItem();
					message = buildShareText(audioItem);
				}
				
				if (message.length() == 0)
					message = getString(R.string.listening_to, LabelHelper.getLabel(this, labelId));
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
		}
		
		// Items handled here return true; others return whatever the base class returns.
		if (! handled)
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		else
			return true;
	}
	
	@Override
	public void onClick(View view)
	{
		Intent serviceIntent = null;
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play always hands the local playlist to the service and starts at its
					// current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio480648.this, audioService.getClass());
					int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.oblario.motuo.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.oblario.motuo.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName(); getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					serviceIntent = new Intent(audioService.getPauseAction(), null,
							Audio480648.this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					serviceIntent = new Intent(audioService.getStopAction(), null,
							Audio480648.this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this list, the service moves to the previous track.
				// Otherwise only the local current index moves and the rows are redrawn, without
				// starting playback.
				if (isCurrentPlaylistPlaying())
				{
					serviceIntent = new Intent(audioService.getPreviousAction(), null,
							Audio480648.this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(Audio480648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					serviceIntent = new Intent(audioService.getNextAction(), null,
							Audio480648.this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(Audio480648.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL)
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// repeat button cycles through options
				Playlist.RepeatMode mode = getRepeatMode();
				// Trace: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
				// OFF, each with its own toast.
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialogToShow = null;
		switch (id)
		{
			case 2:  // track info
				{
					LayoutInflater factory = LayoutInflater.from(this);
					// The inflated view is kept in trackInfoView. onPrepareDialog fills it, and
					// onSaveInstanceState reads its scroll position.
					trackInfoView = factory.inflate(R.layout.audio_track_info, null);
					
					dialogToShow = new AlertDialog.Builder(this)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Closing the dialog with OK or by cancelling clears the flag,
									// so a restart does not show it again.
									trackInfoShowing = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener(){
								@Override
								public void onCancel(DialogInterface dialog)
								{
									trackInfoShowing = false;
								}
							})
							.create();
				}
				break;
			
			case 3:  // getting track info
				{
					ProgressDialog pendingDialog = new ProgressDialog(this);
					pendingDialog.setMessage(getString(R.string.getting_track_info));
					pendingDialog.setIndeterminate(true);
					pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling stops the running metadata task and drops the dialog.
							// With no task recorded, the dialog is dismissed but not removed.
							if (pendingTask != null)
							{
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
					dialogToShow = pendingDialog;
				}
				break;
		}
		return (dialogToShow != null) ? dialogToShow : super.onCreateDialog(id);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)  // track info
		{
			// Each section, made of heading, divider line and text, is shown only when its field
			// is non-empty and hidden with GONE otherwise.
			if (trackInfoShowing && (trackInfoView != null))
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle
							: getString(R.string.track_has_no_title));
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out the
							// description; scrolling before layout would have no effect.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)  // getting track info
		{
			// Id 3 is the progress dialog. Preparing it starts the fetch that later replaces it
			// with the track info dialog.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				// Live streams are queried with LoadCallback, and the result goes through
				// showTrackInfo and fillShoutcastInfo.
				if (audioItem.type.isLiveStream())
				{
					// A live stream is queried only when its uri differs from lastFailedUrl.
					// Otherwise empty metadata is shown without a request.
					if (isNewFailedUrl(audioItem.url))
					{
						pendingItem = audioItem;
						LoadCallback task = new LoadCallback(new LoadCallback.Listener()
						{
							@Override
							public void onLoaded(Track metadata)
							{
								showTrackInfo(audioItem, metadata);
							}
							
							@Override
							public void onError(String url, int code)
							{
								// These codes mean the status page is unusable, so the url is
								// remembered and not queried again.
								if ((code == LoadCallback.ERROR_NO_STATUS_PAGE) || (code == LoadCallback.ERROR_UNPARSABLE))
									lastFailedUrl = url;
								showTrackInfo(audioItem, Track.empty());
							}
						});
						pendingTask = task;
						task.execute(new String[] {audioItem.url});
						return;
					}
					// For a uri that failed before, the dialog shows the item's own title and
					// description with no listener data.
					showTrackInfo(audioItem, Track.empty());
					return;
				}
				
				pendingItem = audioItem;
				// Shared by the asset and remote fetches. A metadata title wins over the item
				// title, and the description comes from the playlist item.
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onResult(TrackMetadata metadata)
					{
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
						String title = (metadata != null) ? metadata.title : null;
						trackTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
						trackAlbum = (metadata != null) ? metadata.album : null;
						trackArtist = (metadata != null) ? metadata.artist : null;
						trackYear = (metadata != null) ? metadata.year : null;
						// An empty shoutcast field hides that section for tracks that are not live
						// streams.
						trackShoutcast = "";
						trackDescription = audioItem.description;
						trackInfoScrollY = 0;
						trackInfoShowing = true;
						showDialog(2);
					}
				};
				if (audioItem.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					pendingTask = task;
					try
					{
						String uri = audioItem.url;
						// After a restart the list may still be loading; its bundled tracks sit here.
						String folder = (playlist != null) ? playlist.folder : "Audio480648" + "/" + "playlist_911579_679314_480648";
						String path = ((folder != null) && ! "".equals(folder)) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					}
					catch (IOException error)
					{
						error.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									fillShoutcastInfo(audioItem, null);
									trackInfoScrollY = 0;
									trackInfoShowing = true;
									showDialog(2);
								}
							});
						}
					}
					return;
				}
				RemoteMetadataTask task = new RemoteMetadataTask(listener);
				pendingTask = task;
				task.execute(new String[] {audioItem.url});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed
			// once this call returns.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		int trackIndex;
		int ringtoneType = 0;
		switch (requestCode)
		{
			// Request codes 1, 2 and 3 are those given in requestRingtonePermission and map to
			// ringtone, notification and alarm types. A denied or empty result sets nothing.
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					trackIndex = pendingTrackIndex;
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtoneType(trackIndex, ringtoneType);
				}
				break;
			
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					trackIndex = pendingTrackIndex;
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtoneType(trackIndex, ringtoneType);
				}
				break;
			
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					trackIndex = pendingTrackIndex;
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtoneType(trackIndex, ringtoneType);
				}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending request is cleared whatever the result, so a denied permission does not
		// leave a stale index.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// 50 is the request code used when opening the write-settings screen. If the
			// permission is now granted, the flow moves on to the storage permission step with the
			// saved request.
			case 50:
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					{
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		streamType = PodcastPreferences.getStreamType(this);
		
		// serviceBindRequested stops a second bind while the first is still waiting for
		// onServiceConnected.
		if (! serviceBound && ! serviceBindRequested)
		{
			serviceBindRequested = true;
			String action = "com.oblario.motuo.audio.action.START";
			Intent intent = new Intent(action, null, Audio480648.this, AudioService.class);
			// Player type 0 matches the type sent in this screen's play intents.
			intent.putExtra("com.oblario.motuo.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound with the screen, and onStop unbinds it.
		if (! cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered once per start; onStop unregisters it and clears the field
		// so the next onStart registers a new one.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.oblario.motuo.broadcast.STATE_CHANGED");
			filter.addAction("com.oblario.motuo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.oblario.motuo.broadcast.POSITION_CHANGED");
			filter.addAction("com.oblario.motuo.broadcast.TRACK_CHANGED");
			filter.addAction("com.oblario.motuo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.oblario.motuo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.oblario.motuo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.oblario.motuo.Audio480648.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.oblario.motuo.Audio480648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.oblario.motuo.Audio480648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.oblario.motuo.Audio480648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.oblario.motuo.Audio480648.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// Brings the seek bar and buttons in line with a service that may already be bound.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastFailedUrl);
		
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll position is read from the open dialog at save time, since it is not tracked
		// while the user scrolls.
		if (trackInfoShowing && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshEnabled);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable lists are refreshed on return. An expanded but unsaved list is expanded
		// again, and a saved one is reloaded with a one-day (86,400,000 ms) age limit.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			
			PlaylistStatus status = Audio480648_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long expireTimeMillisecs = (24 * 3600 * 1000);
				loadPlaylist(expireTimeMillisecs);
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and player state are written on each pause, so they survive the
		// process being killed.
		savePlaybackState();
		configChanging = false;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// A save already in progress is not started again.
		if (playlistExpandable && ! Audio480648_PlaylistManager.isSaving(this))
			savePlaylist();
		
		if (syncTask != null)
		{
			// The sync task holds the activity and the cache service, so it is cancelled before
			// the service is unbound.
			syncTask.cancel(true);
			syncTask = null;
		}
		// A bind that was requested but not yet connected is also undone, since bindService was
		// already called for it.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are dropped so the next refresh looks them up again.
		titleView = null;
		seekBar = null;
		stopProgressAnimation();
	}
	
	@Override
	protected void onDestroy()
	{
		// The metadata task is cancelled so its callback does not touch a destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();
		
		super.onDestroy();
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		// -1 means no swatch color; the control bar then keeps its background and only the text
		// colors are updated.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(titleColor);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	private void applyThemeColors(int textColor)
	{
		// -1 means no title color was supplied, so the accent becomes the toolbar theme's primary
		// color. If the theme attribute is missing, the accent keeps its earlier value.
		if (textColor == -1)
		{
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
			// else, keep the accent color unchanged
		}
		else
		{
			accentColor = textColor;
		}
		// The dimmed color starts equal to the accent and is replaced by the theme's secondary
		// color when the toolbar theme exists. It tints the shuffle and repeat buttons in their
		// off state.
		dimColor = accentColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null)
			titleTextView.setTextColor(accentColor);
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(accentColor);
		ImageView previousButton = (ImageView) findViewById(R.id.prev);
		if (previousButton != null)
			previousButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(accentColor);
	}
	
	private SharedPreferences getPrefs()
	{
		// Named preferences for the shuffle and repeat modes. This file differs from the
		// activity-private one that getPreferences uses for the list position.
		return getSharedPreferences("com.oblario.motuo.AudioActivity", MODE_PRIVATE);
	}
	
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored. When no row is fully visible the result is
			// NO_POSITION, and 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					prefsEditor.commit();
				}
			}
		}
	}
	
	static private String getEventName()
	{
		// Gives "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}
	
	/**
	 * Builds a share text that is wrapped in the listening_to string unless empty. With title T, album
	 * A, artist B and year Y the text is "T (A, B, Y)". With only artist and year it is "T (B,
	 * Y)". With a title and none of the three it is just "T". URL items get " " and the uri
	 * appended. With no title only the uri is used.
	 */
	private String buildShareText(AudioItem audioItem)
	{
		String message = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					String text = title + " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					}
					else
					{
						if (hasArtist)
						{
							text += artist;
							if (hasYear)
								text += ", " + year;
						}
						else
						{
							if (hasYear)
								text += year;
						}
					}
					text += ")";
					title = text;
				}
				message = title;
				if (audioItem.hasPublicUrl())
				{
					if (message.length() > 0)
						message += " ";
					message += audioItem.url;
				}
			}
			else
			{
				String url = audioItem.url;
				if ((url != null) && (url.length() > 0))
					message = audioItem.url;
			}
		}
		// Only a non-empty text is wrapped in listening_to. Callers receive "" and supply their
		// own fallback.
		if (message.length() > 0)
			message = getString(R.string.listening_to, message);
		return message;
	}
	
	void showTrackInfo(final AudioItem audioItem, final Track metadata)
	{
		// Called from the LoadCallback listener. The dialog work is posted to the main-thread
		// handler because the callback's thread is not fixed here.
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillShoutcastInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewFailedUrl(audioItem.url);
				}
			});
		}
	}
	
	private void fillShoutcastInfo(AudioItem audioItem, Track metadata)
	{
		String shoutcastText;
		// The empty sentinel is recognized by identity, so only the instance from
		// Track.empty() counts as no data.
		if ((metadata != null) && (metadata != Track.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			// Trace: item title "Station" and current song "Song" give "Station", two line
			// separators, then "Song". With an empty current song the title is just "Station".
			trackTitle = (metadata.getCurrentSong().length() > 0)
					? audioItem.title + lineSeparator + lineSeparator + metadata.getCurrentSong() : audioItem.title;
			// Listener counts and bitrate are put into the string resources, one per line, after
			// the online or offline status.
			shoutcastText = new StringBuilder()
					.append(getString((metadata.onlineStatus != 0) ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else
		{
			trackTitle = audioItem.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		// Album, artist and year are cleared, so a live stream's dialog shows only the title,
		// listener data and description.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.description;
	}
	
	private void expandPlaylist()
	{
		String action = "com.oblario.motuo.Audio480648.PlaylistManager.action.EXPAND";
		Intent intent = new Intent(action, null,
				getApplicationContext(), Audio480648_PlaylistManager.class);
		
		// An empty list with the current modes is published to the manager before the EXPAND
		// request. The expanded list comes back through getCurrentPlaylist.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio480648" + "/" + "playlist_911579_679314_480648";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		Playlist.PlaybackOrder shuffleMode = getShuffleMode();
		builder.playbackOrder = shuffleMode;
		Playlist.RepeatMode repeatMode = getRepeatMode();
		builder.repeatMode = repeatMode;
		builder.id = this.getClass().getName();
		Playlist emptyPlaylist = builder.build();
		Audio480648_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
		
		// The manager gets the resource ids of the four parallel track arrays, not their contents,
		// plus the file to save into after expanding.
		intent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480648_track_files);
		intent.putExtra("com.oblario.motuo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480648_track_titles);
		intent.putExtra("com.oblario.motuo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480648_track_descriptions);
		intent.putExtra("com.oblario.motuo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480648_track_types);
		intent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME", "Audio480648_playlist.json");
		intent.putExtra("com.oblario.motuo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// The animation is stopped by the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
		// status.
		startProgressAnimation();  // animation stops when service completes
	}
	
	private void loadPlaylist(long ageMillisecs)
	{
		String action = "com.oblario.motuo.Audio480648.PlaylistManager.action.LOAD";
		Intent intent = new Intent(action, null,
				this, Audio480648_PlaylistManager.class);
		
		intent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME", "Audio480648_playlist.json");
		// The manager is asked to load the saved file with this age limit. The outcome arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra("com.oblario.motuo.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
		
		startService(intent);
	}
	
	private void savePlaylist()
	{
		String action = "com.oblario.motuo.Audio480648.PlaylistManager.action.SAVE";
		Intent serviceIntent = new Intent(action, null,
				Audio480648.this, Audio480648_PlaylistManager.class);
		serviceIntent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME", "Audio480648_playlist.json");
		// The list is handed to the manager before the SAVE request is sent, so the manager has it
		// when the save runs.
		Audio480648_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	//
	// synchronize currently loaded playlist in service with the given playlist
	//
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if ((audioService != null) && (loadedPlaylist != null))
		{
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null)
			{
				// Both call sites assign the loaded list to the playlist field first, so the
				// content check compares the service's list with the new one.
				Playlist.resetComparison();
				if (! playingPlaylist.isSameContent(playlist))
				{
					if (! playingPlaylist.isSameAs(loadedPlaylist))  // not comparable
						return;
					
					int trackIndex = playingPlaylist.getCurrentIndex();
					// If the service's list index does not point at the track the player is
					// playing, that track is searched in the new list. Equal items are tried first
					// and the same url second.
					if ((trackIndex == -1)
							|| ! AudioItem.isSameTrack(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							trackIndex = loadedPlaylist.indexOf(item);
							if (trackIndex == -1)
								trackIndex = loadedPlaylist.indexOfUrl(item.url);
						}
						else
						{
							trackIndex = -1;
						}
					}
					
					// If no match is found the index stays -1, and the loaded list keeps its own
					// current index.
					if (loadedPlaylist.isValidIndex(trackIndex))
						loadedPlaylist.setCurrentIndex(trackIndex);
				}
				
				// The new list takes the player's state so the rows show the right play status.
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private boolean isCurrentPlaylistPlaying()
	{
		// True only when the service is bound and holds a list comparable with the local one; most
		// UI updates are gated on this.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private void setTrackTitle(String text)
	{
		// Recorded even when the title view is not found, so the text can be saved and restored.
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}
	
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	void stopBlinking()
	{
		// Does nothing until the time view has been looked up. Otherwise the text is made visible
		// again, since a blink may have left it hidden.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// The buttons show playing only for this screen's own playlist, and exactly one of play
		// and pause is visible.
		playing = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton == null)
			return;
		
		Drawable drawable = null;
		int color;
		// OFF, and any unknown mode, shows the plain repeat icon dimmed. ALL_TRACKS shows the same
		// icon in the accent color, and ONE_TRACK shows the repeat-one icon in the accent color.
		switch (repeatMode)
		{
			default:
			case OFF:
				drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				color = dimColor;
				break;
			case ALL_TRACKS:
				drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				repeatButton.setImageDrawable(drawable);
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			case ONE_TRACK:
				drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				color = accentColor;
				break;
		}
		
		repeatButton.setImageDrawable(drawable);
		
		// This last filter replaces any set inside the switch, so the final tint is the color
		// chosen there.
		repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null)
			return;
		
		int color;
		switch (shuffleMode)
		{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = dimColor;
				break;
			case SHUFFLE:
				// The shuffle drawable is not set again here; the accent tint alone marks shuffle
				// as on.
				color = accentColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The service, the local list, the icon and the preference are all updated, so every later
		// read through getRepeatMode gives the new mode.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}
	
	private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.playbackOrder = shuffleMode;
			// Switching to shuffle reorders the local list at once. Switching back to SEQUENTIAL
			// only changes the order flag here.
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = shuffleMode;
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE)
			{
				// The service list is reshuffled only when sameOrderAs reports an order that
				// differs from the local list, so an already matching list is not shuffled a
				// second time.
				boolean matches = false;
				if (playlist != null)
					matches = servicePlaylist.sameOrderAs(playlist);
				if (! matches)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				// Stored under PLAYLIST_MODE, which getShuffleMode reads on each call.
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}
	
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The index is set on the local list even when the service is not bound, so the rows
			// show the chosen track.
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(index);
		
		// Playback needs both a row at this index and a bound service; otherwise only the current
		// index changes.
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			
			Intent serviceIntent = null;
			
			Class<?> serviceClass = audioService.getClass();
			serviceIntent =
					new Intent(audioService.getPlayAction(), null,
							Audio480648.this, serviceClass);
			serviceIntent.putExtra("com.oblario.motuo.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			
			// If the service is not bound yet, the play intent is also used to bind it, and
			// onServiceConnected refreshes the UI.
			if (! serviceBound)
			{
				serviceBindRequested = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	
	private void refreshPlaybackUi()
	{
		// Looked up on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasActiveTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The title is taken from the service only when it is unset or shows no_track,
					// so an error text or blanked title is kept.
					if ((titleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						String text = TimeFormat.format(position);
						setCurrentTime(text);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total time.
					if (duration != -1)
					{
						String text = TimeFormat.format(duration);
						setTotalTime(text);
					}
					else
					{
						String text = "0:00";
						setTotalTime(text);
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only drags by the user seek. Updates from setProgress pass fromUser
						// false, so they do not feed back into the player.
						if (fromUser && (audioService != null))
						{
							if (isCurrentPlaylistPlaying())
							{
								// Seeking reaches the player only when it holds this list;
								// otherwise only the label moves.
								audioService.seekTo(progress);
							}
							
							String timeText = TimeFormat.format(progress);
							setCurrentTime(timeText);
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// With no service or another list playing, the bar is disabled and every label is
				// reset to its empty state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		
		// The adapter is created once; later calls only give it the new list.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio480648));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// The saved row is scrolled to each time the list is replaced; 0 when none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean matchesNewPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the player is stopped, or paused on another list.
				// Example: paused on this same list, nothing starts, but the request is still
				// cleared.
				if (audioService.isStopped() || (audioService.isPaused() && ! matchesNewPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				startFromFirst = false;
			}
			else if (startFromFirst)
			{
				boolean matchesNewPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! matchesNewPlaylist))
					playTrack(0);
				startFromFirst = false;
			}
		}
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// The stored name defaults to OFF. The playlist and service values below are used only
			// when this gives null.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// The stored name defaults to SEQUENTIAL, the same fallback order as getRepeatMode.
			shuffleMode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.playbackOrder;
			else if (audioService != null)
				shuffleMode = audioService.getPlaybackOrder();
			else
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private boolean canWriteSettings()
	{
		boolean flag = true;
		// Before Android 6.0 (M) writing system settings needs no runtime grant, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flag = Settings.System.canWrite(this);
		return flag;
	}
	
	private void requestRingtonePermission(int requestCode, int index)
	{
		// The request is stored first so the rationale dialog and the permission result can finish
		// it later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			// Android reports that a rationale should be shown, so the request follows a dialog.
			// The OK button asks again with the stored request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// explain to user asynchronously; try again on positive button click
				int resId = R.string.file_save_permission_request;
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio480648.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(resId);
				showPermissionDialog(message, listener, cancelListener);
			}
			else
			{
				// ask for permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Storage permission is already granted, so the sound is set now. The request code
			// picks the type: 1 ringtone, 2 notification, 3 alarm.
			int ringtoneType = 0;
			switch (requestCode)
			{
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtoneType(index, ringtoneType);
					break;
				
				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtoneType(index, ringtoneType);
					break;
				
				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtoneType(index, ringtoneType);
					break;
				
				default:
					break;
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		
		// explain to user asynchronously; try again on positive button click
		int resId = R.string.write_settings_permission_request;
		// OK opens the system write-settings screen for this package with request code 50.
		// onActivityResult then moves on to the storage step. Cancel or back clears the pending
		// request.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.oblario.motuo"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(resId);
		showPermissionDialog(message, listener, cancelListener);
	}
	
	private void showPermissionDialog(String message,
									   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons and tells them apart by the which value.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}
	
	private void setRingtoneType(int position, int ringtoneType)
	{
		// Without mounted external storage the sound cannot be set; the toast names the sound
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			int stringId;
			AudioItem selectedItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
					selectedItem = playlist.getItem(position);
				if (selectedItem == null)
				{
					stringId = R.string.error_could_not_get_selected_item;
					Toast.makeText(Audio480648.this, stringId, Toast.LENGTH_LONG).show();
				}
				else
				{
					if (selectedItem.type.isLiveStream())
					{
						stringId = R.string.unable_to_set_live_stream;
						String dataType = getRingtoneTypeName(ringtoneType);
						Toast.makeText(Audio480648.this, getString(stringId, dataType), Toast.LENGTH_LONG).show();
					}
					else
					{
						// A phone ringtone is refused on devices without a phone type;
						// notification and alarm sounds are still allowed.
						if (! hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							stringId = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(Audio480648.this, stringId, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent =
									new Intent(Audio480648.this, SetRingtoneService.class);
							// SetRingtoneService gets the item, the playlist folder for bundled
							// tracks and the RingtoneManager type. Its results come back as
							// broadcasts to SetRingtoneReceiver.
							intent.putExtra("com.oblario.motuo.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.oblario.motuo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.oblario.motuo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
			}
			else
			{
				stringId = R.string.error_no_playlist;
				Toast.makeText(Audio480648.this, stringId, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			int stringId = R.string.unable_to_set_no_external_storage;
			String dataType = getRingtoneTypeName(ringtoneType);
			Toast.makeText(Audio480648.this, getString(stringId, dataType), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int type)
	{
		int resId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Callers in this class pass only the three RingtoneManager types above; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	private void startProgressAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
		// If the menu is not built yet, progressPending records the request, and
		// onCreateOptionsMenu starts the animation later.
		progressPending = (refreshMenuItem == null);
	}
	
	private void stopProgressAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}
	
	private boolean isNewFailedUrl(String url)
	{
		// Compares the uri against lastFailedUrl; null always gives false.
		return (url != null) && ! url.equals(lastFailedUrl);
	}
	
	private boolean hasTelephony()
	{
		// Returns true when the TelephonyManager cannot be obtained; only PHONE_TYPE_NONE gives
		// false.
		boolean ok = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				ok = false;
		}
		return ok;
	}
	
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// One Toast is reused, so quick repeated taps replace its text instead of queuing
			// several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
}
