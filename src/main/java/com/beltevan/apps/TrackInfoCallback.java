package com.beltevan.apps;

/**
 * Receives a track's tags on the main thread; null when the track has none or can't be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
