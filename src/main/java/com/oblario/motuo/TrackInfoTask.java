/*
 * Gives the concrete tasks two shared helpers around MediaMetadataRetriever: readTags turns a
 * retriever with its source set into a TrackMetadata, and release frees it without throwing. A
 * subclass sets the data source in doInBackground, calls readTags and calls release in a finally
 * block.
 */
package com.oblario.motuo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks that the screens keep in one field and stop with cancel(true).
 * Each task hands its result to its listener from onPostExecute, so the listener runs on the main
 * thread, and AsyncTask skips onPostExecute once the task is cancelled.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads the title, artist, album and year tags from a retriever whose data source is set.
     * Returns null when none of the four could be read.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A file with only a year tag still counts as found; only when all four are null does the
        // method return null, so callers test a single value.
        boolean found = metadata.title != null || metadata.artist != null
                || metadata.album != null || metadata.year != null;
        return found ? metadata : null;
    }

    /**
     * The catch also covers IOException, which release may declare; logging instead of rethrowing
     * keeps a failed release in a finally block from replacing the task's result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
