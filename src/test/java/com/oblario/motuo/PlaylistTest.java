/*
 * Tests Playlist and AudioItem under Robolectric. The areas covered are stepping through tracks
 * with advance and previous under the repeat and shuffle modes, identity and content comparisons,
 * saving and loading through PlaylistLoader, cancelling a PlaylistExpander, and parcelling an
 * AudioItem. Every test starts from the playlist helper, so the same layout lies under every
 * assertion: track 1 remote, the rest assets, folder set. walk turns a run of advance calls into
 * one array, so a whole path can be checked at once. Content comparisons keep a static memory, so
 * a check that must be fresh is preceded by resetComparison.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            // Only index 1 is remote, so a playlist with fewer than two tracks has no remote item.
            // The loader and parcel tests read item 1 for this reason.
            files[i] = i == 1 ? "http://localhost/" + i + ".mp3" : i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = i == 1 ? "remote" : "ASSET";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Title");
        expander.folder = "folder";
        return expander.addTracks(files, titles, titles, types).build();
    }

    /** Indices visited by advancing from the current track until advance refuses or n steps. */
    private static int[] walk(Playlist p, Playlist.AdvanceReason reason, int steps) {
        // seen has exactly steps slots. A refused advance writes -1 and the loop goes on, so the
        // later entries show whether a refusal stays refused. From index 0 of three tracks this
        // gives {1, 2, -1}.
        int[] seen = new int[steps];
        for (int i = 0; i < steps; i++) {
            // The index is read only after a successful advance, because a refused one leaves the
            // current index as it was, and that would look like a repeat.
            seen[i] = p.advance(reason) ? p.getCurrentIndex() : -1;
        }
        return seen;
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // In the default mode, previous refuses at index 0. Manual advances reach 1 and 2, and the
        // third is refused without moving, which leaves the playlist at 2.
        Playlist p = playlist("a", 3);
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        assertArrayEquals(new int[] {1, 2, -1}, walk(p, Playlist.AdvanceReason.MANUAL, 3));
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: advancing past index 2 lands on 0, and previous from 0 lands
        // on 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertArrayEquals(new int[] {0, 1}, walk(p, Playlist.AdvanceReason.END_OF_TRACK, 2));
        p.setCurrentIndex(0);
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK repeats at the end of a track, but a user skip still moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // At the last track, ONE_TRACK stays on 2 and still reports success for end of track. A
        // manual advance there is refused, but from 0 it moves on to 1.
        assertArrayEquals(new int[] {2, 2}, walk(p, Playlist.AdvanceReason.END_OF_TRACK, 2));
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        p.setCurrentIndex(0);
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.isCurrentIndex(1));
        // Index 3 is one past the end of three tracks, and getItem returns null for it instead of
        // throwing.
        assertNull(p.getItem(3));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEachOnce() {
        // Index 4 is marked visited before the walk. The nine end-of-track advances must then
        // reach the other nine indices exactly once; a repeat fails assertFalse, and a -1 fails by
        // indexing outside the array.
        Playlist p = playlist("a", 10);
        p.setCurrentIndex(4);
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        p.shuffle();
        boolean[] visited = new boolean[10];
        visited[4] = true;
        for (int index : walk(p, Playlist.AdvanceReason.END_OF_TRACK, 9)) {
            assertFalse(visited[index]);
            visited[index] = true;
        }
        // Once all ten tracks are played, advance is refused. Stepping previous and then advancing
        // manually returns to the same last track, so both directions follow the same shuffled
        // sequence.
        assertFalse(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
        int last = p.getCurrentIndex();
        assertTrue(p.previous());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, p.getCurrentIndex());
        // Listing order is untouched: the items keep their indices.
        assertEquals("4.mp3", p.getUrl(4));
    }

    @Test
    public void comparisons() {
        // a and b are built separately with the same arguments, so their content is equal but they
        // are distinct objects.
        Playlist a = playlist("screen", 3);
        Playlist b = playlist("screen", 3);
        assertFalse(a.isSameAs(null));
        // isSameAs passes here with a different track count and fails with a different id.
        assertTrue(a.isSameAs(playlist("screen", 1)));
        assertFalse(a.isSameAs(playlist("other", 3)));

        // A different track count makes the content differ.
        assertFalse(a.isSameContent(playlist("screen", 2)));
        Playlist.resetComparison();
        assertTrue(a.isSameContent(b));
        // The last result for a pair holds until resetComparison.
        b.id = "other";
        assertTrue(a.isSameContent(b));
        // After the reset the changed id is seen, so the id is part of the content comparison.
        Playlist.resetComparison();
        assertFalse(a.isSameContent(b));

        // sameOrderAs still holds after b's id changed, so the order check looks only at the
        // tracks.
        assertTrue(a.sameOrderAs(b));
        assertFalse(a.sameOrderAs(playlist("screen", 2)));
        assertEquals(2, a.indexOfUrl("2.mp3"));
        // b's item 1 is a different object from a's item 1, so indexOf does not match by
        // reference. An empty item is not found and gives -1.
        assertEquals(1, a.indexOf(b.getItem(1)));
        assertEquals(-1, a.indexOf(AudioItem.empty()));
    }

    @Test
    public void loaderRoundTripAndFailures() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = playlist("screen", 10);
        // saved is shuffled before saving, so sameOrderAs after loading checks that the shuffled
        // order survives the round trip.
        saved.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        saved.shuffle();
        saved.author = "someone";
        // The time is taken just before saving, so the loader's timestamp must not be earlier than
        // it.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.createPlaylist(context);
        // The reset makes sure the content check below is computed, not answered from an earlier
        // comparison.
        Playlist.resetComparison();
        assertTrue(loaded.isSameContent(saved));
        assertTrue(loaded.sameOrderAs(saved));
        assertEquals("folder", loaded.folder);
        assertEquals("someone", loaded.author);
        // Item 1 was built with type "remote", and it is still remote after loading.
        assertTrue(loaded.getItem(1).isRemote());

        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Writes text that cannot be parsed into the same files directory that load reads from.
        // load must throw an IOException and also report that it failed.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "bad.json"))) {
            writer.write("not json");
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(bad.hasFailed());
        }

        // A loader already set to CANCELLED writes no file when save is called.
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader(saved);
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.save(context, "c.json");
        assertFalse(new File(context.getFilesDir(), "c.json").exists());
    }

    @Test
    public void expanderCancelledFromAnotherThreadBuildsNothing() throws InterruptedException {
        // A new expander starts out pending. cancel runs on another thread and is joined, so
        // isCancelled must see the change made there. After cancelling, addTracks and build still
        // accept calls, but build returns null.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
        assertTrue(expander.isPending());
        Thread canceller = new Thread(expander::cancel);
        canceller.start();
        canceller.join();
        assertTrue(expander.isCancelled());
        assertNull(expander.addTracks(new String[] {"a"}, new String[] {"a"}, new String[] {"a"},
                new String[] {"ASSET"}).build());
    }

    @Test
    public void audioItemParcelsAndCompares() {
        // Item 1 is the remote track. year is set after building, so the parcel round trip carries
        // a field changed on the item itself.
        AudioItem item = playlist("a", 2).getItem(1);
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals("2001", copy.year);
        assertTrue(AudioItem.isSameTrack(item, copy));
        // Two nulls count as the same track, but null against an item does not.
        assertTrue(AudioItem.isSameTrack(null, null));
        assertFalse(AudioItem.isSameTrack(item, null));
        assertFalse(item.isSameTrackAs(AudioItem.empty()));
        // The copy is remote, has a public URL and is not a live stream, so the type survives
        // parcelling.
        assertTrue(copy.hasPublicUrl() && copy.isRemote() && !copy.type.isLiveStream());
    }
}
