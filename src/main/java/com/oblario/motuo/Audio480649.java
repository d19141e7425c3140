package com.oblario.motuo;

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

import com.oblario.motuo.Playlist.AdvanceReason;
import com.oblario.motuo.Playlist.ExpandMode;
import com.oblario.motuo.Playlist.PlaylistExpander;
import com.oblario.motuo.Playlist.RepeatMode;
import com.oblario.motuo.Playlist.PlaybackOrder;

import java.io.File;
import java.io.IOException;

public class Audio480649 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled;
    /**
     * Shared by all instances of this screen. isParentReachable asks it with the "material"
     * argument.
     */
    private static ParentReachabilityChecker parentChecker;
    /**
     * Holds the last toolbar colour that was not -1, taken from onToolbarSwatchReady and used as
     * the background of the control bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view could not be found. It
     * is saved in instance state, and several places compare it with the no_track string to decide
     * whether a title may be overwritten.
     */
    private String statusText;
    /**
     * Obtained in onServiceConnected and set back to null in onDestroy. It can be null whenever
     * binding has not finished, so callers check it before each use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set from the result of bindService in onStart and again on connection. onStop unbinds only
     * when it is true, so each bind is released once.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created afresh on every cache connection and cancelled in onStop, so a sync loop does not
     * keep running after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept here, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved across recreation,
     * applied in onPrepareDialog, and set back to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the text of the info dialog's sections. A null or
     * empty value hides the matching heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, and a restored non-null value makes onCreate treat track info as being restored.
     */
    AudioItem pendingItem;
    /**
     * The metadata or status-page task that is running. Cancelling dialog 3 and onDestroy both
     * cancel it, and each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds a live-stream url whose status page could not be used. It is volatile, so a write made
     * on one thread is seen by reads on another, and it is saved in instance state under its own
     * key.
     */
    volatile String lastFailedUrl;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. Only then
     * is the playlist loaded, expanded and saved through the playlist manager, and only then does
     * onStop save it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the service are ready, after which
     * the flag is cleared.
     */
    private boolean playFirstTrack;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh animation made before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and it is also kept in instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. It is set when the playlist is
     * expandable and kept in instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is meant to be visible. Its OK button and cancel both clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. After an isSameAs match in onServiceConnected it becomes the
     * service's own object, so both then see the same current index and player state.
     */
    private Playlist playlist;
    private ActivityTask activityTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fetches a label id from LabelHelper. The share actions use that label when
     * they have no track text.
     */
    int labelId;
    /**
     * Request code 1, 2 or 3 waiting for a permission result, or -1 when nothing is waiting. It is
     * paired with pendingTrackIndex, and both are cleared together on every outcome.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private StreamType streamType;
    /**
     * Created once and then reused, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast;
    /**
     * This and inactiveColor start with one fixed value and are overwritten by applyTheme. The
     * control icons are tinted with them.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true as soon as
     * bindService is called. Together they stop onStart and playTrack from binding a second time.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    private boolean showShareAction;
    /**
     * Flips on every blink tick, so the current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Created when the activity object is built, on the thread that builds it. Task callbacks post
     * their dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;
    /**
     * Track index taken from the AutoPlayTrack intent extra, or -1 for none. It is used at most
     * once, in onServiceConnected or in updateAdapter, and then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Runs the blink runnable while playback of this playlist is paused. stopBlinking stops it and
     * makes the label visible again.
     */
    private BlinkTimer blinkTimer;
    /**
     * Polls the service once a second for the position. Each run posts itself again only while the
     * service is playing.
     */
    private Runnable progressUpdater;

    static {
        Audio480649.enabled = true;
        Audio480649.parentChecker = new ParentReachabilityChecker();
    }

    /**
     * Sets the defaults. -1 in labelId, pendingRequestCode, pendingTrackIndex, lastRotation and
     * autoPlayTrack means not set. All five menu flags start true, and no other code in this class
     * changes them.
     */
    public Audio480649() {
        this.labelId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.streamType = StreamType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.showRingtoneMenu = true;
        this.showNotificationMenu = true;
        this.showAlarmMenu = true;
        this.showShareMenu = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            // The connection for the audio service, used both by onStart's bind and by playTrack's
            // bind.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service is reached through serviceRef.get() on the binder. The checks
                // further down allow for that call returning null.
                Audio480649.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio480649.this.serviceBound = true;
                Audio480649.this.refreshPlayerUi();
                // A paused service playing this playlist restarts the blink here, because the
                // Paused broadcast may have come before this screen was bound.
                if (Audio480649.this.audioService != null && Audio480649.this.isPlayingCurrentPlaylist() && Audio480649.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio480649.this.blinkTimer != null) {
                    Audio480649.this.blinkTimer.start();
                }
                if (Audio480649.this.playlist != null && Audio480649.this.audioService != null) {
                    final Playlist playlist = Audio480649.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this screen's playlist
                    // starting at position 0 with auto-resume turned off.
                    if (playlist == null || playlist.size() == 0) {
                        Audio480649.this.audioService.setPlaylist(Audio480649.this.playlist);
                        Audio480649.this.audioService.startPosition = 0;
                        Audio480649.this.audioService.setAutoResume(false);
                    }
                    else if (Audio480649.this.playlist.isSameAs(playlist)) {
                        // When the service already holds a matching playlist, this screen adopts
                        // the service's object, so the current index and player state come from
                        // playback. The adapter then shows that object. A service holding some
                        // other playlist keeps it.
                        Audio480649.this.playlist = playlist;
                        Audio480649.this.audioService.startPosition = 0;
                        Audio480649.this.audioService.setAutoResume(false);
                        final AudioListAdapter adapter = (AudioListAdapter) Audio480649.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit AutoPlayTrack index wins over playFirstTrack. Both requests are
                    // cleared after either one plays, so reconnecting does not start playback
                    // again.
                    if (Audio480649.this.autoPlayTrack >= 0) {
                        Audio480649.this.playTrack(Audio480649.this.autoPlayTrack);
                        Audio480649.this.autoPlayTrack = -1;
                        Audio480649.this.playFirstTrack = false;
                    }
                    else if (Audio480649.this.playFirstTrack) {
                        Audio480649.this.playTrack(0);
                        Audio480649.this.playFirstTrack = false;
                    }
                }
                // The indicators are repainted from the stored modes, because applyTheme gave both
                // of them the inactive tint.
                Audio480649.this.updateShuffleIndicator(Audio480649.this.getShuffleMode());
                Audio480649.this.updateRepeatIndicator(Audio480649.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService still points at the old service, and
                // onStop still unbinds because of the flag check there.
                Audio480649.this.serviceBound = false;
            }
        };
        // The connection for the cache service. The sync task started here needs both cacheService
        // and playlist set before it does any work.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // switchFile is given audio_cache.dat and mergeAndDelete is given this screen's
                // own cache file name. Both calls run before the sync task reads any cache
                // records.
                Audio480649.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio480649.this.cacheBound = true;
                Audio480649.this.cacheService.switchFile("audio_cache.dat");
                Audio480649.this.cacheService.mergeAndDelete("Audio480649_cache.dat");
                // Once the cache service is there, its records are reconciled with the playlist.
                Audio480649.this.cacheSyncTask = Audio480649.this.new CacheSyncTask();
                // The task reads the playlist and both services through this reference from its
                // background thread.
                Audio480649.this.cacheSyncTask.activity = Audio480649.this;
                Audio480649.this.cacheSyncTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio480649.this.cacheBound = false;
                Audio480649.this.activityTask = null;
            }
        };
        // Each tick applies the current blinkVisible and then inverts it. Starting from false, the
        // ticks give hidden, shown, hidden, and so on.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio480649.this.currentTimeView != null) {
                    Audio480649.this.currentTimeView.setVisibility(Audio480649.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio480649.this.blinkVisible = !Audio480649.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio480649.this.audioService != null) {
                    if (Audio480649.this.seekBar != null) {
                        // getPosition returns -1 when it has no position. In that case the label
                        // shows "0:00" instead of a formatted value.
                        final int position = Audio480649.this.audioService.getPosition();
                        if (position != -1) {
                            Audio480649.this.seekBar.setProgress(position);
                            Audio480649.this.setCurrentTime(TimeFormat.format(position));
                        }
                        else {
                            Audio480649.this.seekBar.setProgress(position);
                            Audio480649.this.setCurrentTime("0:00");
                        }
                        // Rescheduling happens only while playing, so after a pause or stop the
                        // loop ends on its next run. refreshPlayerUi starts it again.
                        if (Audio480649.this.audioService.isPlaying()) {
                            Audio480649.this.seekBar.postDelayed(Audio480649.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Builds the share text for an item. Album, artist and year are joined with ", " inside
     * parentheses after the title, skipping empty parts, and a public url follows after a space.
     * For example, title "Song" with artist "Band" and year "1999" and no public url gives "Song
     * (Band, 1999)", which is then wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String titleText = audioItem.title;
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist and year is
                // non-empty, so a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    titleText += " (";
                    if (hasAlbum) {
                        titleText += album;
                        if (hasArtist) {
                            titleText += ", " + artist;
                        }
                        if (hasYear) {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        // Without an album, the artist leads and the year follows after ", ". With
                        // only a year, the year alone goes inside the parentheses.
                        titleText += artist;
                        if (hasYear) {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleText += year;
                    }
                    titleText += ")";
                }
                // A public url is appended after the title text. Otherwise the title text is used
                // alone.
                if (audioItem.hasPublicUrl()) {
                    if (titleText.length() > 0) {
                        text = titleText + " ";
                    }
                    text += audioItem.url;
                }
                else {
                    text = titleText;
                }
            }
            else {
                // An item without a title is described by its url alone, or by nothing when the
                // url is empty too, and album, artist and year are ignored.
                final String url = audioItem.url;
                text = ((url != null && url.length() > 0) ? audioItem.url : "");
            }
        }
        // An empty text stays empty, so the caller falls back to the label.
        return (text.length() > 0) ? this.getString(R.string.listening_to, new Object[] { text }) : "";
    }
    
    /**
     * The code and index are stored before asking, because the grant arrives later in
     * onRequestPermissionsResult or through the dialog. Request codes 1, 2 and 3 map to the
     * RingtoneManager types for ringtone, notification sound and alarm sound.
     */
    private void requestPermissionThenSet(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // Without storage permission the method either shows a rationale dialog or asks at once.
        // In both cases the grant comes back to onRequestPermissionsResult with the same request
        // code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Every answer other than positive drops the pending request.
                        switch (n) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field is read here, not the parameter, because this runs
                                // later from the dialog; the field still holds the code stored
                                // above unless something has cleared it.
                                ActivityCompat.requestPermissions(Audio480649.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio480649.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio480649.this.pendingRequestCode = -1;
                                Audio480649.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Audio480649.this.pendingRequestCode = -1;
                                Audio480649.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio480649.this.pendingRequestCode = -1;
                        Audio480649.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown directly with the ringtone
            // type code as the request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
        }
        else {
            // With permission already granted the action runs at once. A code other than 1, 2 or 3
            // does nothing, and the pending values are cleared either way.
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * maxAgeMillis is passed through as MAX_AGE_MILLISECS for the saved playlist file.
     */
    private void startLoadPlaylist(final long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. PlaylistManagerReceiver
        // installs a loaded list and answers NOT_LOADED by expanding the resource arrays.
        final Intent intent = new Intent("com.oblario.motuo.Audio480649.PlaylistManager.action.LOAD", null, this, Audio480649_PlaylistManager.class);
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME", "Audio480649_playlist.json");
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Shows status-page info for a live stream. It is called from a successful LoadCallback with
     * the parsed Track, and with Track.empty() when the url has already failed. Both fields are
     * cleared at once, while the dialog change is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final Track track) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 discards the managed progress dialog, so the next request
                    // gets a freshly created one and a fresh fetch in onPrepareDialog.
                    Audio480649.this.removeDialog(3);
                    // The result is compared by reference, not with equals. Only a non-empty
                    // result adds listener statistics and the current song.
                    if (track != null && track != Track.empty()) {
                        final String property = System.getProperty("line.separator");
                        String trackInfoTitle;
                        // With a current song, the title becomes title, two line separators, then
                        // the song. For example, "Song" and "Live set" give "Song", a blank
                        // line, "Live set".
                        if (track.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + property + property + track.getCurrentSong();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        Audio480649.this.trackInfoTitle = trackInfoTitle;
                        // The stream section has five lines joined by the platform line separator:
                        // online or offline status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate. A non-zero onlineStatus counts as online.
                        Audio480649.this.trackInfoShoutcast = Audio480649.this.getString(track.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio480649.this.getString(R.string.metadata_current_listeners, new Object[] { track.currentListeners, track.uniqueListeners }) + property + Audio480649.this.getString(R.string.metadata_peak_listeners, new Object[] { track.peakListeners }) + property + Audio480649.this.getString(R.string.metadata_max_listeners, new Object[] { track.maxListeners }) + property + Audio480649.this.getString(R.string.metadata_bitrate, new Object[] { track.bitrate });
                    }
                    else {
                        Audio480649.this.trackInfoTitle = item.title;
                        Audio480649.this.trackInfoShoutcast = "";
                    }
                    // A status page has no artist, album or year, so those sections are emptied
                    // and hidden, and only the item's description is kept.
                    Audio480649.this.trackInfoArtist = "";
                    Audio480649.this.trackInfoAlbum = "";
                    Audio480649.this.trackInfoYear = "";
                    Audio480649.this.trackInfoDescription = item.description;
                    Audio480649.this.trackScrollReset();
                    // Setting showingTrackInfo before showDialog lets onPrepareDialog fill dialog
                    // 2 with the values just stored.
                    Audio480649.this.showingTrackInfo = true;
                    Audio480649.this.showDialog(2);
                    Audio480649.this.isNewFailedUrl(item.url);
                }
            });
        }
    }
    
    /**
     * New info opens scrolled to the top. A saved offset is applied only when the dialog is
     * rebuilt from the same values.
     */
    void trackScrollReset() {
        this.trackInfoScrollY = 0;
    }
    
    /**
     * SHUFFLE only changes the tint to the active colour and keeps whatever drawable is set. Every
     * other value sets the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(final PlaybackOrder shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            if (shuffleMode == PlaybackOrder.SHUFFLE) {
                imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
            else if (shuffleMode == PlaybackOrder.SEQUENTIAL) {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    
    /**
     * Both the activity's playlist and the service's playlist take the new mode. The service's
     * playlist is shuffled only when sameOrderAs reports that it differs from the activity's.
     */
    private void setShuffleMode(final PlaybackOrder shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = shuffleMode;
            if (shuffleMode == PlaybackOrder.SHUFFLE) {
                // The screen's playlist is reshuffled every time SHUFFLE is chosen, even when it
                // was already shuffled.
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playbackOrder = shuffleMode;
            if (shuffleMode == PlaybackOrder.SHUFFLE && (this.playlist == null || !audioServicePlaylist.sameOrderAs(this.playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        // The indicator follows the chosen mode at once, even before any service is connected.
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The stored value is the enum constant name, read back with valueOf in
                // getShuffleMode. Renaming a PlaybackOrder constant makes old stored values throw
                // there.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call, which may come
                // straight from onPrepareOptionsMenu, reads the new value.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only in tint: active for ALL_TRACKS, inactive for OFF.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            if (repeatMode == RepeatMode.OFF) {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            else if (repeatMode == RepeatMode.ONE_TRACK) {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
            else if (repeatMode == RepeatMode.ALL_TRACKS) {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    
    /**
     * The mode goes to the service, the screen's playlist, the indicator and the stored
     * preference, in that order. A null message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            // The service is updated even when it holds another playlist, since setRepeatMode is
            // called on it without a playlist check.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the button argument. Back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only while the service is playing this playlist. Exactly one of
        // the two buttons is visible once both have been found.
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            // The buttons are looked up lazily, because the controls come from a ViewStub and may
            // not have been inflated yet.
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * False for a missing cache service or an empty path. The path is resolved through
     * getCachedPath before the file check.
     */
    private boolean cachedFileExists(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachedPath(path)).exists();
    }
    
    /**
     * True for any non-null value that differs from lastFailedUrl, including every value while it is
     * null.
     */
    private boolean isNewFailedUrl(final String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }
    
    /**
     * Stores the pending action, then asks the user to open the system screen that grants
     * permission to write settings. The answer arrives in onActivityResult with request code 50,
     * which continues into requestPermissionThenSet.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data uri names this app's package, so the system screen opens on
                        // this app's own entry.
                        intent.setData(Uri.parse("package:com.oblario.motuo"));
                        Audio480649.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio480649.this.pendingRequestCode = -1;
                        Audio480649.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Audio480649.this.pendingRequestCode = -1;
                        Audio480649.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio480649.this.pendingRequestCode = -1;
                Audio480649.this.pendingTrackIndex = -1;
            }
        });
    }
    
    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetComparison();
                // Equal content means nothing needs fixing, so only the player state is copied.
                // Note that the comparison uses the playlist field, while the identity check below
                // uses the argument; every caller in this class passes the field.
                if (!servicePlaylist.isSameContent(this.playlist)) {
                    // The service is playing a different playlist, so it keeps that list and this
                    // one is not handed over.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise the item is looked up in the new list by object and
                    // then by url. For example, an item found only by url at position 4 makes 4
                    // the index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's state, so rows can show playing or paused right
                // after a reload.
                playlist.playerState = this.audioService.getPlayerState();
            }
            // This point is reached when the service had no playlist or held the same one; the
            // service then plays from the new object starting at position 0.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }
    
    /**
     * A null or empty text shows nothing. The toast is created on first use and then only has its
     * text replaced.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * A colour of -1 means the colour is taken from the toolbar_theme attribute's primary colour.
     * When that attribute is missing, activeColor keeps its earlier value.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            final int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
                this.activeColor = color;
            }
        }
        else {
            this.activeColor = color;
        }
        // The inactive colour equals the active one unless the toolbar theme supplies a secondary
        // colour derived from it.
        this.inactiveColor = this.activeColor;
        final int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), this.activeColor);
        }
        // The transport buttons, title and times take the active colour, while shuffle and repeat
        // start inactive; the indicator methods later correct those two for the stored modes.
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }
    
    /**
     * position is a playlist index and type is a ringtone, notification or alarm type. getTypeLabel
     * throws IllegalArgumentException for any other type, so only those three may reach the toasts.
     */
    private void setRingtone(final int position, final int type) {
        // External storage must be in the "mounted" state. Otherwise a toast names the requested
        // type and nothing is sent.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream cannot become a ringtone, notification sound or alarm sound,
                    // and the toast names the type that was asked for.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getTypeLabel(type) }), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // hasTelephony is false only when the phone type is
                        // TelephonyManager.PHONE_TYPE_NONE. On such a device a ringtone is refused,
                        // while notification and alarm sounds go ahead.
                        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The service does the work and answers with a RINGTONE_SET or ERROR
                        // broadcast, which SetRingtoneReceiver listens for.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.oblario.motuo.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.oblario.motuo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.oblario.motuo.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getTypeLabel(type) }), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The view is looked up on first use and kept until onStop clears the cached views.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Moves the screen's playlist to the index, then asks the service to play it. Nothing is sent
     * unless the adapter has a row at that index and the service reference exists.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if (((adapter != null) ? adapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            // The whole playlist is handed over each time, so the service plays the list on
            // screen, starting at position 0 without auto-resume.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.oblario.motuo.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing the cached title view makes the title check in refreshPlayerUi pass, so the
            // title shows the service's now-playing text instead of an old status.
            this.titleView = null;
            if (!this.serviceBound) {
                // serviceBinding stops onStart from binding again while this bind is still
                // pending.
                this.serviceBinding = true;
                // Binding ends in onServiceConnected, which
                // refreshes the UI. A bound service is refreshed at once instead.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlayerUi();
            }
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Builds the string "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value.
     */
    private String getTypeLabel(final int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(resourceId);
    }
    
    private void setTrackTitle(final String statusText) {
        // The text is stored before the view lookup, so it is saved in instance state even when
        // the controls are missing.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }
    
    /**
     * Installs a playlist built here with the folder, stored modes and id as the manager's current
     * playlist. The manager then expands the four resource arrays into it and saves the result to
     * the json file. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * refresh animation runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.oblario.motuo.Audio480649.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio480649_PlaylistManager.class);
        final PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.folder = "Audio480649/playlist_911579_679314_480649";
        playlistExpander.expandMode = ExpandMode.AUTOMATIC;
        playlistExpander.playbackOrder = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        // The manager receives the playlist through this static setter, not through the intent, so
        // it must be set before the service starts.
        Audio480649_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480649_track_files);
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480649_track_titles);
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480649_track_descriptions);
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480649_track_types);
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME", "Audio480649_playlist.json");
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Gives the adapter the current playlist, scrolls to the saved list position, and then handles
     * any pending auto-play request.
     */
    void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its context and as both of
            // its listeners.
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio480649));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The position is read from the activity-private preferences that savePreferences
            // writes, and defaults to 0.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. If it is already paused on this list, it stays paused.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The request is cleared even when nothing was started, so it is tried only once.
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.playFirstTrack) {
                    // Returning here leaves playFirstTrack untouched, since neither request was
                    // pending.
                    return;
                }
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(0);
                }
            }
            this.playFirstTrack = false;
        }
    }
    
    /**
     * A named file shared across screens for the shuffle and repeat modes. The list position lives
     * in the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.oblario.motuo.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Reads the stored mode name and defaults to OFF. RepeatMode.valueOf throws on a stored name
     * that matches no constant.
     */
    private RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        // The fallback to the playlist, then the service, then OFF runs only when getPrefs
        // returned null.
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return RepeatMode.OFF;
        }
        return repeatMode;
    }
    
    private PlaybackOrder getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        PlaybackOrder shuffleMode;
        if (prefs != null) {
            // As with repeat mode, a stored name that matches no PlaybackOrder constant throws. The
            // default is SEQUENTIAL.
            shuffleMode = PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.playbackOrder;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaybackOrder();
            }
            return PlaybackOrder.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * NO_POSITION from findFirstCompletelyVisibleItemPosition means no row is fully visible; it is
     * saved as 0. Player state and current index are saved only when a playlist exists.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == RecyclerView.NO_POSITION) {
                n = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    // The stored index is the first row fully on screen, so a row cut off at the
                    // top is not counted.
                    edit.putInt("listIndex", n);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True when the service holds a playlist that isSameAs this one, whether or not it is actually
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * Before API 23 there is no runtime grant to check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * Returns true when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE.
     * The ringtone menu entry depends on it as well.
     */
    private boolean hasTelephony() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * With the menu in place, the refresh item's action view is expanded at once. Before the menu
     * exists, the request is stored in progressWhenReady instead.
     */
    private void startRefreshAnimation() {
        boolean progressWhenReady = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }
    
    /**
     * Puts the bar and the current-time label back to zero. The bar is looked up if onStop has
     * cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }
    
    /**
     * This clears progressWhenReady, so a pending call from startRefreshAnimation is no longer
     * replayed.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }
    
    /**
     * Repaints the player controls. The seek bar is looked up fresh each time, because onStop
     * drops the cached reference.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is live only when the service holds this playlist. Any other case falls
            // through to the idle state below.
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasActiveTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units as getPosition and seekTo.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when there is no view, no status yet, or the
                    // status is no_track. An error message or other text already showing is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTime(totalTime);
                    if (this.audioService.isPlaying()) {
                        // This starts the once-a-second polling loop.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is installed on every refresh. A drag seeks only while the service
                // holds this playlist, but the label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio480649.this.audioService != null) {
                            if (Audio480649.this.isPlayingCurrentPlaylist()) {
                                Audio480649.this.audioService.seekTo(progress);
                            }
                            Audio480649.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // With no matching service playlist the bar is disabled at zero, the title reads
                // no_track, the blink stops and the list is redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * The playlist travels to the manager through its static setter, and the manager writes it to
     * the json file. The PLAYLIST_SAVED answer is not acted on in this class.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.oblario.motuo.Audio480649.PlaylistManager.action.SAVE", null, this, Audio480649_PlaylistManager.class);
        intent.putExtra("com.oblario.motuo.PlaylistManager.extra.FILENAME", "Audio480649_playlist.json");
        Audio480649_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Stops the current-time blink, which runs only while paused, and makes the label visible.
     * Nothing happens before the time view has been found.
     */
    void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Row taps start that track. Negative positions, such as a tap that resolves to no row, are
     * ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the row menu. Each group id selects an action and each item id carries the row index:
     * 6 for info, 1 for ringtone, 2 for notification sound, 3 for alarm sound and 4 for share.
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is added only when the item exists. A missing item leaves the
                // generic header and the other entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && this.hasTelephony()) {
                // The ringtone entry also needs hasTelephony, matching the refusal in setRingtone
                // on devices without a phone type.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio480649_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Audio480649.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the write-settings screen. The result code is not used, because
     * canWriteSettings reads the real state. If it now holds, the pending action moves on to the
     * storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestPermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the control buttons and the two indicators. Play, pause and stop are sent as start
     * intents to the bound service's class, so they need the service reference.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands over the screen's playlist and its current index, or index 0 when
                    // there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.oblario.motuo.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.oblario.motuo.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service holds this playlist it moves to the previous track itself.
                // Otherwise only the screen's index moves and the list is redrawn, and nothing
                // plays.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Next works the same way as previous, using advance with MANUAL as the reason
                // when the service is not playing this list.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
                if (this.getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
                    this.setShuffleMode(PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each click moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                // to OFF, with a toast naming the new mode.
                final RepeatMode repeatMode = this.getRepeatMode();
                if (repeatMode == RepeatMode.OFF) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                }
                else if (repeatMode == RepeatMode.ONE_TRACK) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                }
                else if (repeatMode == RepeatMode.ALL_TRACKS) {
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }
    }
    
    /**
     * Decodes the row menu: the group id picks the action and the item id is the playlist index.
     * An item id of -1 goes to the superclass, since no row index can be -1.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                // The item is stored and dialog 3 is shown; onPrepareDialog for that dialog starts
                // the actual fetch.
                final AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent shareIntent = null;
        // The label lets the inner switch jump past the analytics tail with "break groups", ending
        // at the final return true.
        groups:
        switch (groupId) {
            case 1: {
                // With the menu flag off the case breaks out to the final return true, so the
                // selection is still consumed.
                if (!this.showRingtoneMenu) {
                    break;
                }
                // With write-settings access the storage step runs at once. Otherwise the
                // write-settings screen comes first, and its result continues the chain.
                if (this.canWriteSettings()) {
                    this.requestPermissionThenSet(1, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(1, itemId);
                return true;
            }
            case 2: {
                if (!this.showNotificationMenu) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestPermissionThenSet(2, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(2, itemId);
                return true;
            }
            case 3: {
                if (!this.showAlarmMenu) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestPermissionThenSet(3, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(3, itemId);
                return true;
            }
            case 4: {
                if (this.showShareMenu) {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            final String nowPlayingText = this.buildNowPlayingText(audioItem);
                            String s;
                            // buildNowPlayingText wraps its text in listening_to. The label
                            // fallback applies only if that result is empty.
                            if (nowPlayingText.length() == 0) {
                                s = this.getString(R.string.listening_to, new Object[] { LabelHelper.getLabel(this, this.labelId) });
                            }
                            else {
                                s = nowPlayingText;
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", s);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                // These groups are cache and playback actions, and the menu item id carries the
                // track index. Each case either returns true itself, breaks to the analytics tail,
                // or uses "break groups" to return true without analytics.
                switch (groupId) {
                    case AudioListAdapter.GROUP_PLAY_AFTER_DOWNLOAD: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code, so a later
                                // download does not replace the play intent of an earlier one.
                                final int requestCode = IdGenerator.next();
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                // The play intent is not sent now. It is wrapped as a
                                // PendingIntent for the cache service to fire once the download
                                // ends, and it carries the index, playlist id, manager prefix,
                                // title and a pending load intent.
                                final Intent intent = new Intent("com.oblario.motuo.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.oblario.motuo.extra.TRACK_INDEX", itemId);
                                intent.putExtra("com.oblario.motuo.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("com.oblario.motuo.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.oblario.motuo.extra.PLAYLIST_MANAGER_PREFIX", Audio480649_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.oblario.motuo.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio480649_PlaylistManager.createLoadIntent(this, "Audio480649_playlist.json");
                                intent.putExtra("com.oblario.motuo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                final PendingIntent downloadIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (downloadIntent != null) {
                                    if (this.cacheService != null) {
                                        // When bound, the cache service is called directly.
                                        // Otherwise a DOWNLOAD start intent carries the same url
                                        // and autoplay intent.
                                        this.cacheService.startDownload(item.url, false, true, downloadIntent);
                                        break;
                                    }
                                    final Intent cacheIntent = new Intent("com.oblario.motuo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.oblario.motuo.extra.FROM_URI", item.url);
                                    cacheIntent.putExtra("com.oblario.motuo.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.oblario.motuo.extra.AUTOPLAY_INTENT", downloadIntent);
                                    this.startService(cacheIntent);
                                    break;
                                }
                                // getService returned null, so no download is started and only the
                                // error toast is shown.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        // Remote files that are not live streams are the only ones that can be
                        // downloaded. Anything else ends without analytics.
                        break groups;
                    }
                    case AudioListAdapter.GROUP_DOWNLOAD_ONLY: {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            // The same remote, non-live check as above, but without an autoplay
                            // intent, so the file is only cached.
                            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.url);
                                    return true;
                                }
                                final Intent downloadIntent = new Intent("com.oblario.motuo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.oblario.motuo.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.oblario.motuo.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        break groups;
                    }
                    case AudioListAdapter.GROUP_REMOVE_FROM_QUEUE: {
                        // Cancelling needs the bound cache service; there is no start-intent
                        // fallback here.
                        if (this.playlist != null && this.cacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.cacheService.cancelDownload(item.url);
                                return true;
                            }
                        }
                        break groups;
                    }
                    case AudioListAdapter.GROUP_PLAY:
                    case AudioListAdapter.GROUP_PLAY_NOW: {
                        // This breaks to the analytics tail after playTrack, unlike the cases that
                        // return directly.
                        this.playTrack(itemId);
                        break;
                    }
                    case AudioListAdapter.GROUP_PAUSE: {
                        // Pause applies only to the row the service is currently playing from this
                        // playlist. Otherwise nothing is sent.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break groups;
                    }
                    case AudioListAdapter.GROUP_STOP: {
                        // Stop has the same condition as pause, so stopping from a row that is not
                        // current does nothing.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break groups;
                    }
                    // This resets the track's saved position to 0. The seek reaches the player
                    // only when the service holds this playlist and the index is current. Otherwise
                    // only the cache's stored position changes. The list is redrawn whenever
                    // either path ran.
                    case AudioListAdapter.GROUP_RESET_POSITION: {
                        // Resetting needs the service reference even on the path that only updates
                        // the cache.
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;
                    }
                    case AudioListAdapter.GROUP_DELETE_CACHE: {
                        // Without a bound cache service the deletion is requested by start intent
                        // instead.
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(item.url);
                                    return true;
                                }
                                final Intent deleteIntent = new Intent("com.oblario.motuo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.oblario.motuo.extra.FROM_URI", item.url);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        break groups;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
        }
        return true;
    }
    
    /**
     * Sets up the controls and list, restores saved state, and then either asks the playlist
     * manager for the playlist or builds it on the spot from the resource arrays.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio480649_activity_title);
        // The control bar comes from a ViewStub. If inflation yields nothing, the stub is hidden
        // and every later lookup simply returns null.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id its own layout gives it.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // Every control shares this activity as its click listener; onClick tells them apart
            // by view id.
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not alter the list's own size, so
        // layout is not redone for each change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.labelId == -1) {
            this.labelId = LabelHelper.getLabelId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // The keys read here must match those written in onSaveInstanceState.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A pending info request counts as restoring track info even if the info dialog itself
            // was not showing.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // A restored status is put back into the title view at once.
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The extra gives a track to start once both the playlist and the service are ready,
            // or -1 for none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstTrack = false;
        // While the manager is idle, an expandable list is loaded from its saved file, and a plain
        // list is built from the arrays with the stored modes. While the manager is busy, its
        // broadcast will deliver the list instead.
        if (!Audio480649_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio480649_track_types, R.array.Audio480649_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                // One day is passed, or zero while track info is shown or being restored.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    // DAY_IN_MILLIS is 86,400,000 ms.
                    n = DateUtils.DAY_IN_MILLIS;
                }
                else {
                    n = 0L;
                }
                this.startLoadPlaylist(n);
            }
            else {
                final PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.folder = "Audio480649/playlist_911579_679314_480649";
                // addTracks reads the four arrays of files, titles, descriptions and types, and
                // returns the expander used for the remaining settings.
                final PlaylistExpander tracks = playlistExpander.addTracks(this, R.array.Audio480649_track_files, R.array.Audio480649_track_titles, R.array.Audio480649_track_descriptions, R.array.Audio480649_track_types);
                tracks.expandMode = ExpandMode.AUTOMATIC;
                tracks.playbackOrder = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.id = this.getClass().getName();
                this.playlist = tracks.build();
                this.updateAdapter();
            }
        }
        else {
            // Without saved state the flags are worked out again. With saved state they were
            // restored above.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio480649_track_types, R.array.Audio480649_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already running makes the refresh animation show again.
            if (Audio480649_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyTheme derive the colours from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        this.applyTheme(-1);
    }
    
    /**
     * Dialog 2 is the info dialog built on the inflated info layout, and dialog 3 is the
     * indeterminate progress dialog. Both are managed, so onPrepareDialog runs each time one of
     * them is shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // OK clears the flag, so the dialog is not refilled or kept in saved state
                        // as open.
                        Audio480649.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio480649.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // request builds a new one. If no task is set, the cancel changes nothing
                        // here.
                        if (Audio480649.this.trackInfoTask != null) {
                            Audio480649.this.trackInfoTask.cancel(true);
                            Audio480649.this.trackInfoTask = null;
                            Audio480649.this.pendingItem = null;
                            Audio480649.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    /**
     * Inflates the options menu. Share is shown as an action with its icon when showShareAction is
     * set, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set. A startRefreshAnimation call
        // made before the menu existed is replayed now.
        if (this.needRefreshAction) {
            // The refresh item is kept so the animation methods can expand and collapse its action
            // view.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels any info task and stops the blink. audioService is nulled, so late callbacks find no
     * service.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }
    
    /**
     * Handles the options menu. The repeat items require a playlist, and every handled item
     * returns true; the rest go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so updateAdapter can scroll back to
                // it when the expanded list arrives.
                this.savePreferences();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // While a track is active, the share text comes from the service's now-playing
                // text plus the current item's public url. Otherwise the screen's current item is
                // used.
                if (this.audioService != null && this.audioService.hasActiveTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    // The no_track text is not shared; it leaves the text empty, which then falls
                    // back to the label.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[] { title });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its result in listening_to, so it is not
                    // wrapped again here.
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { LabelHelper.getLabel(this, this.labelId) });
                }
                else {
                    shareText = text;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are stored on every pause, so updateAdapter can
        // return to that position later.
        this.savePreferences();
        this.configChanging = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown only when its text is non-empty.
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set and its view exists;
            // otherwise it shows whatever it held before.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        // A missing title is replaced by the track_has_no_title text, so this
                        // section is always shown.
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved offset is applied in a posted runnable, after the newly
                            // set text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio480649.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Each showing of dialog 3 starts one fetch for pendingItem. File tracks read their
            // tags, live streams fetch a status page, and a url that already failed gets basic
            // info only.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (!pendingItem.type.isLiveStream()) {
                    // One callback serves both the asset task and the remote task.
                    final TrackInfoCallback trackInfoTaskCallback = new TrackInfoCallback() {
                        @Override
                        public final void onResult(final TrackMetadata metadata) {
                            // The callback clears trackInfoTask, and the UI work runs through the
                            // handler: the tags fill the info dialog, and no tags (null) give the
                            // error toast. An empty tag title falls back to the item's title.
                            Audio480649.this.trackInfoTask = null;
                            Audio480649.this.pendingItem = null;
                            if (Audio480649.this.handler != null) {
                                Audio480649.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio480649.this.removeDialog(3);
                                        if (metadata != null) {
                                            // A missing or empty tag title falls back to the
                                            // item's title. The stream section is emptied, since
                                            // file tags carry no stream data.
                                            Audio480649.this.trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : pendingItem.title;
                                            Audio480649.this.trackInfoAlbum = metadata.album;
                                            Audio480649.this.trackInfoArtist = metadata.artist;
                                            Audio480649.this.trackInfoYear = metadata.year;
                                            Audio480649.this.trackInfoShoutcast = "";
                                            Audio480649.this.trackInfoDescription = pendingItem.description;
                                            Audio480649.this.trackScrollReset();
                                            Audio480649.this.showingTrackInfo = true;
                                            Audio480649.this.showDialog(2);
                                            return;
                                        }
                                        Toast.makeText(Audio480649.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    // Bundled tracks are read from the app's assets through a file descriptor,
                    // while other tracks are read by url.
                    if (pendingItem.isAsset()) {
                        final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoTaskCallback);
                        this.trackInfoTask = assetMetadataTask;
                        try {
                            String url = pendingItem.url;
                            // After a restart the list may still be loading; its bundled tracks sit here.
                            final String folder = this.playlist != null ? this.playlist.folder : "Audio480649/playlist_911579_679314_480649";
                            if (folder != null && !"".equals(folder)) {
                                // A folder is put before the asset name, so folder "music" with
                                // url "a.mp3" opens "music/a.mp3".
                                url = folder + "/" + url;
                            }
                            assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(url) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio480649.this.removeDialog(3);
                                        Toast.makeText(Audio480649.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(trackInfoTaskCallback);
                        this.trackInfoTask = remoteMetadataTask;
                        // The remote task is given the item's url and reports through the same
                        // callback.
                        remoteMetadataTask.execute(new String[] { pendingItem.url });
                    }
                }
                else if (this.isNewFailedUrl(pendingItem.url)) {
                    // Only a url that differs from lastFailedUrl, or any url while none has
                    // failed, gets a status-page fetch.
                    final LoadCallback loadTask = new LoadCallback(new LoadCallback.Listener() {
                        @Override
                        public final void onLoaded(final Track track) {
                            Audio480649.this.trackInfoTask = null;
                            // Success clears lastFailedUrl, so any later url, including one that
                            // failed before, is fetched again.
                            Audio480649.this.lastFailedUrl = null;
                            Audio480649.this.showTrackInfo(pendingItem, track);
                        }
                        
                        @Override
                        public final void onError(final String url, final int code) {
                            Audio480649.this.trackInfoTask = null;
                            // These codes mean the server answered with an unusable status
                            // page; that url is stored in lastFailedUrl. isNewFailedUrl later
                            // compares incoming urls against that value.
                            if (code == LoadCallback.ERROR_NO_STATUS_PAGE || code == LoadCallback.ERROR_UNPARSABLE) {
                                Audio480649.this.lastFailedUrl = url;
                            }
                            Audio480649.this.pendingItem = null;
                            if (Audio480649.this.handler != null) {
                                Audio480649.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio480649.this.removeDialog(3);
                                        Toast.makeText(Audio480649.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
                    this.trackInfoTask = loadTask;
                    loadTask.execute(new String[] { pendingItem.url });
                }
                else {
                    // A repeat of the failed url skips the network and shows the title and
                    // description only.
                    this.showTrackInfo(pendingItem, Track.empty());
                }
            }
            else if (this.handler != null) {
                // With no pending item there is nothing to fetch, so the dialog is removed and an
                // error is shown.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio480649.this.removeDialog(3);
                        Toast.makeText(Audio480649.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    
    /**
     * Checks the radio item matching each stored mode before the menu opens. Any repeat mode other
     * than ALL_TRACKS or ONE_TRACK checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                final MenuItem shuffleModeItem = subMenu.findItem((this.getShuffleMode() != PlaybackOrder.SEQUENTIAL) ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                }
                final MenuItem repeatModeItem = repeatSubMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request codes map to ringtone types as in requestPermissionThenSet.
        switch (requestCode) {
            // A grant runs the stored action with the stored track index. A denial or an empty
            // result array does nothing.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending values are cleared after every result, including codes handled by the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * On return to the screen, an expanded playlist is expanded again. A saved one is reloaded if
     * older than one day. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio480649_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startLoadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause sets the
        // flag back to false.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the track-info, menu and status state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is open. Otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds the two services and registers the four receivers, each guarded so a second onStart
     * does not duplicate them. onStop releases every one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getStreamType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action with player type 0 is sent when binding; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent intent = new Intent("com.oblario.motuo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.oblario.motuo.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with the screen, and onStop unbinds it.
        if (!this.cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false so onStop does not unbind.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.oblario.motuo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.oblario.motuo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.oblario.motuo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.oblario.motuo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.oblario.motuo.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        // The cache receiver redraws the rows when a download state changes.
        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.oblario.motuo.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.oblario.motuo.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.oblario.motuo.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.oblario.motuo.Audio480649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.oblario.motuo.Audio480649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.oblario.motuo.Audio480649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.oblario.motuo.Audio480649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.oblario.motuo.Audio480649.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Runs before either connection completes, so it may show the idle state until
        // onServiceConnected refreshes again.
        this.refreshPlayerUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds, unregisters and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is busy, so two writes of the json file do not run
        // at once.
        if (this.playlistExpandable && !Audio480649_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again. A bind still waiting for
        // its connection is released too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped and looked up again on the next use.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int titleColor) {
        // -1 means no toolbar colour was found, so the control bar background is left alone.
        // titleColor goes to applyTheme, where -1 again means derive from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(titleColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.oblario.motuo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.oblario.motuo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, NOT_LOADED starts an expansion, and ERROR stops the refresh
     * animation when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.oblario.motuo.Audio480649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                // This check runs before the field is replaced, so it compares the service's list
                // with the old one. The new list is attached when the service had none or was
                // playing the old one.
                if (Audio480649.this.audioService == null || (Audio480649.this.audioService.getPlaylist() != null && !Audio480649.this.audioService.getPlaylist().isSameAs(Audio480649.this.playlist))) {
                    attachToService = false;
                }
                // The stored modes override whatever modes the loaded file carried.
                final RepeatMode repeatMode = Audio480649.this.getRepeatMode();
                final PlaybackOrder shuffleMode = Audio480649.this.getShuffleMode();
                final Playlist currentPlaylist = Audio480649_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio480649.this.playlist = currentPlaylist;
                    Audio480649.this.playlist.repeatMode = repeatMode;
                    Audio480649.this.playlist.playbackOrder = shuffleMode;
                    Audio480649.this.syncServicePlaylist(Audio480649.this.playlist);
                    Audio480649.this.updateAdapter();
                    Audio480649.this.updateShuffleIndicator(Audio480649.this.getShuffleMode());
                    Audio480649.this.updateRepeatIndicator(Audio480649.this.getRepeatMode());
                    // The loaded list is saved back, which also stores the modes and index just
                    // applied.
                    Audio480649.this.savePlaylist();
                    if (attachToService) {
                        Audio480649.this.audioService.setPlaylist(Audio480649.this.playlist);
                        Audio480649.this.audioService.startPosition = 0;
                    }
                    Audio480649.this.refreshPlayerUi();
                    // The blink resumes if the service is paused on the list just installed.
                    if (Audio480649.this.audioService != null && Audio480649.this.isPlayingCurrentPlaylist() && Audio480649.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio480649.this.blinkTimer != null) {
                        Audio480649.this.blinkTimer.start();
                    }
                }
            }
            else if ("com.oblario.motuo.Audio480649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the arrays are expanded instead, and the result
                // arrives later as PLAYLIST_EXPANDED.
                Audio480649.this.expandPlaylist();
            }
            else if ("com.oblario.motuo.Audio480649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (Audio480649.this.audioService == null || (Audio480649.this.audioService.getPlaylist() != null && !Audio480649.this.audioService.getPlaylist().isSameAs(Audio480649.this.playlist))) {
                    attachToService = false;
                }
                final RepeatMode repeatMode = Audio480649.this.getRepeatMode();
                final PlaybackOrder shuffleMode = Audio480649.this.getShuffleMode();
                final Playlist currentPlaylist = Audio480649_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio480649.this.playlist = currentPlaylist;
                    Audio480649.this.playlist.repeatMode = repeatMode;
                    Audio480649.this.playlist.playbackOrder = shuffleMode;
                    Audio480649.this.syncServicePlaylist(Audio480649.this.playlist);
                    Audio480649.this.updateAdapter();
                    Audio480649.this.updateShuffleIndicator(Audio480649.this.getShuffleMode());
                    Audio480649.this.updateRepeatIndicator(Audio480649.this.getRepeatMode());
                    if (attachToService) {
                        Audio480649.this.audioService.setPlaylist(Audio480649.this.playlist);
                        Audio480649.this.audioService.startPosition = 0;
                    }
                }
                // The expanded branch is the same as the loaded one, except that it is not saved
                // here because the expand intent asks the manager to save. It ends with
                // stopRefreshAnimation either way.
                Audio480649.this.stopRefreshAnimation();
            }
            else if (!"com.oblario.motuo.Audio480649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.oblario.motuo.Audio480649.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.oblario.motuo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio480649.this.stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Any cache status change redraws every row, so download states shown in the list catch up.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final RecyclerView.Adapter adapter = Audio480649.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Receives playback broadcasts. Every action is ignored unless the service holds this screen's
     * playlist, so events from another list leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio480649.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.oblario.motuo.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.oblario.motuo.extra.STATE");
                intent.getIntExtra("com.oblario.motuo.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant. Enum.valueOf
                // throws on null or any other string.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Stopped zeroes the progress, shows the play button and stops the blink. The
                    // title is cleared unless it already reads no_track.
                    case Stopped: {
                        Audio480649.this.resetProgress();
                        Audio480649.this.updatePlayPauseButtons(false);
                        Audio480649.this.stopBlinking();
                        if (Audio480649.this.statusText != null && !Audio480649.this.statusText.equals(Audio480649.this.getString(R.string.no_track))) {
                            Audio480649.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Preparing: {
                        // Preparing shows the now-playing text and the pause button with zero
                        // progress, before a duration is known.
                        if (Audio480649.this.audioService != null) {
                            Audio480649.this.setTrackTitle(Audio480649.this.audioService.getNowPlayingText());
                        }
                        Audio480649.this.updatePlayPauseButtons(true);
                        Audio480649.this.stopBlinking();
                        if (Audio480649.this.seekBar != null) {
                            Audio480649.this.seekBar.setProgress(0);
                        }
                        Audio480649.this.setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing repaints everything, which sets the duration and restarts the
                        // polling loop.
                        Audio480649.this.refreshPlayerUi();
                        Audio480649.this.updatePlayPauseButtons(true);
                        Audio480649.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and starts the blink on the time label.
                        Audio480649.this.updatePlayPauseButtons(false);
                        if (Audio480649.this.blinkTimer != null) {
                            Audio480649.this.blinkTimer.start();
                            break;
                        }
                        break;
                    }
                }
                // Every state change redraws the rows, so each row's state shown in the list
                // follows the service.
                final RecyclerView.Adapter adapter = Audio480649.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.oblario.motuo.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio480649.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    final int position = intent.getIntExtra("com.oblario.motuo.extra.SEEK_POSITION", 0);
                    Audio480649.this.seekBar.setProgress(position);
                    Audio480649.this.setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.oblario.motuo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.oblario.motuo.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    // An empty text becomes no_track. A new text that arrives while the service is
                    // stopped clears the title, unless the title already reads no_track.
                    text = Audio480649.this.getString(R.string.no_track);
                }
                else if (Audio480649.this.audioService != null && Audio480649.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio480649.this.statusText != null && !Audio480649.this.statusText.equals(Audio480649.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio480649.this.setTrackTitle(text);
            }
            else if (!"com.oblario.motuo.broadcast.TRACK_CHANGED".equals(action) && "com.oblario.motuo.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.oblario.motuo.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio480649.this.setTrackTitle(message);
                }
            }
        }
    }
    
    /**
     * Reconciles the cache records of the playlist's urls with the files on disk and with the
     * service's playback. It returns a Boolean that says whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
        /**
         * Set before execute. doInBackground reads the playlist and both services through it from
         * the background thread.
         */
        Audio480649 activity;
        
        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Nothing is done, and false is returned, without a playlist or a bound cache service.
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cacheAllowed = NetworkUtils.canReadCache();
                final boolean downloadAllowed = NetworkUtils.canDownload();
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared with
                    // AudioItem.empty(), and the sameAs checks below rule out any playback status
                    // for them.
                    final AudioItem audioItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every item, so a cancel from onStop ends the loop
                    // early.
                    for (int n = 0; n < size && !this.isCancelled(); n++) {
                        final AudioItem item = this.activity.playlist.getItem(n);
                        if (item != null) {
                            final String url = item.url;
                            final boolean sameTrack = item.isSameTrackAs(audioItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A record marked cached loses that mark when its file is
                                    // missing or cache reads are not allowed by
                                    // NetworkUtils.canReadCache.
                                    if (!(cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not marked cached is marked
                                    // cached when its file exists; otherwise its state goes back
                                    // to NONE.
                                    if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the record fetched before the updates
                                // above, so this step sees the old state.
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued download restarts only when downloads are allowed and
                                // the item is remote and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameTrack)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is marked STOPPED.
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its record alone.
                            if (sameAs && sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the file checks run and no playback state is
                    // set.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.url;
                            if (this.activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
