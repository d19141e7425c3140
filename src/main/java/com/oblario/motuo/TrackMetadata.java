/*
 * Plain mutable holder filled by TrackInfoTask.readTags; year stays the raw tag string.
 */
package com.oblario.motuo;

/**
 * Tags read from an audio file by AssetMetadataTask or RemoteMetadataTask; a tag the file lacks
 * is null.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
}
