/*
 * Holds a stream's server status as public counters that the loader fills in. The song title is
 * fixed at construction and normalised so it is never null.
 */
package com.oblario.motuo;

/**
 * Status of a live stream as its server reports it (LoadCallback). The shared instance from
 * empty() stands for "no stream info" and is compared by reference.
 */
public class Track {
    /**
     * Built with an empty title, so getCurrentSong() on empty() returns an empty string rather
     * than null.
     */
    private static final Track EMPTY = new Track("");

    private final String currentSong;
    /** Non-zero when the stream is online. */
    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    Track(String currentSong) {
        this.currentSong = currentSong != null ? currentSong : "";
    }

    public static Track empty() {
        return EMPTY;
    }

    /** The title of the song playing now; empty, never null, when unknown. */
    public String getCurrentSong() {
        return currentSong;
    }
}
