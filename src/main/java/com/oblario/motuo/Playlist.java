/*
 * Models one screen's ordered track list, with its playback position and modes, and the navigation
 * the player uses to step through it. PlaylistExpander turns four parallel string arrays into
 * AudioItems and copies its settings onto a new Playlist. PlaylistLoader writes the items,
 * settings, current index and any shuffle order as JSON and rebuilds a Playlist from them. advance
 * and previous move by position in playOrder, which is either the listing order or a lazily drawn
 * shuffleOrder, rather than by index. A static, weakly held cache remembers the last isSameContent
 * result.
 */
package com.oblario.motuo;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the current index, the repeat mode and the playback order.
 * A playlist is built by a {@link PlaylistExpander} from the screen's track arrays, and written to
 * and read back from a file in the app's files dir by a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a user skip; END_OF_TRACK is the player moving on when a track has finished. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /** Identifies the playlist (the owning screen's class name). */
    String id;
    String title;
    /** Asset sub-folder of the bundled tracks ("" or null: the assets root). */
    String folder;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * A playlist from build or createPlaylist starts Stopped, since neither copies a player state.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // Metadata the playlist managers copy from the playlist they expand.
    String author;
    String description;
    String category;
    String comment;
    String source;
    String options;
    String fileRef;
    String descRef;
    String titleRef;
    String typeRef;
    String artwork;
    String version;

    /**
     * Always a list built freshly by the expander or the loader and never replaced, so indices
     * keep their meaning for the playlist's life.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no track is selected; every path that sets it leaves it either -1 or a valid index.
     */
    private int currentIndex;
    /** Indices of items in shuffled play order; null until the playlist is first shuffled. */
    private int[] shuffleOrder;

    /** Last content comparison, kept until {@link #resetComparison()}. */
    private static WeakReference<Playlist> comparedA = new WeakReference<>(null);
    private static WeakReference<Playlist> comparedB = new WeakReference<>(null);
    /**
     * Guarded by the Playlist class lock together with the two references.
     */
    private static boolean comparedResult;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // An empty playlist starts with no selection; otherwise the first listed track is current.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Decides from a screen's track arrays whether its playlist goes through its playlist manager:
     * true when any entry is a remote file or a live stream.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only positions present in both arrays are checked; entries beyond the shorter array are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is out of range. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** Selects a track; -1 selects none, any other invalid index is ignored. */
    void setCurrentIndex(int index) {
        // A stale index, such as 5 in a three-track list, leaves the selection unchanged rather
        // than clearing it.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        // The validity check means -1 never counts as current, even when no track is selected.
        return index == currentIndex && isValidIndex(index);
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the first item that is the same track, or -1. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameTrackAs, so when a track is listed twice the earliest position is
            // returned.
            if (items.get(i).isSameTrackAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this url, or -1. */
    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null url never match, so a null argument returns -1.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new random play order for SHUFFLE. The current track stays first, so shuffling does
     * not interrupt it; the listing order of the items is unchanged.
     */
    void shuffle() {
        // Example: with four items and current index 2 this may give [2, 0, 3, 1]. With no
        // selection (-1), every index is shuffled and none is pinned in front.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        // -1 was never left out above, since the loop starts at 0, and it must not be put in
        // front.
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        int[] order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
        shuffleOrder = order;
    }

    /** Item indices in the order they play. */
    private int[] playOrder() {
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            // An order that is missing, or was drawn for a different item count, is redrawn, which
            // also makes the current track its first entry.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            // Returns the stored array itself, not a copy.
            return shuffleOrder;
        }
        // Sequential order is the identity mapping, rebuilt on every call.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private int positionInOrder(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        // Returns -1 when the current index is not in the order, as with no selection; callers
        // then step from just before the first position.
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK repeats it. Past the
     * last track ALL_TRACKS wraps to the first; otherwise the index stays and false is returned.
     *
     * @return true when the current index is a track to play next.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds only for a track that ended by itself. A manual skip moves on as usual,
        // and with no valid selection the normal step applies.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        // With no selection, position -1 plus one starts at the first track of the play order.
        int next = positionInOrder(order) + 1;
        // Example: with play order [2, 0, 1] and current index 1, the track sits at the last
        // position, so next is 3. OFF, or ONE_TRACK on a manual skip, returns false; ALL_TRACKS
        // moves to index 2.
        if (next >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = order[next];
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first track ALL_TRACKS wraps to the
     * last; otherwise the index stays and false is returned.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        // With no selection the position is -1, so previous is -2 and only ALL_TRACKS moves, to
        // the last track in play order.
        int previous = positionInOrder(order) - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = order.length - 1;
        }
        currentIndex = order[previous];
        return true;
    }

    /** The same playlist, that is the same screen's list, whatever its state; false for null. */
    boolean isSameAs(Playlist other) {
        // Compares only the ids; a null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist holding the same tracks in the same listing order. The result for a pair
     * is kept until {@link #resetComparison()}.
     */
    boolean isSameContent(Playlist other) {
        synchronized (Playlist.class) {
            // A cache hit needs the identical pair of objects in the same argument order. A
            // collected playlist clears its reference and so never hits.
            if (comparedA.get() == this && comparedB.get() == other && other != null) {
                return comparedResult;
            }
        }
        // isSameAs is false for null, so the size check never dereferences a null other.
        boolean same = isSameAs(other) && items.size() == other.items.size();
        for (int i = 0; same && i < items.size(); i++) {
            same = items.get(i).isSameTrackAs(other.items.get(i));
        }
        // The comparison runs outside the lock, so two threads may compare at once, and the later
        // one's pair and result are kept.
        synchronized (Playlist.class) {
            comparedA = new WeakReference<>(this);
            comparedB = new WeakReference<>(other);
            comparedResult = same;
        }
        return same;
    }

    /** Forgets the last content comparison; call it before comparing playlists that may have changed. */
    static synchronized void resetComparison() {
        comparedA = new WeakReference<>(null);
        // comparedResult is left as it is; it cannot be returned while both references are empty,
        // since a hit needs a non-null other.
        comparedB = new WeakReference<>(null);
    }

    /** The same tracks play in the same sequence (for SHUFFLE, the same shuffled order). */
    boolean sameOrderAs(Playlist other) {
        // Unlike isSameContent, the ids are not compared, so two screens listing the same tracks
        // in the same play order count as equal.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        // playOrder may draw a new shuffle order for either playlist when it has none that fits.
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            // Position i of each play order is compared, so mine [1, 0] and theirs [0, 1] match
            // when my item 1 is their item 0 and my item 0 is their item 1.
            if (!items.get(mine[i]).isSameTrackAs(other.items.get(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from a screen's four track arrays (files, titles, descriptions, track
     * types), given as resource ids or as the arrays. {@link #cancel()} may be called from another
     * thread while {@link #build()} runs; build then returns null.
     */
    static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        String folder;
        String id;
        String title;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        String author;
        String description;
        String category;
        String comment;
        String source;
        String options;
        String fileRef;
        String descRef;
        String titleRef;
        String typeRef;
        String artwork;
        String version;

        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];
        /**
         * Volatile so that build's loop sees a cancel made on another thread; build and cancel
         * change it under the expander's lock.
         */
        private volatile State state = State.PENDING;

        /** An expander for the screen given as context; its class name is the default id. */
        PlaylistExpander(Context context) {
            this.id = context.getClass().getName();
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            // All four arrays are read before the call, so a missing resource id throws before any
            // array is stored.
            return addTracks(resources.getStringArray(filesRes),
                    resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes),
                    resources.getStringArray(trackTypesRes));
        }

        /** Tracks are the entries present in all four arrays. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // The arrays are kept as given, not copied, and replace any set earlier.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** The playlist, or null when the expansion was cancelled. */
        Playlist build() {
            // Checking the state and moving to RUNNING under the lock keeps a concurrent cancel
            // from being lost between the two steps.
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.RUNNING;
            }
            // The shortest array sets the count: 5 files, 5 titles, 4 descriptions and 5 types
            // give 4 tracks.
            int count = Math.min(Math.min(files.length, titles.length),
                    Math.min(descriptions.length, trackTypes.length));
            List<AudioItem> items = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Read without the lock once per track, so a cancel stops the loop at the next
                // track.
                if (state == State.CANCELLED) {
                    return null;
                }
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.fromString(trackTypes[i])));
            }
            Playlist playlist = new Playlist(items);
            playlist.folder = folder;
            playlist.id = id;
            playlist.title = title;
            playlist.expandMode = expandMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.comment = comment;
            playlist.source = source;
            playlist.options = options;
            playlist.fileRef = fileRef;
            playlist.descRef = descRef;
            playlist.titleRef = titleRef;
            playlist.typeRef = typeRef;
            playlist.artwork = artwork;
            playlist.version = version;
            // A cancel that arrives after the loop still wins, and the built playlist is dropped.
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.DONE;
            }
            return playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Cancels a pending or running expansion; a finished one stays finished. */
        synchronized void cancel() {
            // Cancelling twice, or before build, is allowed; a build started afterwards returns
            // null at once.
            if (state != State.DONE) {
                state = State.CANCELLED;
            }
        }
    }

    /**
     * Saves a playlist, with its save time, as JSON to a file in the app's files dir, and loads it
     * back. Setting {@link #state} to CANCELLED from another thread stops a load or a save.
     */
    static class PlaylistLoader {
        enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Changed through moveTo, except by an outside cancel. Once it is CANCELLED, moveTo
         * refuses every change, so a cancelled loader stays cancelled.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /** Save time of the file, in ms since the epoch. */
        long timestamp;
        private Playlist playlist;
        /**
         * The parsed file content, kept between load and createPlaylist; null until a load gets as
         * far as parsing.
         */
        private JSONObject json;

        PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; {@link #createPlaylist(Context)} then makes the playlist.
         *
         * @throws java.io.FileNotFoundException when the file does not exist.
         * @throws IOException when it cannot be read or is not a saved playlist.
         */
        void load(Context context, String filename) throws IOException {
            // A cancelled loader returns without reading or throwing; isCancelled tells this apart
            // from a load that succeeded.
            if (!moveTo(LoaderState.LOADING)) {
                return;
            }
            String text;
            // The name is resolved inside getFilesDir, and the whole file is read into memory
            // before parsing.
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                text = new String(readAll(in), StandardCharsets.UTF_8);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            try {
                JSONObject object = new JSONObject(text);
                // A missing or non-numeric timestamp fails the load as not a saved playlist.
                timestamp = object.getLong("timestamp");
                json = object;
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            // If a cancel came during parsing, json is still set but the state stays CANCELLED.
            moveTo(LoaderState.LOADED);
        }

        /** The playlist read by {@link #load}. */
        Playlist createPlaylist(Context context) throws IOException {
            // Null only when no load got as far as parsing.
            if (json == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(str(o, "url"), str(o, "title"),
                            str(o, "description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = str(o, "artist");
                    item.album = str(o, "album");
                    item.year = str(o, "year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = str(json, "id");
                p.title = str(json, "title");
                p.folder = str(json, "folder");
                p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A saved index that no longer fits the items is ignored by setCurrentIndex,
                // leaving the constructor's choice of 0 or -1.
                p.setCurrentIndex(json.getInt("currentIndex"));
                JSONArray order = json.optJSONArray("shuffleOrder");
                // A stored order whose length differs from the item count is dropped; in SHUFFLE,
                // playOrder draws a new one on first use.
                if (order != null && order.length() == items.size()) {
                    p.shuffleOrder = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder[i] = order.getInt(i);
                    }
                }
                p.author = str(json, "author");
                p.description = str(json, "description");
                p.category = str(json, "category");
                p.comment = str(json, "comment");
                p.source = str(json, "source");
                p.options = str(json, "options");
                p.fileRef = str(json, "fileRef");
                p.descRef = str(json, "descRef");
                p.titleRef = str(json, "titleRef");
                p.typeRef = str(json, "typeRef");
                p.artwork = str(json, "artwork");
                p.version = str(json, "version");
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                // Marks the loader FAILED even after a LOADED load, unless it was cancelled.
                moveTo(LoaderState.FAILED);
                throw new IOException("Not a saved playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, with the current time, to the file. The
         * file is replaced only when the whole playlist was written and the save not cancelled.
         */
        void save(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.SAVING)) {
                return;
            }
            File file = new File(context.getFilesDir(), filename);
            // Written to a .tmp sibling first and renamed over the target, so a failure during the
            // write leaves the previous file as it was.
            File temp = new File(file.getPath() + ".tmp");
            try {
                long now = System.currentTimeMillis();
                // The whole JSON text is built in memory before the temp file is opened.
                byte[] bytes = toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(bytes);
                }
                // A cancel during the write discards the temp file and returns without touching
                // the target or the timestamp.
                if (state == LoaderState.CANCELLED) {
                    temp.delete();
                    return;
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                // The time written into the file becomes this loader's timestamp only after the
                // rename has succeeded.
                timestamp = now;
            } catch (IOException | JSONException e) {
                temp.delete();
                moveTo(LoaderState.FAILED);
                // IOExceptions keep their type; JSONExceptions are wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            moveTo(LoaderState.SAVED);
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Changes the state unless it was cancelled meanwhile; returns false when cancelled. */
        private synchronized boolean moveTo(LoaderState next) {
            // Synchronized so that concurrent moveTo calls take turns; a direct outside write of
            // CANCELLED to the volatile field is seen by the next check.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static JSONObject toJson(Playlist p, long now) throws JSONException {
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                // Each item keeps its url, its texts, its tags and the TrackType name, which
                // createPlaylist maps back with valueOf.
                array.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("type", item.type.name()));
            }
            // currentIndex is saved as it is, so -1 is restored as no selection.
            JSONObject o = new JSONObject().put("timestamp", now).put("items", array)
                    .put("id", p.id).put("title", p.title).put("folder", p.folder)
                    .put("expandMode", p.expandMode.name())
                    .put("playbackOrder", p.playbackOrder.name())
                    .put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex)
                    .put("author", p.author).put("description", p.description)
                    .put("category", p.category).put("comment", p.comment)
                    .put("source", p.source).put("options", p.options)
                    .put("fileRef", p.fileRef).put("descRef", p.descRef)
                    .put("titleRef", p.titleRef).put("typeRef", p.typeRef)
                    .put("artwork", p.artwork).put("version", p.version);
            // Saved only once drawn, so a playlist that was never shuffled has no such key.
            if (p.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (int index : p.shuffleOrder) {
                    order.put(index);
                }
                o.put("shuffleOrder", order);
            }
            return o;
        }

        /** A string member, or null when it is absent (JSONObject drops null values). */
        private static String str(JSONObject o, String name) {
            // optString would turn a missing member into an empty string; the isNull check returns
            // null instead.
            return o.isNull(name) ? null : o.optString(name);
        }

        private static byte[] readAll(InputStream in) throws IOException {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
