package com.oblario.motuo;

/**
 * Receives the tags of a track from AssetMetadataTask or RemoteMetadataTask, on the main thread.
 */
public interface TrackInfoCallback {
    /** The tags read, or null when nothing could be read. */
    void onResult(TrackMetadata metadata);
}
