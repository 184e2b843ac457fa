/*
 * One method, so a lambda or method reference can implement it.
 */
package com.mivorio.dev842139.app1022815;

/**
 * Receives the result of a track-info lookup on the main thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
