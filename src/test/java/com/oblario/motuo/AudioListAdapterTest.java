/*
 * Robolectric tests check how AudioListAdapter binds a three-track playlist into rows and which
 * row actions it adds to a context menu. The tracks are a bundled file, a remote file and a live
 * stream. Cache state comes from the AudioCacheMap registered in AudioCacheService under the
 * adapter's CACHE_FILENAME, and the row marker follows the playlist's current index and player
 * state. That registration is static, so it is cleared after every test.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {
    private static final String REMOTE = "http://localhost:8642/media/remote_song.mp3";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> clicked = new ArrayList<>();
    private final AudioCacheMap cache = new AudioCacheMap(null);
    /**
     * The four arrays run in parallel: entry i of the URLs, titles, descriptions and types
     * together make track i.
     */
    private final Playlist playlist = new Playlist.PlaylistExpander("test", "Test").addTracks(
            new String[] {"a.mp3", REMOTE, "http://localhost:8642/stream"},
            new String[] {"Asset", "Remote", "Live"},
            new String[] {"Bundled", "Served", "Streamed"},
            new String[] {"ASSET", "REMOTE", "LIVE_STREAM"}).build();
    /**
     * Row taps are recorded by position. The menu callback does nothing because the tests build
     * menus through addRowActions directly.
     */
    private final AudioListAdapter adapter = new AudioListAdapter(activity,
            position -> clicked.add(position), (menu, position) -> { }, playlist,
            R.layout.audio_list_row_audio480647);

    @After
    public void forgetCache() {
        AudioCacheService.putCache(AudioListAdapter.CACHE_FILENAME, null);
    }

    /**
     * Builds a fresh menu for one row and checks that every item id is that row's position. It
     * returns the group ids in the order added, joined by spaces, or an empty string when there
     * are none.
     */
    private String actions(int position) {
        Menu menu = new RoboMenu(activity);
        adapter.addRowActions(menu, position);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.append(groups.length() > 0 ? " " : "").append(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }

    @Test
    public void rowsShowTracksMarkerAndCacheStateAndTapsGiveThePosition() {
        AudioCacheService.putCache(AudioListAdapter.CACHE_FILENAME, cache);
        cache.setDownloaded(REMOTE, true);
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Paused;

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // The list is measured and laid out by hand at 480 by 800 so all three rows are bound
        // before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Remote", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Served", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertEquals("Downloaded", ((TextView) row.findViewById(R.id.row_cache)).getText().toString());
        // Only the current row shows the state marker, and the bundled row, which has no cache
        // entry, has empty cache text.
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.row_cache)).getText().toString());

        // A status change of a listed track redraws the rows.
        cache.setState(REMOTE, CacheItem.CacheState.QUEUED);
        cache.setDownloaded(REMOTE, false);
        // The broadcast carries the changed file in its FILE extra. Idling the main looper
        // delivers it, and a new layout rebinds the rows.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.oblario.motuo.AudioCache.broadcast.STATUS_CHANGE")
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.oblario.motuo.extra.FILE", REMOTE));
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 480, 800);
        assertEquals("Queued", ((TextView) list.getChildAt(1).findViewById(R.id.row_cache)).getText().toString());

        list.getChildAt(2).performClick();
        assertEquals(List.of(2), clicked);
        // A position past the last track gives null.
        assertNull(adapter.getItem(3));
    }

    @Test
    public void rowActionsFollowTheTrackTypeCacheStateAndPlayerState() {
        // Nothing cached and nothing playing: download actions only for the remote file.
        assertEquals("14", actions(0));
        assertEquals("11 12 14", actions(1));
        assertEquals("14", actions(2));
        // A position past the end gives no actions at all.
        assertEquals("", actions(3));

        AudioCacheService.putCache(AudioListAdapter.CACHE_FILENAME, cache);
        cache.setState(REMOTE, CacheItem.CacheState.DOWNLOADING);
        assertEquals("13 15", actions(1));

        cache.setState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Playing;
        // Changing which row is current and whether the player is playing or paused changes the
        // sets, so they depend on the player and not only on the cache.
        assertEquals("16 17 18 19", actions(1));

        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.PlayerState.Paused;
        assertEquals("14 17 18", actions(0));
        assertEquals("14 18 19", actions(1));
    }
}
