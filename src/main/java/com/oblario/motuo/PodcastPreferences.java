/*
 * Static preference lookups with no instances; getStreamType ignores its context and returns
 * STREAM for every caller.
 */
package com.oblario.motuo;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Remote tracks are streamed: STREAM is the only stream type the app has.
     */
    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
