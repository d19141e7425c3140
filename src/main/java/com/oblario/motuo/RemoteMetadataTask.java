/*
 * Reads a remote file's tags on a background thread and hands them to the callback on the main
 * thread. The callback receives null when the URL fails or when the file has no title, artist,
 * album or year.
 */
package com.oblario.motuo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A null or unreachable URL, or a file the retriever cannot read.
            e.printStackTrace();
            return null;
        } finally {
            // Runs in finally, so the retriever is released on both the success and the failure
            // path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
