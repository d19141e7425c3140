/*
 * Runs the same checks against four playlist manager services, one per screen, through the
 * parameterized Robolectric runner. Each row supplies a screen name, which builds the intent
 * actions, broadcast actions and preferences name. It also supplies the manager class and its
 * static hooks: setting and reading the in-memory playlist, reading the stored status, and three
 * status checks whose names differ between managers. Intents go straight to onHandleIntent on the
 * test thread, so each job finishes before received() idles the looper and collects its
 * broadcasts. listen() clears the manager's playlist and registers a new recorder before every
 * test.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The jobs of the four playlist managers, each started with its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.oblario.motuo.PlaylistManager.extra.";

    /**
     * name = "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row must keep the constructor's order. The three checks must come in the order
        // loading, expanding, saving, because staticStatusCallsFollowTheStoredStatus reads them by
        // that position. For Audio480649, isLoadingOrExpanding and isSavingOrExpanding take the
        // loading and saving places.
        return Arrays.asList(new Object[][] {
            {"Audio480647", Audio480647_PlaylistManager.class,
                (Consumer<Playlist>) Audio480647_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio480647_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio480647_PlaylistManager::readStatus,
                new Function[] {
                    (Function<ContextWrapper, Boolean>) Audio480647_PlaylistManager::isLoading,
                    (Function<ContextWrapper, Boolean>) Audio480647_PlaylistManager::isExpanding,
                    (Function<ContextWrapper, Boolean>) Audio480647_PlaylistManager::isSaving}},
            {"Audio480648", Audio480648_PlaylistManager.class,
                (Consumer<Playlist>) Audio480648_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio480648_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio480648_PlaylistManager::getStatus,
                new Function[] {
                    (Function<ContextWrapper, Boolean>) Audio480648_PlaylistManager::isLoading,
                    (Function<ContextWrapper, Boolean>) Audio480648_PlaylistManager::isExpanding,
                    (Function<ContextWrapper, Boolean>) Audio480648_PlaylistManager::isSaving}},
            {"Audio480649", Audio480649_PlaylistManager.class,
                (Consumer<Playlist>) Audio480649_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio480649_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio480649_PlaylistManager::getStatus,
                new Function[] {
                    (Function<ContextWrapper, Boolean>) Audio480649_PlaylistManager::isLoadingOrExpanding,
                    (Function<ContextWrapper, Boolean>) Audio480649_PlaylistManager::isExpanding,
                    (Function<ContextWrapper, Boolean>) Audio480649_PlaylistManager::isSavingOrExpanding}},
            {"Audio550523", Audio550523_PlaylistManager.class,
                (Consumer<Playlist>) Audio550523_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audio550523_PlaylistManager::getLoadedPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio550523_PlaylistManager::readStatus,
                new Function[] {
                    (Function<ContextWrapper, Boolean>) Audio550523_PlaylistManager::isLoading,
                    (Function<ContextWrapper, Boolean>) Audio550523_PlaylistManager::isExpanding,
                    (Function<ContextWrapper, Boolean>) Audio550523_PlaylistManager::isSaving}},
        });
    }

    private final String screen;
    private final Class<? extends IntentService> type;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Function<ContextWrapper, PlaylistStatus> status;
    /**
     * Filled from a raw Function[] in managers(), so this generic array type rests on an unchecked
     * assignment.
     */
    private final Function<ContextWrapper, Boolean>[] loadingExpandingSaving;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String screen, Class<? extends IntentService> type,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
            Function<ContextWrapper, PlaylistStatus> status,
            Function<ContextWrapper, Boolean>[] loadingExpandingSaving) {
        this.screen = screen;
        this.type = type;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.status = status;
        this.loadingExpandingSaving = loadingExpandingSaving;
    }

    @Before
    public void listen() {
        // The manager's playlist is static and outlives a test, so it is reset first.
        setPlaylist.accept(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // For example, the Audio480647 run listens for
            // com.oblario.motuo.Audio480647.PlaylistManager.broadcast.PLAYLIST_LOADED.
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String prefix() {
        return "com.oblario.motuo." + screen + ".PlaylistManager.";
    }

    private Intent intent(String action) {
        return new Intent(prefix() + "action." + action, null, app, type);
    }

    /** Runs one intent through a new manager as its worker thread would; returns the broadcasts. */
    private List<String> handle(Intent intent) throws Exception {
        // Only create() runs, so no worker thread queues the intent. onHandleIntent is looked up
        // on the manager class itself, which must declare it, and called directly.
        IntentService service = Robolectric.buildService(type, intent).create().get();
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        return received();
    }

    /** The broadcasts since the last call, each as its short name and STATUS extra. */
    private List<String> received() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, a PLAYLIST_NOT_LOADED broadcast with STATUS STALE becomes
            // "PLAYLIST_NOT_LOADED STALE".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String extra = intent.getStringExtra(EXTRA + "STATUS");
            names.add(extra == null ? name : name + " " + extra);
        }
        // Cleared, so each call returns only broadcasts sent since the previous one.
        broadcasts.clear();
        return names;
    }

    private int array(String name) {
        // getIdentifier returns 0 when the screen has no array with that name, such as
        // Audio480647_track_files.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array",
                app.getPackageName());
    }

    private Intent expandIntent(String filename) {
        Intent intent = intent("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        intent.putExtra(EXTRA + "FILENAME", filename);
        // With this flag, one EXPAND job sends both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * An unexpanded playlist with id "screen" and folder "folder". The expansion must keep both
     * values.
     */
    private static Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("screen", "Title");
        expander.folder = "folder";
        return expander.build();
    }

    @Test
    public void expandSavesTheExpandedPlaylist() throws Exception {
        // Audio480648 is the screen whose tracks are all bundled, so it is built without a manager.
        assertEquals(!"Audio480648".equals(screen),
                Playlist.isExpandable(app, array("types"), array("files")));
        setPlaylist.accept(screenPlaylist());
        // A play that waits for this playlist (Play after download) gets the expanded one.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // This PLAY waits for id "screen" and fires the LOAD PendingIntent, which is only
        // recorded. The wait has to be met by the expansion that follows.
        player.onStartCommand(new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.oblario.motuo.extra.PLAYLIST_ID", "screen")
                .putExtra("com.oblario.motuo.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, intent("LOAD"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                handle(expandIntent("expanded.json")));
        player.onDestroy();
        // The destroyed player still holds the playlist it took over, and its size matches the
        // manager's expanded one.
        assertEquals(getPlaylist.get().size(), player.getPlaylist().size());
        assertTrue(new File(app.getFilesDir(), "expanded.json").exists());
        Playlist expanded = getPlaylist.get();
        // One item per entry of the screen's files array, and the first item's title taken from
        // its titles array.
        assertEquals(app.getResources().getStringArray(array("files")).length, expanded.size());
        assertEquals(app.getResources().getStringArray(array("titles"))[0], expanded.getItem(0).title);
        assertEquals("folder", expanded.folder);
        assertEquals("screen", expanded.id);
    }

    @Test
    public void loadGivesTheSavedPlaylistUnlessStaleOrMissing() throws Exception {
        // Saved to p.json and then cleared from memory, so the load below has to read the file.
        Playlist saved = PlaylistTest.playlist("screen", 3);
        setPlaylist.accept(saved);
        Intent save = intent("SAVE").putExtra(EXTRA + "FILENAME", "p.json");
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(save));
        setPlaylist.accept(null);

        Intent load = intent("LOAD").putExtra(EXTRA + "FILENAME", "p.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        // With MAX_AGE_MILLISECS 0, the load succeeds even though the file is already some
        // milliseconds old.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load));
        Playlist.resetComparison();
        // After resetComparison, the loaded playlist is checked against the saved one for both
        // content and order.
        assertTrue(getPlaylist.get().isSameContent(saved));
        assertTrue(getPlaylist.get().sameOrderAs(saved));

        Thread.sleep(20);
        // After the 20 ms sleep the file is older than 10 ms, so the same load is refused as
        // STALE. putExtra replaces the earlier age on the reused intent.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                handle(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        // A file that was never written gives NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json")));
    }

    @Test
    public void saveWithoutPlaylistIsAnError() throws Exception {
        // listen() left no playlist, so SAVE fails, and the failure is also stored as
        // ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"),
                handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "p.json")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app));
    }

    @Test
    public void staticStatusCallsFollowTheStoredStatus() {
        // Rows follow stored and columns follow loadingExpandingSaving; for example, LOADING gives
        // loading true, expanding false, saving false. EXPANDING makes all three checks true.
        boolean[][] expected = {
            {true, true, true}, {true, false, false}, {false, false, true}, {false, false, false}};
        PlaylistStatus[] stored = {PlaylistStatus.EXPANDING, PlaylistStatus.LOADING,
            PlaylistStatus.SAVING, PlaylistStatus.SAVED};
        // The preferences name is the prefix without its trailing dot.
        String prefs = prefix().substring(0, prefix().length() - 1);
        // With no STATUS stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status.apply(app));
        for (int i = 0; i < stored.length; i++) {
            // commit() writes synchronously, so the static readers see the new status at once.
            app.getSharedPreferences(prefs, 0).edit().putString("STATUS", stored[i].name()).commit();
            assertEquals(stored[i], status.apply(app));
            for (int j = 0; j < 3; j++) {
                // The message names the stored status and the check index; for example, "LOADING
                // 1" is the expanding check under LOADING.
                assertEquals(stored[i] + " " + j, expected[i][j], loadingExpandingSaving[j].apply(app));
            }
        }
    }

    @Test
    public void cancelStopsTheExpansion() throws Exception {
        setPlaylist.accept(screenPlaylist());
        Intent expand = expandIntent("cancelled.json");
        IntentService service = Robolectric.buildService(type, expand).create().get();
        // CANCEL reaches onStartCommand on the main thread while the expansion is queued.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        // The queued expansion then runs on the test thread and has to see the cancel that came
        // first.
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, expand);
        // The first broadcast is the cancel error. No file is written, and the manager's playlist
        // ends up with no items.
        assertEquals("ERROR CANCELLED_EXPANDING", received().get(0));
        assertFalse(new File(app.getFilesDir(), "cancelled.json").exists());
        assertEquals(0, getPlaylist.get().size());
    }
}
