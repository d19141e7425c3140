/*
 * A single-value enum; PodcastPreferences always returns STREAM.
 */
package com.oblario.motuo;

/**
 * How remote tracks are played.
 */
public enum StreamType {
    STREAM
}
