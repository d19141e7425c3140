/*
 * Plays a Playlist's tracks with one MediaPlayer at a time and keeps the screens informed through
 * local broadcasts. Commands arrive through onStartCommand. Bound screens read state and set the
 * playlist through the binder, and playlist managers hand in loaded playlists through static calls
 * posted to the main thread. Every track change goes through playTrack, which releases the old
 * player, builds a new one and prepares it asynchronously; onPrepared starts it, onCompletion
 * advances the playlist and onError ends in fail. setState is the one place that records state,
 * copies it into the playlist and raises the foreground notification.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/*
 * Bound and started service that plays the tracks of a Playlist with MediaPlayer. Commands come
 * as intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT), state changes go out as local broadcasts, and
 * a foreground notification is shown while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared; Stopped is also the state after a failure.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    static final String ACTION_PLAY = "com.oblario.motuo.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.oblario.motuo.audio.action.PAUSE";
    static final String ACTION_STOP = "com.oblario.motuo.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.oblario.motuo.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.oblario.motuo.audio.action.NEXT";

    /**
     * When a PLAY lacks this extra, the playlist's current index is used, or 0 without a playlist.
     */
    static final String EXTRA_TRACK_INDEX = "com.oblario.motuo.extra.TRACK_INDEX";
    /**
     * Sent back in every STATE_CHANGED broadcast. A start without this extra keeps the last value.
     */
    static final String EXTRA_PLAYER_TYPE = "com.oblario.motuo.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.oblario.motuo.extra.PLAYLIST_ID";
    /**
     * Prefixed directly to the manager's action names. Example: prefix "a.b." listens for
     * "a.b.broadcast.PLAYLIST_NOT_LOADED" and "a.b.broadcast.ERROR".
     */
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.oblario.motuo.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.oblario.motuo.extra.TITLE";
    /**
     * A PendingIntent whose send asks a manager to load the playlist named by PLAYLIST_ID.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.oblario.motuo.extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = "com.oblario.motuo.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.oblario.motuo.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.oblario.motuo.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.oblario.motuo.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.oblario.motuo.broadcast.ERROR";

    static final String EXTRA_STATE = "com.oblario.motuo.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.oblario.motuo.extra.NOW_PLAYING_TEXT";
    /**
     * The position in ms passed to seekTo.
     */
    static final String EXTRA_SEEK_POSITION = "com.oblario.motuo.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.oblario.motuo.extra.ERROR_MESSAGE";

    /** The screens all show this shared cache file; a downloaded track is looked up in its map. */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running service, for the playlist managers' static hand-overs. They call from their
     * worker threads, so the work is posted to the main thread.
     */
    private static volatile AudioService instance;
    /**
     * Bound to the main looper, so handed-over playlists are applied on the same thread that runs
     * the commands and this service's player callbacks, without locks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Position in ms the next prepared track starts at; the screens reset it at each hand-over. */
    int startPosition;

    private LocalBroadcastManager broadcastManager;
    /**
     * At most one player exists. Every replacement goes through releasePlayer first, and callbacks
     * from any other player are ignored by comparing against this field.
     */
    private MediaPlayer player;
    /**
     * Written only through setState, which also copies it into the playlist and broadcasts it.
     */
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set in playTrack once the data source is chosen. isStreaming also checks the state, so a
     * stopped service reports false.
     */
    private boolean streaming;
    private int playerType;
    /**
     * Used when no playlist is held. setRepeatMode also writes it into the held playlist, but a
     * playlist set later keeps its own mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    // A play request that waits for its playlist to be loaded by a playlist manager
    private boolean autoResume;
    /**
     * Id of the playlist a waiting PLAY needs. takePlaylist compares each handed-over playlist
     * with it.
     */
    private String pendingPlaylistId;
    /**
     * Track index the waiting PLAY plays once its playlist arrives.
     */
    private int pendingTrackIndex;
    /**
     * Listens for the manager's failure broadcasts while a load is pending. At most one is
     * registered.
     */
    private BroadcastReceiver managerReceiver;

    /**
     * A manager loaded a playlist. The running service takes it when a waiting play request needs
     * it; a copy of the list it plays is left to the screens, which hand over the list they show.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * A manager expanded a playlist; handed over like a loaded one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Reads the instance once. With no running service or a null playlist nothing is posted;
     * otherwise the work moves to the main thread.
     */
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O. On earlier versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set last, after the broadcast manager exists, because a hand-over can reach the service
        // as soon as it is visible here.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so a newer instance created before this one is
        // destroyed stays reachable.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        unregisterManagerReceiver();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an intent or without an action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Overwritten only when the extra is present, so commands without it keep the last value.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }

        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The playlist moves in its play order; at either end only ALL_TRACKS wraps around.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // The playlist decides from MANUAL whether and where to move. The track plays only
            // when it reports a move.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // START only creates the service; it needs no work.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist the service does not hold (a track that finished downloading)
     * first has that playlist loaded through the intent it carries; the track plays once the
     * manager hands the playlist over. Otherwise the given track plays, or resumes when it is
     * the paused current one.
     */
    private void onPlay(Intent intent) {
        // The default is the current index, so a PLAY without an index resumes or restarts
        // whatever track is current.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        // Taken only when both the id and the load intent are present and the held playlist
        // differs. A PLAY for the held playlist plays directly even if it carries a load intent.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // Set before send, so takePlaylist, which runs later on the main thread, finds the
            // request waiting.
            autoResume = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            // Registered before send so an immediate failure broadcast is caught. A null prefix
            // leaves only the success path.
            listenForLoadFailure(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent drops the request. pendingPlaylistId stays set but has
                // no effect while autoResume is false.
                autoResume = false;
                broadcastError(getString(R.string.audio_player_error_loading_playlist));
            }
            return;
        }

        // The paused current track resumes; a current track already under way goes on.
        boolean sameTrack = playlist != null && AudioItem.isSameTrack(playlist.getItem(index), currentItem);
        // Example: a PLAY for the paused current track resumes it. If that track is playing or
        // preparing, it is left alone. A different index, or the same track after Stopped, is
        // prepared again from startPosition.
        if (sameTrack && state == PlayerState.Paused) {
            resume();
        } else if (!sameTrack || state == PlayerState.Stopped) {
            playTrack(index);
        }
    }

    /**
     * The manager answers a failed load with its own NOT_LOADED or ERROR broadcast; the waiting
     * play request is then dropped and reported.
     */
    private void listenForLoadFailure(String managerPrefix) {
        // Any earlier listener is removed first, so only the latest request's manager can cancel
        // it.
        unregisterManagerReceiver();
        if (managerPrefix == null) {
            return;
        }
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unregisterManagerReceiver();
                // A failure that arrives after the request was served or dropped only unregisters
                // the listener.
                if (autoResume) {
                    autoResume = false;
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.audio_player_error_loading_playlist));
                }
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * A playlist from a manager: a waiting play request for it starts now. The playlist being
     * played stays: it is the screen's own object, whose current index the screen reads.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // Ignored when the ids differ or no request is waiting.
        if (autoResume && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            unregisterManagerReceiver();
            autoResume = false;
            pendingPlaylistId = null;
            // Set before playTrack because playTrack reads the track and the asset folder from the
            // held playlist.
            setPlaylist(newPlaylist);
            playTrack(pendingTrackIndex);
        }
    }

    /**
     * Opens the track at the index and starts preparing it; it plays once prepared. An index
     * with no track does nothing.
     */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The current index moves first, so a screen that reads it after TRACK_CHANGED sees the
        // new track.
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is built, so two tracks never play
        // together and the old player sends no more callbacks.
        releasePlayer();
        currentItem = item;
        // A null or empty title falls back to the url.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU running with the screen off while playing; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is broadcast before the data source is set. A failure below goes straight to
        // Stopped through fail.
        setState(PlayerState.Preparing);
        try {
            // Reset for every track, so a bundled or cached track never reports streaming left
            // over from the previous one.
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "rock" and url "a.mp3" open the asset "rock/a.mp3". Without a
                // folder the url is the asset path.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                // openFd works only for assets stored uncompressed in the package. A compressed
                // asset throws, and the track fails.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor may be closed once setDataSource returns.
                    afd.close();
                }
            } else {
                // A downloaded copy is used first; the url is streamed only when none exists.
                String cachedPath = getCachedPath(item);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    streaming = true;
                    player.setDataSource(item.url);
                }
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * The local file of a downloaded track, or null when it is not in the shared cache.
     */
    static String getCachedPath(AudioItem item) {
        // Reads the screens' shared cache map and never looks up a live stream. A recorded path
        // whose file is gone counts as not cached, so playback falls back to streaming.
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILENAME);
        if (cache != null && !item.type.isLiveStream() && cache.isCached(item.url)) {
            String path = cache.getPath(item.url);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player other than the current one are ignored.
        if (mp != player) {
            return;
        }
        // Example: a startPosition of 30000 seeks 30 s in before starting. It is then cleared, so
        // the next track starts at 0 unless it is set again.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * At the end of a track the playlist moves on as its repeat mode and order say (ONE_TRACK
     * plays it again, ALL_TRACKS wraps around); past the last track the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Ignored for a replaced player, or when the playlist was set to null during play.
        if (mp != player || playlist == null) {
            return;
        }
        // The playlist picks the next index. False means no track follows; the player then stops,
        // which also ends the service unless a screen is bound.
        if (playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * The current track can't be played: the player is dropped, the service stops and the
     * screens get an ERROR with a message.
     */
    private void fail() {
        String title = nowPlayingText;
        releasePlayer();
        setState(PlayerState.Stopped);
        // Unlike stop, this does not call stopSelf, so a started service stays alive after an
        // error.
        stopForeground(true);
        broadcastError(getString(R.string.audio_player_error_playing, title));
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while preparing or stopped is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            // Dropping the foreground notification lets the system stop the service while it is
            // paused. Resume raises the notification again through setState.
            stopForeground(true);
        }
    }

    private void resume() {
        // Reached only for the paused current track, so the player exists.
        player.start();
        setState(PlayerState.Playing);
    }

    /**
     * Stops playback. The service then ends unless a screen is still bound to it.
     */
    private void stop() {
        releasePlayer();
        // The broadcast goes out only on a real change, so repeated STOPs send it once.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so the list adapter can mark the current row without a
            // binding.
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Playing) {
            // Called on every change to Playing, which also updates the notification with the
            // current text.
            startForeground(R.id.audio_player_notification, buildNotification());
        }
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        // Sent as the constant name, so renaming a constant changes what receivers get.
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(broadcast);
    }

    private Notification buildNotification() {
        // Built from the current now-playing text. Alert-once keeps the notification from sounding
        // again when it is posted again on each resume.
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_player_now_playing))
                .setContentText(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void setNowPlayingText(String text) {
        // Null is stored as "", so the getter and the broadcast never carry null.
        nowPlayingText = text != null ? text : "";
        Intent broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        sendLocalBroadcast(broadcast);
    }

    private void broadcastError(String message) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(broadcast);
    }

    private void sendLocalBroadcast(Intent broadcast) {
        // Every broadcast gets the DEFAULT category, so receiver filters must list it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The service plays from this playlist from now on; the track being played, if any, goes on.
     * A null playlist is allowed.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The current state is pushed into the new playlist, so its rows show the right marker at
        // once. The old playlist keeps its last recorded state.
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A true value lets a loaded playlist start a waiting play request; false drops it. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean hasActiveTrack() {
        // True from playTrack until a stop or failure releases the player, including while it
        // prepares or is paused.
        return player != null && currentItem != null;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Playing over the network, neither a bundled asset nor a downloaded file. */
    public boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    /** Position in ms, or -1 before the track is prepared. */
    public int getPosition() {
        // Only Playing and Paused have a prepared player to ask; Preparing and Stopped report -1.
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** Duration in ms, or -1 while unknown. */
    public int getDuration() {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            return player.getDuration();
        }
        return -1;
    }

    /** Moves the prepared track to the position in ms. */
    public void seekTo(int position) {
        // A seek while preparing or stopped is dropped. To start a track at a position,
        // startPosition is used instead.
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the one the player lands on.
            Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, position);
            sendLocalBroadcast(broadcast);
        }
    }

    /** The playlist's repeat mode, which rules its advance; without a playlist the last one set. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    /**
     * Applies to the held playlist at once, and is kept for getRepeatMode when no playlist is
     * held.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        // A missing playlist, or a playlist without an order, reads as SEQUENTIAL.
        return playlist != null && playlist.playbackOrder != null
                ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /**
     * These getters return the command actions that onStartCommand accepts.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
