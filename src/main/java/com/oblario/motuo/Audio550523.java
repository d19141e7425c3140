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
import android.text.format.DateUtils;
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
 * Activity showing one audio playlist, with player controls bound to AudioService and per-track
 * actions (play, download, cache, ringtone, share, details) on the list. The activity keeps its
 * own Playlist and hands it to the service. The two objects become one only when they match.
 */
public class Audio550523 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    // Preferences
    private static final String PREFS_ACTIVITY = "com.oblario.motuo.AudioActivity";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Request code for the write settings screen
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    private static boolean firstInstance = true;
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    // Track list
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Toolbar items
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefresh;

    // Track info dialog
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    volatile String lastFailedUrl;

    private boolean playlistExpandable;
    private boolean autoPlayPending;

    private Playlist playlist;
    private AudioService audioService;              // null if not bound
    private AudioCacheService audioCacheService;        // null if not bound

    private boolean retainingInstance;

    // Broadcast listeners
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    // Context menu group IDs
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DETAILS = 6;
    private static final int MENU_GROUP_PLAY_AFTER_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_REMOVE_FROM_QUEUE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    private ActivityTask pendingBinding;

    // Permissions status
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    // Label used in share messages
    int stationId = -1;     // -1 means uninitialized

    // User preferences
    private StreamType streamType = StreamType.STREAM;

    // UI elements
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private Toast toast = null;

    // Colors
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;

    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Status
    private String statusText;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Context menu group capabilities
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Option menu item capabilities
    private boolean showShareAction = true;

    // Track to auto-play once the service is bound
    private int autoPlayTrack = -1;

    /**
     * AudioService connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            // The service is reached through the binder's reference. It is null-checked below
            // before any use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the UI now that the service is bound
            refreshPlayerUi();

            // If we're currently paused, restart the blinker
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconcile the service playlist with the list display
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes the activity playlist. A non-empty service playlist that
                // does not match is left alone, so the service keeps playing its own list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Give the service the activity playlist
                    audioService.setPlaylist(playlist);
                    // Each hand-over of a playlist to the service resets its start position and turns
                    // off auto-resume. The same pair recurs wherever a playlist or command is
                    // passed on.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The playlists match, so use the one from the service because its state may be more up-to-date
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Check for auto-play requests
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launch intent wins over a pending play from the
                    // start of the list. Both are cleared so auto-play happens only once per
                    // request.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Reflect the current state of the indicated modes
            updateShuffleIndicator(getShuffleMode());
            // Indicators are refreshed from the stored preferences, which may differ from the
            // modes of the playlist just adopted.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * AudioCacheService connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache file names are set right after connecting, before the service is used from
            // here.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio550523_cache.dat");
            // Once the cache service is there, its records are reconciled with the playlist.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio550523.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The connection is gone, so any binding work still waiting on it is dropped.
            pendingBinding = null;
        }
    };

    private boolean cacheBound;

    /**
     * Blinks the current time while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        private boolean blinkVisible = false;

        @Override
        public final void run()
        {
            // blinkVisible starts false, so the first tick hides the time; each later tick flips
            // it. Running stops only through blinkTimer.stop().
            if (currentTimeView != null)
            {
                // Blink
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second while the service is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 from getPosition() means there is no position yet; the bar and text show
                    // zero.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String timeStr = TimeFormat.format(progress);
                        setCurrentTimeText(timeStr);
                    } else {
                        // Reset
                        seekBar.setProgress(progress);
                        String timeStr = "0:00";
                        setCurrentTimeText(timeStr);
                    }

                    // Keep going if the audioService is still playing
                    if (audioService.isPlaying()) {
                        // Polls every 1000 ms while playing. The chain ends once the service stops
                        // playing, or when onStop clears seekBar.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Play the track that was selected in the list.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fill the context menu for a track in the list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The position parameter is the track's list index. It is stored as each
        // item's id so onContextItemSelected can read the track back with getItemId(). The
        // MENU_GROUP_* value passed as the group picks the action. An invalid index leaves the
        // menu empty.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track details are offered only for a readable item; a missing item still
                    // gets the generic title and the other actions.
                    menu.add(MENU_GROUP_DETAILS, position, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        // Only devices with phone service can set ringtones
                        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550523_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle music-related button clicks.
     *
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                // Without a bound service the button does nothing. Otherwise the service's
                // playlist is replaced by this one, even when that playlist is null. Playback
                // starts at its current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.oblario.motuo.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.oblario.motuo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When the service is playing this playlist, it moves the track. Otherwise only
                // the list selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // MANUAL marks a user skip, as opposed to advancing at the end of a track.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between the two orders; any order other than SEQUENTIAL turns it
                // off.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF, each step with a toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Handle a selection from a track's context menu.
     *
     * @param item The context menu item that was selected.
     * @return true if the selection was consumed here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu. RecyclerView.NO_POSITION (-1)
        // means the item did not come from a track row.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // The write-settings grant is checked before the storage permission. Both
                    // steps carry the group id, which is also used as the runtime permission
                    // request code.
                    if (canWriteSettings()) {
                        handleStoragePermission(MENU_GROUP_RINGTONE, position);
                    } else {
                        handleWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                    }
                }
                return true;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                    } else {
                        handleWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                    }
                }
                return true;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(MENU_GROUP_ALARM_SOUND, position);
                    } else {
                        handleWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
                    }
                }
                return true;

            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    int message;

                    // The share text always comes from buildNowPlayingText. The station label is
                    // used only if that text is empty. A missing item or playlist shows a toast
                    // and shares nothing.
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(position);
                        if (audioitem != null) {
                            String messageText = buildNowPlayingText(audioitem);

                            if (messageText.length() == 0)
                                messageText = getString(R.string.listening_to, LabelHelper.getLabel(this, stationId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            message = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = R.string.error_no_playlist;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case MENU_GROUP_DETAILS:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Dialog 3 is the progress dialog. Its onPrepareDialog starts the metadata
                        // fetch for pendingItem.
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            case MENU_GROUP_PLAY_AFTER_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only remote, non-live tracks can be downloaded; other items consume the
                    // click silently.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, so pending downloads do
                        // not replace each other's play intents.
                        int requestCode = IdGenerator.next();
                        Playlist plist = playlist;
                        String title = audioItem.title;

                        // Create an intent for playback
                        Intent intent = new Intent("com.oblario.motuo.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.oblario.motuo.extra.TRACK_INDEX", position);
                        intent.putExtra("com.oblario.motuo.extra.PLAYER_TYPE", 0);

                        if (plist != null) {
                            intent.putExtra("com.oblario.motuo.extra.PLAYLIST_ID", plist.id);
                        }

                        intent.putExtra("com.oblario.motuo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio550523_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.oblario.motuo.extra.TITLE", title);
                        }

                        // Also pass an intent to reload the playlist
                        final Intent loadIntent = Audio550523_PlaylistManager.createLoadIntent(this, "Audio550523_playlist.json");
                        intent.putExtra("com.oblario.motuo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carries the autoplay intent to the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, playIntent);
                            } else {
                                // Ask the cache service to download and then play the track
                                Intent cacheIntent = new Intent("com.oblario.motuo.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.oblario.motuo.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.oblario.motuo.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.oblario.motuo.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when no PendingIntent could be made; the download is not
                        // started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case MENU_GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Same as play-after-download, but without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.oblario.motuo.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.oblario.motuo.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.oblario.motuo.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case MENU_GROUP_REMOVE_FROM_QUEUE:
                // Removing from the queue needs a bound cache service; without one the click is
                // consumed and nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                return true;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NOW:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the service's current track in this same playlist.
                // For any other row the click is consumed and ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            case MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // For the track being played, the service seeks to 0 and the stored position
                    // is reset too. For any other track only the stored position in the cache
                    // service is reset, which needs that service bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        reset = true;
                    }

                    // Rows are redrawn so their position markers show the reset.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case MENU_GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.oblario.motuo.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.oblario.motuo.extra.FROM_URI", audioItem.url);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Initialize the activity and related state.
     *
     * @param savedInstanceState bundle for restoring dropped state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores the track-info state, then loads, expands or
        // builds the playlist. Playback and the service binding start later, in onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550523_activity_title);

        // Inflate the music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // NO_ID keeps the ids of the inflated layout. onToolbarSwatchReady later finds
            // R.id.music_controls by id.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);

            View player = controlsStub.inflate();
            if (player == null) {
                // A failed inflation hides the stub; the lookups below then find no controls and
                // skip them.
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already set, the same lazy pattern used in
        // updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = null;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list itself, so the RecyclerView can skip relayout of its
        // own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set. The label id is read once and then kept.
        if (stationId == -1) {
            stationId = LabelHelper.getLabelId(this);
        }

        // Restore the track info dialog across rotations
        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a metadata fetch was running. It counts as a track-info
            // request so the saved playlist is not accepted by age below.
            if (pendingItem != null)
                trackInfoRequested = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title shown before the restart is put back before the service reports
                // anything.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        // See if a track should be auto-played
        Intent intent = getIntent();
        if (intent != null) {
            // -1 (no extra) means no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset auto-play status
        autoPlayPending = false;

        // Load or build the playlist as appropriate
        if (!Audio550523_PlaylistManager.isLoading(this)) {
            // An expandable playlist is filled through the playlist manager; otherwise it is built
            // here from the array resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio550523_track_types,
                    R.array.Audio550523_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Accept a saved playlist up to a day old, unless the track info dialog is being restored
                long maxAgeMillis;
                if (!showingTrackInfo && !trackInfoRequested) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Build the playlist from the local resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The path and settings here must match expandPlaylist(), or the built and
                // expanded playlists of this screen would differ.
                builder.folder = "Audio550523/playlist_911579_679314_550523";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio550523_track_files,
                        R.array.Audio550523_track_titles,
                        R.array.Audio550523_track_descriptions,
                        R.array.Audio550523_track_types);
                // Modes come from the stored preferences, so the rebuilt list keeps the user's
                // last shuffle and repeat choice.
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.playbackOrder = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshRecyclerView();
            }
        }
        else {
            // Should already be loading
            if (savedInstanceState == null) {
                // A load is already running. Only a fresh start works out the flags again; after a
                // restore the saved values are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio550523_track_types,
                        R.array.Audio550523_track_files);
                needRefresh = playlistExpandable;
            }

            // Resumes the refresh animation, or marks it to start once the menu exists.
            if (Audio550523_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume buttons control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // -1 stays in place when no display is available.
        if (display != null)
            displayRotation = display.getRotation();

        // Apply the theme colors to the player controls
        applyColorTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog ids: 2 is the track info, 3 is the "getting track info" progress. The same
        // numbers are used in showDialog, removeDialog and onPrepareDialog.
        switch (id) {
            case 2:
                // Create a new view for the dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Dismissing or cancelling the info dialog clears showingTrackInfo, so it is not
                // saved and shown again after a restart.
                dialog = new AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // The user pressed the back button, so abort the async loads
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled. removeDialog(3) makes the next
                        // showDialog(3) create and prepare the dialog again, which starts a new
                        // fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Create this activity's options menu.
     *
     * @param menu the options menu
     * @return true if successful
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon, or removed altogether.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. If an animation was asked for
        // before the menu was built, it starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // If the async task is running, cancel it
        if (infoTask != null) {
            // Cancelled so a late result does not post dialogs for a destroyed activity.
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        // Drops the service reference; the binding itself is released in onStop.
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Handle menu selection.
     *
     * @param item chosen item from options menu
     * @return true for handling this menu, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true here. Anything left unhandled goes to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position and track are saved before the playlist is replaced by the
                // expansion.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                // The shuffle items are applied here but still reported as unhandled, so the
                // superclass sees them too.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else
                    handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.share:

                String messageText = "";

                // A track the service has open is shared first: its now-playing text and its
                // public URL. Otherwise the selected list item is used, and at the last resort the
                // station label.
                if (audioService != null && audioService.hasActiveTrack()) {
                    // Create the text message to pass to the share provider
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }

                    // Append the URL of the current track
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasPublicUrl()) {
                        if (messageText.length() > 0)
                            messageText += " ";

                        messageText += audioItem.url;
                    }
                } else {
                    // The current index is checked against RecyclerView.NO_POSITION (-1) before
                    // the item is read.
                    if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                        // Selected from the list, but not currently playing
                        AudioItem audioitem = playlist.getCurrentItem();
                        messageText = buildNowPlayingText(audioitem);
                    }
                }

                if (messageText.length() == 0)
                    messageText = getString(R.string.listening_to, LabelHelper.getLabel(this, stationId));

                // Create the share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        if (handled)
            return true;

        if (super.onOptionsItemSelected(item))
            return true;

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current state
        savePlaybackState();

        // Cleared here and set again only by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * Fill the track info dialog, or start loading the track info for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo* fields. Dialog 3 starts the fetch that will fill
        // them and then show dialog 2.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Update the contents of the Track Info dialog before it is shown
            if (!showingTrackInfo || trackInfoView == null)
                return;

            // Update the title
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // Empty or missing titles show a fixed "no title" text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    textView.setText(trackInfoTitle);
                else
                    textView.setText(getString(R.string.track_has_no_title));
            }

            // Update the artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each empty field hides its heading and divider as well as its text, so no blank
            // sections remain. Album, year, Shoutcast and description follow the same rule.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Update the album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Update the year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Update the Shoutcast info
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            // Update the description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the dialog has been laid out; the saved
                        // offset applies to the measured content.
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
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Each path ends by showing dialog 2 or by removing dialog 3. A live stream's status
            // is queried only once per failing URL.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams: ask the stream server for its status, unless that already failed for this URL
                    if (isNewFailedUrl(item.url)) {
                        pendingItem = item;
                        LoadCallback streamInfoTask = new LoadCallback(new LoadCallback.Listener() {
                            @Override
                            public void onLoaded(Track track) {
                                showTrackInfo(item, track);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The failing URL is remembered, so reopening details for it skips
                                // the query and shows the basic info.
                                lastFailedUrl = item.url;
                                showTrackInfo(item, Track.empty());
                            }
                        });
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.url});
                        return;
                    }
                    // The same URL failed before (or is null), so the basic info is shown without
                    // a query.
                    showTrackInfo(item, Track.empty());
                    return;
                }

                pendingItem = item;
                // Results from either metadata task come back through this listener.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onResult(final TrackMetadata m) {
                        // Nothing read: the basic info is shown.
                        if (m == null) {
                            showTrackInfo(item, Track.empty());
                            return;
                        }
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // The handler was created on the main thread with the activity, so the
                            // dialog work runs there.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // An empty or missing title read from the file falls back to
                                    // the playlist title.
                                    trackInfoTitle = m.title != null && m.title.length() > 0 ? m.title : item.title;
                                    trackInfoAlbum = m.album;
                                    trackInfoArtist = m.artist;
                                    trackInfoYear = m.year;
                                    // Files have no server status, so the Shoutcast section stays
                                    // hidden.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Read the metadata from the bundled asset or from the remote file
                if (item.isAsset()) {
                    // Bundled assets are read through a file descriptor; everything else is
                    // fetched from its URL.
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    infoTask = assetTask;
                    try {
                        String url = item.url;
                        // After a restart the list may still be loading; its bundled tracks sit here.
                        String folder = playlist != null ? playlist.folder : "Audio550523/playlist_911579_679314_550523";
                        // Example: folder "sounds" with url "a.mp3" opens "sounds/a.mp3"; with a
                        // null or empty folder the url is used alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        // A missing asset still ends with the basic info dialog rather than a
                        // stuck progress dialog.
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, Track.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
            // Nothing to fetch; the progress dialog is removed once this prepare step returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Set the shuffle mode
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The radio item that matches the stored shuffle mode is checked.
                int itemId = getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat OFF is the default check; any other mode switches it below.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle result of permission request.
     *
     * @param requestCode  permission request code
     * @param permissions permissions
     * @param grantResults grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the MENU_GROUP_* ids passed on by handleStoragePermission. The track
        // comes from pendingTrackIndex, which was stored before the request.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                // If we got permission, carry on
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingTrackIndex;
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                // If we got permission, carry on
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingTrackIndex;
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                // If we got permission, carry on
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int position = pendingTrackIndex;
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including for request codes this
        // class does not handle.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh an expandable playlist depending on the playlist manager status
        if (playlistExpandable) {
            // After coming back, an expandable playlist is refreshed according to the manager's
            // status: expanded lists are expanded again, saved ones reloaded (up to a day old).
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio550523_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Key names must match the reads in onCreate.
        super.onSaveInstanceState(outState);

        // Save the track info if we have any
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // May store null, which onCreate reads back as no failed URL.
        outState.putString("LastBad7Html", lastFailedUrl); // Can be null
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the last saved offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connect to the audio player and register the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The stream type is read again on every start, so preference changes apply on return.
        streamType = PodcastPreferences.getStreamType(this);

        // Bind to the AudioService if it's not bound already
        if (!serviceBound && !bindRequested) {
            // bindRequested stops a second bind while the first connection is still pending.
            bindRequested = true;

            Intent intent = new Intent("com.oblario.motuo.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.oblario.motuo.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The intent carries the START action
            // and player type 0.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with the screen, and onStop unbinds it.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Attach the AudioService event receiver if needed
        if (audioServiceReceiver == null) {
            // Receivers are registered with LocalBroadcastManager, so they get only in-process
            // broadcasts. Each one is unregistered and nulled in onStop.
            IntentFilter filter = new IntentFilter("com.oblario.motuo.broadcast.STATE_CHANGED");
            filter.addAction("com.oblario.motuo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.oblario.motuo.broadcast.POSITION_CHANGED");
            filter.addAction("com.oblario.motuo.broadcast.TRACK_CHANGED");
            filter.addAction("com.oblario.motuo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Attach the AudioCacheService event receiver, so the rows follow the download states
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblario.motuo.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Attach the SetRingtoneService event receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblario.motuo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.oblario.motuo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Attach the PlaylistManager event receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.oblario.motuo.Audio550523.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.oblario.motuo.Audio550523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.oblario.motuo.Audio550523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.oblario.motuo.Audio550523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.oblario.motuo.Audio550523.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls from whatever the service state is, before any broadcast arrives.
        refreshPlayerUi();
    }

    /**
     * Release resources when the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist, but not if it's being saved right now
        if (playlistExpandable && !Audio550523_PlaylistManager.isSaving(this)) {
            // An expandable playlist is saved on every stop, unless the manager is already saving.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // The sync task is cancelled so it stops working on a stopped activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Detach the service connection
        if (serviceBound || bindRequested) {
            // A bind still waiting for its connection is released too.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Detach the receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clean up references
        titleView = null;
        // With seekBar null the progress poll stops at its next tick. The views are looked up
        // again on the next refresh.
        seekBar = null;

        // Stop the refresh button animation
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch colour; the control bar keeps its background, but the title colour is
        // still applied.
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyColorTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Start playing the specified track of the playlist.
     *
     * @param listIndex index of the track to start
     */
    private void playTrack(int listIndex) {
        // The index is set before the item is read, so the list marks the selection even when
        // nothing plays. Playback needs both a list item and a bound service.
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        AudioItem audio = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audio = adapter.getItem(listIndex);
        }

        // Only do this if we have a valid audio object and a player
        if (audio != null) {

            if (audioService != null) {
                // The service takes this playlist, replacing any other it was playing.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // Create an intent to start playback
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.oblario.motuo.extra.TRACK_INDEX", listIndex);
                startService(intent);

                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;

                // Bind if not bound yet
                if (!serviceBound) {
                    // Binds with the same play intent if the connection is not up yet. The UI
                    // refresh then waits for onServiceConnected.
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * The repeat mode goes to the service, the playlist, the indicator and the stored preferences.
     * A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                // commit() writes at once, so getRepeatMode() reads the new value straight after.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat mode from the stored preferences, defaulting to OFF. It is therefore known before the
     * service binds or a playlist exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Read the repeat mode from the preferences so it's available before the service is bound
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shuffle mode goes to both playlists, the indicator and the stored preferences. Switching to
     * SHUFFLE reorders the activity playlist here.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
            // The service playlist is reshuffled only when it does not already have the same order
            // as the activity's, so a shared playlist is not shuffled twice.
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE && (playlist == null || !servicePlaylist.sameOrderAs(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playbackOrder);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shuffle mode from the stored preferences, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        // Read the shuffle mode from the preferences so it's available before the service is bound
        Playlist.PlaybackOrder playbackOrder = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playbackOrder = Playlist.PlaybackOrder.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            }
            else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * ONE_TRACK uses the repeat-one icon. Both repeat modes that are on use activeColor, and OFF
     * uses inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView  = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current icon and only takes activeColor.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = inactiveColor;
            switch (playbackOrder) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Color the player controls; -1 takes the text color of the toolbar theme.
     */
    private void applyColorTheme(int color) {
        // -1 takes the toolbar theme's text colour. Without a toolbar theme, activeColor keeps its
        // previous value. inactiveColor is a dimmed activeColor whenever a toolbar theme exists.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Shuffle and repeat modes live in this named store. List position, player state and current
     * track use getPreferences() instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_ACTIVITY, MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 if none) and the playlist's state and index. Nothing
     * is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        int firstItem = 0;
        if (layoutManager != null) {
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and plays a playlist matching this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The adapter is created once, then only takes new playlists. The saved scroll position is
     * applied each time.
     */
    void refreshRecyclerView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio550523));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }

        // Auto-play the selected track
        if (playlist != null && audioService != null) {
            // Auto-play happens only when the service is stopped, or paused on another playlist,
            // so playback in progress is not cut off. The request is cleared whether or not it
            // played.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);

                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean shouldPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);

                if (shouldPlay) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hand the new playlist to the service, keeping the service's current track selected where possible.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. If the service's playlist differs in content from the
        // one shown and does not match newPlaylist, the service's current-track selection is not
        // carried over; newPlaylist still takes only the player state. When the service has no
        // playlist, newPlaylist is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The comparison state is reset before the content and match checks below.
                Playlist.resetComparison();
                if (!servicePlaylist.isSameContent(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // really on. Otherwise the item is searched in newPlaylist, first as an item
                    // and then by URL. -1 means it was not found.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not valid in newPlaylist leaves its current index untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, so the list rows
                // show the right playing or paused marker.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Needs a bound cache service and a non-empty file name; then the mapped local file must
     * exist.
     */
    private boolean isCachedFileAvailable(String file) {
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getCachedPath(file)).exists();
    }

    /**
     * Below API 23 (Marshmallow) the write-settings grant does not exist, so it always counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only an explicit
        // PHONE_TYPE_NONE hides or refuses the ringtone action.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the action and track, then asks before opening the system write-settings screen. The
     * answer comes back through onActivityResult; any other button or a cancel drops the pending
     * request.
     */
    private void handleWriteSettingsPermission(int requestCode, int position) {
        // Remember the request
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;

        // Ask the user
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this application's package, so the settings screen
                                // opens on its own entry.
                                intent.setData(Uri.parse("package:com.oblario.motuo"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Continue a pending request once the write settings screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen opened by handleWriteSettingsPermission is handled here.
        // The flow moves on to the storage check only if the grant now exists and both pending
        // values are still set.
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound. requestCode must be one of
     * the ringtone, notification or alarm group ids. It is reused as the runtime permission
     * request code.
     */
    private void handleStoragePermission(int requestCode, int position) {
        // Remember the request
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask the user
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest is read when the button is
                                        // pressed. The dialog's cancel and negative paths reset
                                        // it, so only a request still pending gets here.
                                        ActivityCompat.requestPermissions(Audio550523.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        // Callback is onRequestPermissionsResult()
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // Callback is onRequestPermissionsResult()
            }
        } else {
            // Permission has already been granted
            switch (pendingPermissionRequest) {
                // When permission already exists, the action runs at once and the request is
                // cleared. An unknown request code does nothing.
                case MENU_GROUP_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the request
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage, a valid index and a track that is not a live stream.
     * Ringtones (but not notification or alarm sounds) also need phone service. The work is handed
     * to SetRingtoneService, and its result comes back as a broadcast.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Check playlist
            if (playlist != null) {
                // Check list item
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio550523.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Can only set default ringtone on devices with phone service
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio550523.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the service, sending an intent with the audio parcel
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.oblario.motuo.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder goes with the item so the service can resolve the same path used
                    // for assets elsewhere.
                    intent.putExtra("com.oblario.motuo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.oblario.motuo.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio550523.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio550523.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio550523.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Show a confirmation dialog with the given message.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * A null URL counts as not new, so no stream query is started for it.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Example: title "Song", artist "A", album "B", year "1999" gives "Song (A, B, 1999)"; album
     * and year only give "Song (B, 1999)". A public URL is added after a space. With no title, the
     * URL alone is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioitem) {
        String nowPlayingText = "";
        if (audioitem != null) {
            String nowPlayingTitle = audioitem.title;
            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                boolean hasArtist = (audioitem.artist != null && audioitem.artist.length() > 0);
                boolean hasAlbum = (audioitem.album != null && audioitem.album.length() > 0);
                boolean hasYear = (audioitem.year != null && audioitem.year.length() > 0);
                String text;
                if (hasArtist || hasAlbum || hasYear) {
                    text = nowPlayingTitle + " (";
                    if (hasArtist) {
                        text += audioitem.artist;
                        if (hasAlbum) {
                            text += ", " + audioitem.album;
                        }
                        if (hasYear) {
                            text += ", " + audioitem.year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text += audioitem.year;
                        }
                    } else {
                        text += audioitem.album;
                        if (hasYear) {
                            text += ", " + audioitem.year;
                        }
                    }
                    text += ")";
                } else {
                    text = nowPlayingTitle;
                }

                // Add the URL
                if (audioitem.hasPublicUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioitem.url;
                }
                nowPlayingText = text;
            } else {
                String text = audioitem.url;
                if (text != null && text.length() > 0) {
                    nowPlayingText = audioitem.url;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private void setTrackTitle(String title) {
        // statusText keeps the title for onSaveInstanceState and the "no track" checks.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the blinker and leaves the current time shown.
     */
    void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-reads the seek bar each time. The full controls are shown only while the service plays
     * this playlist; otherwise everything resets to zero and "no track".
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Show the service's text if no title is shown yet
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The service's text is used only when no real title is shown yet.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Refresh the current time position
                    int progress = audioService.getPosition();
                    String timecode;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timecode = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timecode = "0:00";
                    }
                    setCurrentTimeText(timecode);

                    // Set the total time text
                    int total = audioService.getDuration();
                    if (total != -1) {
                        timecode = TimeFormat.format(total);
                    } else {
                        timecode = "0:00";
                    }
                    setTotalTimeText(timecode);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    // Reset the progress
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Dragging always updates the time text, but only seeks the service while
                        // it plays this playlist.
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Reset the UI
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Reset the recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the correct buttons
        boolean pauseVisible = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * The manager service loads the saved file and answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the saved playlist if it is not older than maxAgeMillis
        Intent intent = new Intent("com.oblario.motuo.Audio550523.PlaylistManager.action.LOAD", null, this, Audio550523_PlaylistManager.class);
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME", "Audio550523_playlist.json");
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.oblario.motuo.Audio550523.PlaylistManager.action.SAVE", null, this, Audio550523_PlaylistManager.class);
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME", "Audio550523_playlist.json");

        // Make the current playlist available to the PlaylistManager, then start it saving
        Audio550523_PlaylistManager.setLoadedPlaylist(playlist);

        // The playlist was handed over through setCurrentPlaylist before this start, so the
        // manager finds it when it runs.
        startService(intent);
    }

    private void expandPlaylist() {
        // The application context keeps the request independent of this activity.
        Intent intent = new Intent("com.oblario.motuo.Audio550523.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550523_PlaylistManager.class);

        // Give the PlaylistManager a playlist with the current settings to expand
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio550523/playlist_911579_679314_550523";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        // The manager expands this empty playlist, with the current modes, from the resource
        // arrays below.
        Audio550523_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550523_track_files);
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550523_track_titles);
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550523_track_descriptions);
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550523_track_types);
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME", "Audio550523_playlist.json");
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation ends on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }

    /**
     * One Toast is reused, so a new message replaces the one shown instead of queueing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Content view of the track info dialog
    private View trackInfoView;

    void showTrackInfo(final AudioItem item, final Track track) {
        // References are not needed any longer
        infoTask = null;
        pendingItem = null;

        // Task references are cleared first. The dialog swap is then posted to the main-thread
        // handler.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newline = System.getProperty("line.separator");
                    // Compared by reference with Track.empty(), which marks "no stream info".
                    if (track != null && track != Track.empty()) {
                        // Example: item title "Radio" and stream title "Song" give "Radio", a
                        // blank line, then "Song".
                        trackInfoTitle = track.getCurrentSong().length() > 0 ? (item.title + newline + newline +
                                track.getCurrentSong()) : (item.title);

                        // Any non-zero status shows as online.
                        trackInfoShoutcast = getString(track.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, track.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, track.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * Brings cache flags and row states in line with the files on disk, the network and the
     * service. activity must be set before execute(). Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio550523 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both network checks are read once for the whole pass.
                boolean cacheAllowed = NetworkUtils.canReadCache();
                boolean downloadAllowed = NetworkUtils.canDownload();

                if (activity.audioService != null) {
                    boolean playlistContainsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() replaces the service item when the service plays another
                    // list.
                    AudioItem servicePlaylistItem = playlistContainsService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Sync the state of the list with the cache and the service
                    int count = activity.playlist.size();
                    // The loop checks for cancellation between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean playlistedItemMatchesServiceItem = item.isSameTrackAs(servicePlaylistItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A cached entry loses the flag if the cache may not be read or
                                // its local file is gone.
                                if (cacheItem.cached) {
                                    // Drop the caching mode if the cached file can't be used
                                    if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached if usable, or goes back
                                    // to NONE otherwise.
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when downloading is allowed, and only
                                // for remote, non-live tracks.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistContainsService || !playlistedItemMatchesServiceItem)) {
                                    // Only the service's current track can be playing
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    // Only the service's current track may stay PLAYING or
                                    // STREAMING; any other such row is set to STOPPED.
                                    changed = true;
                                }
                            }

                            // Mirror the service state on its current track
                            if (playlistContainsService && playlistedItemMatchesServiceItem) {
                                // The service's current track mirrors the player: streaming,
                                // playing or paused. A stopped player leaves the row as it is.
                                CacheItem.CacheState newCacheState;
                                if (activity.audioService.isPlaying()) {
                                    newCacheState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newCacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(url, newCacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags and DOWNLOADED entries are
                    // reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a finished pass that changed something.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                // Update the list
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives status broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update the UI if this playlist is the one in the service
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Broadcasts are ignored unless the service plays this playlist.
            if ("com.oblario.motuo.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.oblario.motuo.extra.STATE");
                intent.getIntExtra("com.oblario.motuo.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button shows while preparing, before sound starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset the seek bar to start
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // On stop the time goes back to zero. A real title is blanked, but the "no
                        // track" text is kept.
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // A pause starts the time blinking; the other states stop it.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the play/pause indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.oblario.motuo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.oblario.motuo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.oblario.motuo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.oblario.motuo.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". A stopped player blanks a real title instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.oblario.motuo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.oblario.motuo.broadcast.ERROR".equals(action)) {
                // Error messages take the title line until the next update.
                String message = intent.getStringExtra("com.oblario.motuo.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheService broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download state changed; the rows show it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives status broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.oblario.motuo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.oblario.motuo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives status broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.oblario.motuo.Audio550523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist = false;
                // Worked out before playlist is replaced below. True when the service has no
                // playlist or its playlist matches the one shown until now, so a service playing
                // another list is not switched over.
                if (audioService != null) {
                    isCurrentPlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist);
                }
                // Modes are read from the preferences before the swap, so the loaded playlist's
                // own repeat and shuffle settings are overridden by the user's last choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist newPlaylist = Audio550523_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore the modes kept in the preferences
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // The service is offered the new playlist first, so its current track and
                    // player state are carried over before the list and indicators are redrawn.
                    syncWithServicePlaylist(playlist);

                    // Refresh UI state
                    refreshRecyclerView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is written back at once through the playlist
                    // manager.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update seekbar to show playing/paused
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.oblario.motuo.Audio550523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, it is rebuilt from the track resources; that
                // broadcast then comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.oblario.motuo.Audio550523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    isCurrentPlaylist = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist newPlaylist = Audio550523_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore the modes kept in the preferences
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncWithServicePlaylist(playlist);

                    // Refresh UI state
                    refreshRecyclerView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No savePlaylist() here: expandPlaylist() already asks the manager to save
                    // after expanding.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop animating the refresh button
                stopRefreshAnimation();
            } else if ("com.oblario.motuo.Audio550523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.oblario.motuo.Audio550523.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.oblario.motuo.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        // Only an expanding error stops the refresh animation. Saving and loading
                        // errors leave the UI as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * If the menu item does not exist yet, only progressPending is set. onCreateOptionsMenu then
     * starts the animation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared whether or not the item exists, so a deferred start is dropped too.
        progressPending = false;
    }
}
