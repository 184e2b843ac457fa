/*
 * Immutable holder for a track's artist, album and year strings, stored exactly as given, nulls
 * included.
 */
package com.mivorio.dev842139.app1022815;

/**
 * A track's details as its file gives them.
 */
public final class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
