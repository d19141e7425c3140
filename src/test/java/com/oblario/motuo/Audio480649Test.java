/*
 * Robolectric tests drive the Evening Sounds screen through its controls, its toolbar menu and
 * each row's context menu, and check the text on screen, toasts, started intents and the player,
 * cache, playlist and ringtone state. The rows cover three kinds of track: a bundled one, a remote
 * one and a live stream, the last two served by a local test server whose status text the tests
 * can change. The clock is frozen while the screen settles, so blink timing and seek positions are
 * exact. Actions go through longPress, which also waits for any track-info fetch to clear before
 * the next check, and menu items are reached through the toolbar found in the view tree.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio480649 as a user meets it: the screen opened under Robolectric with the real AudioService,
 * AudioCacheService, playlist manager and ringtone service behind it, and a server on this machine
 * for the remote and live-stream rows (Evening Tone is bundled, Stream Song remote, Motuo Live live).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio480649Test extends ScreenTestSupport {
    @Override
    Class<? extends Activity> screen() {
        return Audio480649.class;
    }

    @Override
    int trackMillis() {
        // 3000 ms tracks, so the total time reads 0:03.
        return 3000;
    }

    /** The clock stands still while the screen settles, so that positions and the blink are exact. */
    @Override
    Duration tick() {
        return Duration.ZERO;
    }

    /** Long-presses the row and picks the context-menu entry of that title. */
    private void longPress(int position, String title) throws Exception {
        // Every row action waits the same way, so a track-info fetch cannot still be running when
        // the next assertion reads the screen.
        pick(position, title);
        // A track-info fetch runs on another thread until it clears its task.
        until(() -> ((Audio480649) activity).trackInfoTask == null);
    }

    /** The action bar's menu, as the toolbar shows it. */
    private Menu optionsMenu() {
        // The action bar here is a Toolbar, so its menu is found by walking the window's views
        // rather than asked of the activity.
        return find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    /**
     * A depth-first search that checks each view before its children and returns the first match;
     * the root itself can match, and null comes back when nothing does.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void menu(int id) throws Exception {
        // performIdentifierAction returns false when no item has that id, which fails the test
        // instead of letting it pass silently.
        assertTrue(optionsMenu().performIdentifierAction(id, 0));
        settle();
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        screenshot("Audio480649");
        assertEquals("Evening Sounds", String.valueOf(activity.getTitle()));
        assertEquals(3, list().getChildCount());
        assertEquals("Evening Tone", rowText(0, R.id.row_title));
        assertEquals("The live stream", rowText(2, R.id.row_description));
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseStopPrevNextSeekAndBlinkWhilePaused() throws Exception {
        row(0).performClick();
        settle();
        assertTrue(player().isPlaying());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        screenshot("Audio480649-playing");

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // With the clock frozen, the blink can be traced exactly: the time is hidden on pause,
        // shown at 500 ms and hidden again at 1000 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(player().isPlaying());
        // After play, the time is still shown 500 ms on, so the blink runs only while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Stream Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        // Only idle, which runs the tasks already due without moving the clock, so the position
        // stays at exactly 2000.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, player().getPosition());
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndSurviveReopening() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The check marks are set when the menu is prepared, so that step is run by hand before
        // they are read.
        activity.onPrepareOptionsMenu(optionsMenu());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        // A full teardown and a new screen show that both modes outlive the activity.
        controller.pause().stop().destroy();
        openScreen();
        activity.onPrepareOptionsMenu(optionsMenu());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatus() throws Exception {
        // A bundled asset's metadata is keyed by its start offset in the app's package file; the
        // remote row's is keyed by its URL.
        long offset = app.getAssets().openFd("Audio480649/playlist_911579_679314_480649/evening_tone.mp3").getStartOffset();
        addTags(DataSource.toDataSource("asset@" + offset), "Evening Tag");
        addTags(DataSource.toDataSource(item(1).url), "Remote Tag");

        longPress(0, "Track info");
        assertEquals("Evening Tag", dialogText(R.id.title_text));
        // Artist and year come from addTags, which gives every source the same two values.
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        // Each dialog is closed before the next row's info is asked for.
        closeTrackInfo();
        longPress(1, "Track info");
        assertEquals("Remote Tag", dialogText(R.id.title_text));

        closeTrackInfo();
        longPress(2, "Track info");
        // The live row's title is its own title, a blank line, then the song from the server's
        // status page.
        assertEquals("Motuo Live\n\nStub Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
        screenshot("Audio480649-track-info", ShadowDialog.getLatestDialog().getWindow().getDecorView());

        // An unusable status page gives the error toast once; the stream is then not asked again,
        // and the dialog shows its title and description.
        closeTrackInfo();
        // The server now answers with text that is not a status page.
        status = "not a status page";
        longPress(2, "Track info");
        assertEquals("Error getting the track info", ShadowToast.getTextOfLatestToast());
        longPress(2, "Track info");
        assertEquals("Motuo Live", dialogText(R.id.title_text));
        assertEquals("The live stream", dialogText(R.id.description_text));

        // Turned while a bundled track's details load: Android shows the saved progress dialog
        // again before the list has reloaded (Robolectric restores no managed dialogs).
        ((Audio480649) activity).pendingItem = item(0);
        activity.showDialog(3);
        activity = controller.recreate().get();
        activity.showDialog(3);
        settle();
        // The title tag showing proves the rebuilt screen finished loading the pending track.
        assertEquals("Evening Tag", dialogText(R.id.title_text));
    }

    /** OK closes the dialog. */
    private void closeTrackInfo() throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Only the title differs between sources; the artist and the year are always the same.
     */
    private static void addTags(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void ringtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted but write-settings access is refused, so setting a ringtone needs
        // both permission steps.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        longPress(0, "Set as ringtone");
        // First the write-settings grant, asked for in a dialog and given in the settings screen.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.oblario.motuo", String.valueOf(settings.getData()));
        // Allowed before the result returns, so the screen's check on return passes and it moves
        // on to storage.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission, through the system prompt.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission()
                .requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The system prompt's answer is delivered by hand with the granted result.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(soundSet(RingtoneManager.TYPE_RINGTONE));

        longPress(0, "Set as notification sound");
        assertTrue(soundSet(RingtoneManager.TYPE_NOTIFICATION));
        // Each type is set on its own: setting the notification sound leaves the alarm unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        longPress(0, "Set as alarm sound");
        assertTrue(soundSet(RingtoneManager.TYPE_ALARM));
    }

    /** Waits for the ringtone service's worker to make the track the default of the type. */
    private boolean soundSet(int type) throws Exception {
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        return RingtoneManager.getActualDefaultRingtoneUri(app, type) != null;
    }

    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void aLiveStreamCannotBeASoundAndSaysSo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted and its permission granted up front, so the refusal can come only
        // from the track being a live stream.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // The rejection leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareFromARowAndFromTheActionBar() throws Exception {
        longPress(1, "Share");
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // A remote track is shared by its title followed by its URL.
        assertEquals("Listening to Stream Song " + item(1).url,
                shared.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        settle();
        menu(R.id.share);
        // The action-bar share uses the playing track, a bundled one shared by title alone.
        assertEquals("Listening to Evening Tone",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshReexpandsWithTheSpinnerAndGoToCurrentTrackToasts() throws Exception {
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        assertTrue(optionsMenu().performIdentifierAction(R.id.refresh, 0));
        // While the playlist is re-expanded, the refresh item's action view is open; after settle
        // it has closed.
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertFalse(refresh.isActionViewExpanded());
        // The playlist manager reports the re-expanded list as saved, and the same three rows are
        // shown.
        assertEquals(PlaylistStatus.SAVED, Audio480649_PlaylistManager.getStatus(activity));
        assertEquals(3, list().getChildCount());

        menu(R.id.goto_current_track);
        // With nothing playing, asking for the current track gives only a toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    private boolean cached(int position) {
        // Looks the row's URL up in the cache the list adapter uses, by that adapter's file name.
        return AudioCacheService.getCache(AudioListAdapter.CACHE_FILENAME).isCached(item(position).url);
    }

    @Test
    public void rowCacheActions() throws Exception {
        // Downloads run on a worker, so each cache change is awaited before the row's text is
        // read.
        longPress(1, "Download");
        until(() -> cached(1));
        assertEquals("Downloaded", rowText(1, R.id.row_cache));
        longPress(1, "Delete download");
        until(() -> !cached(1));
        assertEquals("", rowText(1, R.id.row_cache));

        // This entry plays the remote track once it is downloaded, so the wait is on the player
        // rather than on the cache.
        longPress(1, "Play after download");
        until(() -> player().isPlaying());
        assertTrue(player().isPlaying());
        assertEquals("Stream Song", text(R.id.track_title));
        assertEquals("Downloaded", rowText(1, R.id.row_cache));

        // Advancing the clock 1500 ms moves playback at least that far, so the reset that follows
        // must bring it back below 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(player().getPosition() >= 1500);
        longPress(1, "Reset position");
        assertTrue(player().getPosition() < 500);
        // The remaining row entries pause and then stop the same track.
        longPress(1, "Pause");
        assertTrue(player().isPaused());
        longPress(1, "Stop");
        assertTrue(player().isStopped());
    }
}
