/*
 * Drives AudioService under Robolectric. Each test hands it a Playlist of fake remote tracks and
 * sends it command intents through one ServiceController. It then advances the main looper so the
 * shadow MediaPlayer prepares, plays and completes. Results are checked two ways: through the
 * service's getters, and through the local broadcasts it sends, which the receiver in setUp turns
 * into short strings in events. setUp registers media info for every URL before the service is
 * created, so every fake track prepares at once and lasts DURATION. Tests clear events before the
 * part they check, so earlier broadcasts don't count.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Track numbers passed to playlist() index both URLS and TITLES, so the two arrays must stay
     * the same length and in the same order.
     */
    private static final String[] URLS = {"http://media.test/one.mp3", "http://media.test/two.mp3",
            "http://media.test/three.mp3", "http://media.test/four.mp3"};
    private static final String[] TITLES = {"One", "Two", "Three", "Four"};
    /**
     * Length in milliseconds given to every shadow media file, so playFor(DURATION) runs a playing
     * track from its start to its end.
     */
    private static final int DURATION = 10000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One entry per broadcast, in the order received: a state name, "text X", "position N" or
     * "error M".
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // ShadowMediaPlayer only prepares data sources it has info for, so each URL is registered
        // before any play, with a 10000 ms length and a preparation delay of 0.
        for (String url : URLS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(DURATION, 0));
        }
        IntentFilter filter = new IntentFilter("com.oblario.motuo.broadcast.STATE_CHANGED");
        filter.addAction("com.oblario.motuo.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.oblario.motuo.broadcast.POSITION_CHANGED");
        filter.addAction("com.oblario.motuo.broadcast.ERROR");
        // An IntentFilter matches only if all of the intent's categories are in it, so adding
        // DEFAULT lets through broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                // Actions are told apart by suffix alone. Anything that isn't one of the first
                // three is recorded as an error.
                if (action.endsWith("STATE_CHANGED")) {
                    // The screens read the state with valueOf, so it must be a constant name.
                    events.add(AudioService.PlayerState.valueOf(intent.getStringExtra("com.oblario.motuo.extra.STATE")).name());
                } else if (action.endsWith("NOW_PLAYING_TEXT_CHANGED")) {
                    events.add("text " + intent.getStringExtra("com.oblario.motuo.extra.NOW_PLAYING_TEXT"));
                } else if (action.endsWith("POSITION_CHANGED")) {
                    // -1 stands in for a missing position extra, so a broadcast without one shows
                    // up as "position -1".
                    events.add("position " + intent.getIntExtra("com.oblario.motuo.extra.SEEK_POSITION", -1));
                } else {
                    events.add("error " + intent.getStringExtra("com.oblario.motuo.extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
        // create() runs only onCreate. Every later command goes through this same controller, so
        // service keeps pointing at the one running instance.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /**
     * Item i of the result is track tracks[i] of URLS and TITLES, typed REMOTE so the service
     * streams it; for example, playlist("screen", 2, 0) gives Three, then One. Descriptions are an
     * array of nulls of the same length.
     */
    private static Playlist playlist(String id, int... tracks) {
        int n = tracks.length;
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = URLS[tracks[i]];
            titles[i] = TITLES[tracks[i]];
            types[i] = "REMOTE";
        }
        return new Playlist.PlaylistExpander(id, "Screen").addTracks(files, titles, new String[n], types).build();
    }

    /**
     * A negative trackIndex leaves out the TRACK_INDEX extra, as the pause, stop, next and
     * previous calls do. Idling the looper afterwards runs the prepare and state callbacks the
     * command posted, so asserts see the settled state.
     */
    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.oblario.motuo.extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looper time is the shadow player's playback clock. For example, playFor(2000) moves a
     * playing track from 0 to 2000 ms, and playFor(DURATION) reaches the end and fires completion.
     */
    private static void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playGoesPreparingThenPlayingWithTheFirstTrack() {
        service.setPlaylist(playlist("screen", 0, 1));
        command(service.getPlayAction(), 0);

        // The title is sent before Preparing. With no preparation delay, Playing follows within
        // the same idle.
        assertEquals(Arrays.asList("text One", "Preparing", "Playing"), events);
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.hasActiveTrack() && service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        // A recorded foreground notification shows the service went to the foreground once
        // playback began.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseThenPlayResumesStopStopsAndSeekMovesThePosition() {
        service.setPlaylist(playlist("screen", 0, 1));
        command(service.getPlayAction(), 0);
        playFor(2000);

        command(service.getPauseAction(), -1);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        playFor(3000);
        // The 3000 ms idled while paused don't move the position, so it stays at the 2000 ms
        // reached before the pause.
        assertEquals(2000, service.getPosition());

        events.clear();
        service.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, service.getPosition());
        command(service.getPlayAction(), 0);
        // A seek while paused sends only the new position. The resume then sends Playing with no
        // Preparing, because the track is still prepared.
        assertEquals(Arrays.asList("position 5000", "Playing"), events);
        playFor(1000);
        // 5000 from the seek plus 1000 ms of playing.
        assertEquals(6000, service.getPosition());

        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop, position and duration both read -1, as there is no prepared track.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndTrackEndFollowTheRepeatMode() {
        Playlist list = playlist("screen", 0, 1, 2);
        service.setPlaylist(list);
        command(service.getPlayAction(), 0);

        // Next from One goes to Two, and previous comes back to One. The player keeps playing
        // throughout.
        command(service.getNextAction(), -1);
        assertEquals("Two", service.getNowPlayingText());
        command(service.getPreviousAction(), -1);
        assertEquals("One", service.getNowPlayingText());

        // The natural end of One moves to index 1 under the default repeat mode, and playback goes
        // on.
        playFor(DURATION);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        playFor(DURATION);
        // Under ONE_TRACK the end of Two starts Two again from scratch, with its title and
        // Preparing, not just a rewind.
        assertEquals(Arrays.asList("text Two", "Preparing", "Playing"), events);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getNextAction(), -1);
        // Next reaches Three, the last item. Under ALL_TRACKS its end wraps round to the first
        // item.
        playFor(DURATION);
        assertEquals("One", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getPreviousAction(), -1);
        // Under OFF, previous on the first item stays there rather than wrapping to Three.
        assertEquals("One", service.getNowPlayingText());
        command(service.getPlayAction(), 2);
        events.clear();
        command(service.getNextAction(), -1);
        // Under OFF, next on the last item does nothing and sends nothing. Only the natural end
        // then stops playback, with a single Stopped.
        assertTrue(events.isEmpty());
        playFor(DURATION);
        assertEquals(Arrays.asList("Stopped"), events);
    }

    @Test
    public void trackEndsFollowTheShuffleOrder() {
        Playlist list = playlist("screen", 0, 1, 2, 3);
        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        List<String> expected = new ArrayList<>();
        // Reshuffles until the order differs from the list order, so a plain in-order play can't
        // pass. Each pass starts at index 0 and walks the order with advance(MANUAL) until it
        // returns false. TITLES[index] gives the right title because this list holds tracks 0 to 3
        // in order.
        do {
            list.setCurrentIndex(0);
            list.shuffle();
            expected.clear();
            expected.add(TITLES[0]);
            while (list.advance(Playlist.AdvanceReason.MANUAL)) {
                expected.add(TITLES[list.getCurrentIndex()]);
            }
        } while (expected.equals(Arrays.asList(TITLES)));
        service.setPlaylist(list);
        // The service reports the playback order of the list it was given.
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());

        command(service.getPlayAction(), 0);
        List<String> played = new ArrayList<>();
        // Plays until the service stops by itself after the last track of the shuffle order. Each
        // DURATION of looper time finishes one track.
        while (service.isPlaying()) {
            played.add(service.getNowPlayingText());
            playFor(DURATION);
        }
        assertEquals(expected, played);
    }

    @Test
    public void aBundledTrackPlaysFromItsAssetInThePlaylistFolder() throws IOException {
        // The folder names an asset directory, and the track name is a file inside it.
        String folder = "Audio480647/playlist_911579_679314_480647";
        long offset = context.getAssets().openFd(folder + "/morning_bell.mp3").getStartOffset();
        // Robolectric names a file-descriptor data source through this transform. Keying it on the
        // start offset lets the test register media info for exactly this asset's descriptor.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset at " + start);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset at " + offset), new MediaInfo(DURATION, 0));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("screen", "Screen");
        expander.folder = folder;
        service.setPlaylist(expander.addTracks(new String[] {"morning_bell.mp3"}, new String[] {"Bell"},
                new String[1], new String[] {"ASSET"}).build());

        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // An ASSET track plays from the bundled file, so it doesn't count as streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedFile() throws IOException {
        File file = new File(context.getCacheDir(), "one.mp3");
        // The file can be empty: the shadow player only needs media info registered for its path.
        assertTrue(file.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(DURATION, 0));
        // Streaming the first URL would throw. A successful play therefore proves the cached file
        // was used.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("not to be streamed"));
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(URLS[0], file.getPath());
        cache.setDownloaded(URLS[0], true);
        // A track marked cached whose file is gone is streamed.
        cache.setPath(URLS[1], new File(context.getCacheDir(), "gone.mp3").getPath());
        cache.setDownloaded(URLS[1], true);
        // The map is registered under "audio_cache.dat" for the service to find. The finally block
        // resets it to null, so later tests start with no cache.
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            service.setPlaylist(playlist("screen", 0, 1));
            command(service.getPlayAction(), 0);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());

            command(service.getNextAction(), -1);
            // Track Two's cached file doesn't exist, so it is streamed from its URL.
            assertTrue(service.isPlaying() && service.isStreaming());
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void failingTracksSendAnErrorAndStop() {
        // One fails as soon as its data source is set. Two prepares normally but has an error
        // scheduled 1000 ms into playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("unreachable"));
        MediaInfo breaksOff = new MediaInfo(DURATION, 0);
        breaksOff.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[1]), breaksOff);
        service.setPlaylist(playlist("screen", 0, 1));

        command(service.getPlayAction(), 0);
        // The failure comes before preparation, so the error is the last broadcast and Playing is
        // never sent.
        assertEquals("error Unable to play One", events.get(events.size() - 1));
        assertTrue(service.isStopped());
        assertFalse(events.contains("Playing"));

        command(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        playFor(1500);
        // 1500 ms passes the 1000 ms error point. The service sends Stopped, then the error, in
        // that order, and drops the active track.
        assertEquals(Arrays.asList("Stopped", "error Unable to play Two"), events.subList(events.size() - 2, events.size()));
        assertFalse(service.hasActiveTrack());
    }

    @Test
    public void aManagersCopyOfThePlayingListLeavesTheScreensListInPlace() {
        // The screen reads the current index from the object it handed over, so it must stay.
        Playlist screens = playlist("screen", 0, 1, 2);
        service.setPlaylist(screens);
        command(service.getPlayAction(), 1);
        events.clear();

        // Both playlists come in through the manager callbacks: one with another id, and one with
        // the same id in another order. Neither may replace the screen's object, change its index
        // or send a broadcast.
        AudioService.onPlaylistLoaded(playlist("other", 1, 0));
        AudioService.onPlaylistExpanded(playlist("screen", 2, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(screens, service.getPlaylist());
        assertEquals(1, screens.getCurrentIndex());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aPlayAfterDownloadLoadsItsPlaylistFirst() {
        // Stands for a manager's LOAD intent; started services are only recorded here.
        Intent load = new Intent("com.test.PlaylistManager.action.LOAD", null, context, AudioService.class);
        // A PLAY whose PLAYLIST_ID the service doesn't hold yet. The service sends the title,
        // fires the load PendingIntent and waits for that playlist.
        Intent play = new Intent("com.oblario.motuo.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.oblario.motuo.extra.TRACK_INDEX", 1);
        play.putExtra("com.oblario.motuo.extra.PLAYER_TYPE", 0);
        play.putExtra("com.oblario.motuo.extra.PLAYLIST_ID", "screen");
        // The prefix names the manager's broadcasts. Later in the test, PLAYLIST_NOT_LOADED under
        // it ends the wait.
        play.putExtra("com.oblario.motuo.extra.PLAYLIST_MANAGER_PREFIX", "com.test.PlaylistManager.");
        play.putExtra("com.oblario.motuo.extra.TITLE", "Two");
        play.putExtra("com.oblario.motuo.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);

        // PendingIntent.getService starts the service named in load, which Robolectric records
        // instead of running.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals(Arrays.asList("text Two"), events);
        // Once a playlist with the awaited id arrives, the waiting play starts at TRACK_INDEX 1.
        AudioService.onPlaylistLoaded(playlist("screen", 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // A load the manager could not do drops the waiting play, as does a screen's hand-over.
        command(service.getStopAction(), -1);
        // With no playlist held, the same PLAY waits again.
        service.setPlaylist(null);
        controller.withIntent(play).startCommand(0, 2);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.test.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        // The manager's failure broadcast ends the wait with this error instead of a play.
        assertEquals("error Unable to load the playlist", events.get(events.size() - 1));
        controller.withIntent(play).startCommand(0, 3);
        service.setAutoResume(false);
        // After setAutoResume(false), a playlist arriving for the waiting play neither starts it
        // nor becomes the service's playlist.
        AudioService.onPlaylistLoaded(playlist("screen", 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertNull(service.getPlaylist());
    }
}
