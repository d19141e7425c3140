/*
 * Robolectric tests drive the Audio550523 screen as a user would, through the ScreenTestSupport
 * helpers. click and pick act on views and row menus, settle and until wait for queued work, and
 * item, text and rowText read the playlist and the rows back. Each test works on the activity and
 * controller the support class holds, and screen() names that activity. Tests of state kept across
 * sessions pause, stop and destroy the controller, then call openScreen so the activity is built
 * again from saved data.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio550523 as a user meets it: the jobs of Audio480647, on this screen's own playlist manager,
 * files and rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio550523Test extends ScreenTestSupport {
    @Override
    Class<? extends Activity> screen() {
        return Audio550523.class;
    }

    @Test
    public void opensPlaysPausesSkipsAndStops() throws Exception {
        screenshot("Audio550523");
        assertEquals("Motuo Radio", String.valueOf(activity.getTitle()));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Soft Tone", rowText(0, R.id.row_title));

        // The service is fetched once, before any click, so the later isPlaying, isPaused and
        // isStopped checks all read the same player instance.
        AudioService player = player();
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Soft Tone", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(player.isPaused());
        View time = activity.findViewById(R.id.time_current);
        // While paused the current-time view changes visibility. Comparing it before and after 500
        // ms of main-looper time, rather than expecting a fixed value, keeps the check independent
        // of the phase it starts in.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());
        click(R.id.next);
        assertEquals("Remote Song", text(R.id.track_title));
        shadowOf(activity).clickMenuItem(R.id.stop);
        // The stop item's work runs later, so settle lets it finish before the player's state is
        // read.
        settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void shuffleAndRepeatAreKeptOnReopening() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // Tearing the screen down fully and opening it again proves the shuffle and repeat choices
        // were stored, not just held by the destroyed activity; the checked menu items show what
        // was read back.
        controller.pause().stop().destroy();
        openScreen();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatus() throws Exception {
        // The album is registered under a data source key built from the bundled file's start
        // offset in the assets. That key must match what the retriever is given for row 0, or the
        // album would not read Tones.
        long offset = app.getAssets().openFd("Audio550523/playlist_911579_679314_550523/soft_tone.mp3")
                .getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        pick(0, "Track info");
        assertEquals("Tones", dialogText(R.id.album_text));
        pick(2, "Track info");
        // Row 2 is a stream, so its title text joins two lines with a blank line between them.
        assertEquals("Motuo Live\n\nStub Song", dialogText(R.id.title_text));

        // Turned while a bundled track's details load: Android shows the saved progress dialog
        // again before the list has reloaded (Robolectric restores no managed dialogs).
        ((Audio550523) activity).pendingItem = item(0);
        // pendingItem is set first because the dialog takes its row from it. After recreate the
        // dialog is shown again by hand, and settle waits for the details to load.
        activity.showDialog(3);
        activity = controller.recreate().get();
        activity.showDialog(3);
        settle();
        assertEquals("Tones", dialogText(R.id.album_text));
    }

    @Test
    public void setsAlarmSoundAndSharesARow() throws Exception {
        // Storage must read as mounted and write permission be granted before the alarm sound is
        // set; until then polls until the system default alarm URI exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, "Set as alarm sound");
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        pick(1, "Share");
        assertEquals("Listening to Remote Song " + item(1).url, sharedText());
    }

    @Test
    public void refreshExpandsSavesAndReloadsThroughItsManager() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // This is checked right after the click and before settle, so the refresh view is shown
        // while the refresh is still running.
        assertTrue(activity.findViewById(R.id.refresh).isShown());
        settle();
        assertTrue(item(1).url.startsWith("http://localhost:8642/"));
        assertEquals(PlaylistStatus.SAVED, Audio550523_PlaylistManager.readStatus(activity));
        assertTrue(new File(activity.getFilesDir(), "Audio550523_playlist.json").exists()
                || activity.getFileStreamPath("Audio550523_playlist.json").exists());

        // Reopened, the screen loads the saved playlist.
        controller.pause().stop().destroy();
        openScreen();
        assertEquals("Remote Song", item(1).title);
        // Nothing has played since reopening, so going to the current track only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowDownloadIsShownAndDeleted() throws Exception {
        pick(1, "Download");
        // Row 1's cache column reads Downloaded once the download finishes, and it goes back to an
        // empty string after the deletion.
        until(() -> "Downloaded".equals(rowText(1, R.id.row_cache)));
        pick(1, "Delete download");
        until(() -> "".equals(rowText(1, R.id.row_cache)));
    }

    @Test
    public void anActionOnARowWithNoTrackShowsItsError() {
        // Item ids are row positions, as the adapter's tests check, so id 9 names a row past the
        // three tracks. The handler still returns true and reports the error in a toast.
        RoboMenuItem share = new RoboMenuItem(9);
        share.setGroupId(4);
        assertTrue(activity.onContextItemSelected(share));
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }
}
