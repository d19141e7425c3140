/*
 * Robolectric tests drive the Audio480647 screen the way a user would: through row taps, the play
 * controls, each row's context menu and the action-bar menu. They check the text on screen,
 * toasts, started intents and the state of the AudioService that plays the tracks. Each test
 * starts with the screen that screen() names already open, and uses the inherited activity,
 * controller, app, server and gate fields. Background work such as downloads, metadata lookups and
 * ringtone writes is awaited with settle() or until() before anything is asserted.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio480647 as a user meets it: one test per job of its issue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio480647Test extends ScreenTestSupport {
    /**
     * Tells the shared support class which activity to open before each test; every test below
     * starts from that fresh screen.
     */
    @Override
    Class<? extends Activity> screen() {
        return Audio480647.class;
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        screenshot("Audio480647");
        assertEquals("Morning Sounds", String.valueOf(activity.getTitle()));
        // Four laid-out rows means every playlist entry is built, with the live stream at index 3.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Morning Bell", rowText(0, R.id.row_title));
        assertEquals("The live stream", rowText(3, R.id.row_description));
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playsPausesSkipsSeeksStopsAndBlinksWhilePaused() throws Exception {
        // The same service object is kept for the whole test, so each later check reads the one
        // player the screen drives.
        AudioService player = player();
        // Tapping a row starts its track; settle lets the service prepare it and the controls
        // redraw before they are read.
        row(0).performClick();
        settle();
        assertTrue(player.isPlaying());
        assertEquals("Morning Bell", text(R.id.track_title));
        // Total time is shown as minutes:seconds, so a 60000 ms track reads 1:00.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // The clock is not frozen in this test, so the check is only that the paused time label
        // changed visibility within 500 ms, not which way it turned.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());

        // Next moves to the second row's track and prev returns to the first, so prev is checked
        // through the title text.
        click(R.id.next);
        assertEquals("Low Hum", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Bell", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; settle then
        // lets the seek reach the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        settle();
        // A window rather than an exact value, because the clock moves on while the screen settles
        // after the seek.
        assertTrue(player.getPosition() >= 2000 && player.getPosition() < 3000);
        assertEquals("0:02", text(R.id.time_current));

        // Stop is reached only through the options menu, unlike the other controls, which are
        // views.
        shadowOf(activity).clickMenuItem(R.id.stop);
        settle();
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndAreKeptOnReopening() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat cycles through three states: off, then the current song, then all songs, then
        // back to off, as the tap after reopening shows.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());

        // The activity is fully torn down and a new one opened, so modes that are still checked
        // afterwards must be kept outside the activity instance.
        controller.pause().stop().destroy();
        openScreen();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatusAndSurvivesAFailingServer() throws Exception {
        // The shadow retriever matches metadata by data source, and a bundled asset is read at its
        // start offset in the app's package file, so that offset is the key for the first row's
        // tags.
        long offset = app.getAssets().openFd("Audio480647/playlist_911579_679314_480647/morning_bell.mp3")
                .getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bell Ringers");
        // The remote row's tags are keyed by its URL instead.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(2).url),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        pick(0, "Track info");
        assertEquals("Morning Bell", dialogText(R.id.title_text));
        assertEquals("The Bell Ringers", dialogText(R.id.artist_text));
        pick(2, "Track info");
        assertEquals("2024", dialogText(R.id.year_text));
        pick(3, "Track info");
        // The live row's title joins the stream name and the song the local server reports, with a
        // blank line between them.
        assertEquals("Motuo Live\n\nStub Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Online\nListeners: 5 (4 unique)"));

        // With the server gone, the live row's info falls back to the item's own title and
        // description, and the stream status view is removed.
        server.stop(0);
        pick(3, "Track info");
        assertEquals("Motuo Live", dialogText(R.id.title_text));
        assertEquals("The live stream", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        // Turned while a bundled track's details load: Android shows the saved progress dialog
        // again before the list has reloaded (Robolectric restores no managed dialogs).
        ((Audio480647) activity).pendingItem = item(0);
        activity.showDialog(3);
        activity = controller.recreate().get();
        activity.showDialog(3);
        settle();
        // The artist tag showing proves the reloaded screen finished the pending lookup rather
        // than leaving the progress dialog up.
        assertEquals("The Bell Ringers", dialogText(R.id.artist_text));
    }

    @Test
    public void setsRingtoneThroughBothPermissionStepsThenNotificationAndAlarm() throws Exception {
        // Storage is mounted but write-settings access is refused, so setting a ringtone has to go
        // through both permission steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Tapping OK on the rationale dialog opens the system write-settings screen, started for a
        // result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result returns, so the screen's check on return sees it
        // allowed and moves on to the storage request.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand with the request's own code and permissions, as the
        // system prompt would deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        // The default sound is written off the main thread, so the test polls until the ringtone
        // URI appears.
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // Both permissions are now held, so the notification and alarm entries set their sounds
        // without any further prompt.
        pick(1, "Set as notification sound");
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        pick(1, "Set as alarm sound");
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void sharesATrackFromItsRowAndThePlayingOneFromTheActionBar() throws Exception {
        pick(0, "Share");
        // A bundled track is shared by its title alone.
        assertEquals("Listening to Morning Bell", sharedText());

        row(2).performClick();
        settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        // The action-bar share uses the playing track; for a remote one the URL follows the title.
        assertEquals("Listening to Remote Song " + item(2).url, sharedText());
    }

    @Test
    public void refreshReexpandsThePlaylistWithTheSpinnerAndGoToCurrentTrackToasts() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item's action view is the indeterminate progress bar.
        assertTrue(activity.findViewById(R.id.refresh) instanceof ProgressBar);
        assertTrue(activity.findViewById(R.id.refresh).isShown());
        settle();
        assertTrue(activity.findViewById(R.id.refresh) == null || !activity.findViewById(R.id.refresh).isShown());
        // The expansion built the rows anew from the arrays.
        assertTrue(item(2).url.startsWith("http://localhost:8642/"));
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Asking for the current track with nothing started gives only a toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowActionsDownloadPlayResetPauseStopDeleteAndUnqueue() throws Exception {
        AudioService player = player();
        // The download and the playback that follows both run in the background, so the test waits
        // for the player before checking the row.
        pick(2, "Play after download");
        until(() -> player.isPlaying());
        settle();
        assertEquals("Downloaded", rowText(2, R.id.row_cache));
        assertEquals("Remote Song", text(R.id.track_title));

        // After 1.5 s of playback the position is well past 1000, so a reset that brings it back
        // under 1000 is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        pick(2, "Reset position");
        assertTrue(player.getPosition() < 1000);
        pick(2, "Pause");
        assertTrue(player.isPaused());
        pick(2, "Stop");
        assertTrue(player.isStopped());
        pick(2, "Delete download");
        until(() -> "".equals(rowText(2, R.id.row_cache)));

        // A fresh, closed gate holds back the server's reply, keeping the download queued or
        // running while it is taken off the queue.
        gate = new CountDownLatch(1);
        pick(2, "Download");
        assertTrue(rowText(2, R.id.row_cache).matches("Queued|Downloading"));
        pick(2, "Remove from download queue");
        // The gate is released only after the removal, so the worker can finish and the row's
        // cache text ends empty.
        gate.countDown();
        until(() -> "".equals(rowText(2, R.id.row_cache)));
    }

    @Test
    public void anActionOnARowWithNoTrackShowsItsError() {
        // A menu item made outside any row's context menu carries no row information, so the
        // screen finds no track, reports it in a toast, and still returns true as handled.
        RoboMenuItem share = new RoboMenuItem(9);
        share.setGroupId(4);
        assertTrue(activity.onContextItemSelected(share));
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }
}
