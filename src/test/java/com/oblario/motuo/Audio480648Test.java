/*
 * Robolectric tests open the Chimes screen, whose three tracks are all bundled, with the real
 * AudioService and AudioCacheService behind it. They use each row's context menu the way a
 * long-press does, as well as the controls and the options menu. The clock does not advance while
 * the screen settles, so positions and the blink of the paused time can be asserted exactly.
 * Remote and live-stream cases are made by repointing the third item at the local test server with
 * serve(), a change that lasts for the rest of that test. Helpers read the track-info dialog, tag
 * data sources for the shadow metadata retriever, and wait on the cache and ringtone workers.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio480648 ("Chimes", all tracks bundled) as a user meets it: the screen opened under
 * Robolectric with the real AudioService and AudioCacheService behind it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio480648Test extends ScreenTestSupport {
    @Override
    Class<? extends Activity> screen() {
        return Audio480648.class;
    }

    /**
     * 3000 ms tracks, so the total time below reads 0:03.
     */
    @Override
    int trackMillis() {
        return 3000;
    }

    /** The clock stands still while the screen settles, so that positions and the blink are exact. */
    @Override
    Duration tick() {
        return Duration.ZERO;
    }

    /** The context menu a long-press on the row opens, built the way a long-press builds it. */
    private ContextMenu rowMenu(int position) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        // The row adds its entries to the menu itself, so the menu holds exactly what a long-press
        // would offer for that row.
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first entry in the group, or null when the row offers none; tests use the null
     * to check that an entry is no longer offered.
     */
    private MenuItem entry(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Long-presses a row and taps the entry of the given group in its context menu. */
    private void rowAction(int position, int group) throws Exception {
        // A missing entry fails with the row and group named in the message.
        MenuItem chosen = entry(rowMenu(position), group);
        assertNotNull("no entry " + group + " on row " + position, chosen);
        // The choice is delivered straight to the activity, and settle lets any dialog or
        // background job it starts reach the screen.
        activity.onContextItemSelected(chosen);
        settle();
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        screenshot("Audio480648");
        assertEquals("Chimes", String.valueOf(activity.getTitle()));
        assertEquals(3, list().getChildCount());
        assertEquals("High Chime", rowText(0, R.id.row_title));
        assertEquals("A quiet low tone", rowText(2, R.id.row_description));
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseBlinkNextPrevSeekStop() throws Exception {
        row(1).performClick();
        settle();
        screenshot("Audio480648_playing");
        assertTrue(player().isPlaying());
        assertEquals("Soft Tone", text(R.id.track_title));
        // 3000 ms shown as minutes:seconds reads 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // With the clock frozen, the time label is hidden the moment playback pauses and shown
        // again exactly 500 ms later.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals("Low Hum", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Soft Tone", text(R.id.track_title));

        drag(2000);
        // Exactly 2000, because no time passes while the seek settles.
        assertEquals(2000, player().getPosition());
        assertEquals("0:02", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        settle();
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Drags the seek bar to the position. */
    private void drag(int millis) throws Exception {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        settle();
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        // The menu check marks follow the modes the indicator taps set.
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());

        // Tearing the activity down and opening a new one shows that both modes are kept outside
        // the activity.
        controller.pause().stop().destroy();
        openScreen();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    /** The track-info dialog's text of the view with the id, or null when it is hidden. */
    private String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // GONE and INVISIBLE both return null, and the view is cast to a TextView only when it is
        // shown.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) view).getText()) : null;
    }

    /** This screen's tracks are all bundled; a remote or live row is made by pointing one at the server. */
    private String serve(AudioItem.TrackType type, String path) {
        // The third item is changed in place, so its row, its actions and item(2) all see the new
        // type and URL until the next call overwrites them.
        AudioItem item = item(2);
        item.type = type;
        // The port is read from the running server, so the URL reaches this test's server wherever
        // it is bound.
        item.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Returned so that callers can key tags on it or compare shared text against it.
        return item.url;
    }

    @Test
    public void trackInfoOfBundledRemoteAndLiveRows() throws Exception {
        String asset = "Audio480648/playlist_911579_679314_480648/high_chime.mp3";
        long offset;
        // The descriptor is closed at once, since only its start offset is needed as the metadata
        // key.
        try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
            offset = fd.getStartOffset();
        }
        // The bundled file's tags, keyed by its place in the app's resource file.
        tag(DataSource.toDataSource("asset@" + offset), "Bright", "Bells", "2020");
        // The bundled row's info shows the tags from its asset alongside the row's own
        // description.
        rowAction(0, 6);
        screenshot("Audio480648_info", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("Bright", info(R.id.title_text));
        assertEquals("Bells", info(R.id.artist_text));
        assertEquals("2020", info(R.id.year_text));
        assertEquals("A short bright chime", info(R.id.description_text));
        // Robolectric prepares a managed dialog only when it creates it, so each info dialog is
        // removed before the next row's info is asked for.
        activity.removeDialog(2);

        // Once remote, the row's tags are looked up by its URL.
        tag(DataSource.toDataSource(serve(AudioItem.TrackType.REMOTE, "/song.mp3")), "Hum Song", "Hummer", "1999");
        rowAction(2, 6);
        assertEquals("Hum Song", info(R.id.title_text));
        assertEquals("Hummer", info(R.id.artist_text));
        activity.removeDialog(2);

        serve(AudioItem.TrackType.LIVE_STREAM, "/stream");
        rowAction(2, 6);
        String lines = System.getProperty("line.separator");
        // The live row's title is the row title, a blank line, then the song from the server's
        // status page.
        assertEquals("Low Hum" + lines + lines + "Stub Song", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
        activity.removeDialog(2);

        // Without the server, the live row's info keeps only the row's title and description, and
        // the stream status stays hidden.
        server.stop(0);
        rowAction(2, 6);
        assertEquals("Low Hum", info(R.id.title_text));
        assertEquals("A quiet low tone", info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));
    }

    /**
     * Every source gets a title, an artist and a year, so each of the three dialog fields can be
     * checked.
     */
    private static void tag(DataSource source, String title, String artist, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void ringtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
        // Storage is mounted but write-settings access is refused, so both permission steps have
        // to run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        rowAction(0, 1);
        // The write-settings step: its rationale, then the system screen, which the user allows.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is allowed before the result returns, so the screen's check on return passes and
        // moves on to storage.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage-permission step, which the user grants.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The request code is asserted so that the result delivered by hand below matches the
        // request the screen made.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(storage);
        activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        // The default sound is written off the main thread, so the test waits for its URI.
        awaitDefault(RingtoneManager.TYPE_RINGTONE);

        // Both permissions are now held, so the other rows set their sounds with no more prompts.
        rowAction(1, 2);
        awaitDefault(RingtoneManager.TYPE_NOTIFICATION);
        rowAction(2, 3);
        awaitDefault(RingtoneManager.TYPE_ALARM);
    }

    /** Runs the screen until the ringtone service has set the default sound of the type. */
    private void awaitDefault(int type) throws Exception {
        // The URI is read again after the wait, so the assertion rests on the final state.
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void shareFromRowAndActionBar() throws Exception {
        // A bundled track is shared by its title alone.
        rowAction(0, 4);
        assertEquals("Listening to High Chime",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        String url = serve(AudioItem.TrackType.REMOTE, "/song.mp3");
        rowAction(2, 4);
        // Once the row is remote, its URL follows the title in the shared text.
        assertEquals("Listening to Low Hum " + url,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        settle();
        // The action-bar share uses the track now playing, which is a bundled one.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Soft Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noRefreshForBundledTracksAndGoToCurrentTrackToast() throws Exception {
        // All tracks are bundled, so the list is built here and can't be re-expanded.
        assertNull(menu().findItem(R.id.refresh));
        // With nothing playing, asking for the current track gives only a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    /** Waits while the track's download runs, then lets the screen settle. */
    private void awaitDownload(String url) throws Exception {
        // The cache states are read from the store the service keeps under that file name.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Any state other than queued or downloading ends the wait, whether the download finished
        // or was dropped.
        until(() -> cache.getState(url) != CacheItem.CacheState.QUEUED
                && cache.getState(url) != CacheItem.CacheState.DOWNLOADING);
        // The row's cache text is updated on the main thread, so the screen settles before it is
        // read.
        settle();
    }

    @Test
    public void rowCacheActions() throws Exception {
        String url = serve(AudioItem.TrackType.REMOTE, "/song.mp3");
        // Downloads the remote row and waits for the worker to finish.
        rowAction(2, 12);
        awaitDownload(url);
        // Downloaded: the row offers to delete the download instead of downloading it.
        assertNull(entry(rowMenu(2), 12));
        // The entry just used disappears once it has acted, which shows the download is gone.
        rowAction(2, 19);
        assertNull(entry(rowMenu(2), 19));

        // This entry downloads the track and then plays it; after the wait the row reads
        // Downloaded and the player is running the track.
        rowAction(2, 11);
        awaitDownload(url);
        screenshot("Audio480648_downloaded");
        assertEquals("Downloaded", rowText(2, R.id.row_cache));
        assertTrue(player().isPlaying());
        assertEquals("Low Hum", text(R.id.track_title));
        rowAction(2, 16);
        assertTrue(player().isPaused());
        // A seek to 2000 just before the reset entry makes its return to exactly 0 visible.
        drag(2000);
        rowAction(2, 18);
        assertEquals(0, player().getPosition());
        rowAction(2, 17);
        assertTrue(player().isStopped());
        rowAction(2, 19);

        // Taken off the queue while its download is under way (the server holds the file back).
        gate = new CountDownLatch(1);
        String held = serve(AudioItem.TrackType.REMOTE, "/media/held.mp3");
        rowAction(2, 12);
        // Taken off the queue while the closed gate still holds the file back.
        rowAction(2, 13);
        // Released afterwards so that the worker can end; the download entry is then offered again
        // and the row shows no cache state.
        gate.countDown();
        awaitDownload(held);
        assertNotNull(entry(rowMenu(2), 12));
        assertEquals("", rowText(2, R.id.row_cache));
    }

    @Test
    public void actionOnARowWithNoItemShowsItsError() throws Exception {
        // An item built in a bare menu carries no row information, so no track is found and the
        // error toast appears.
        activity.onContextItemSelected(new MenuBuilder(activity).add(4, 7, 0, "share"));
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }
}
