/*
 * Holds the four immutable strings a playlist entry is built from. Nothing checks them, so any of
 * them may be null.
 */
package com.mivorio.dev842139.app1022815;

/**
 * One track of a playlist. The type is "playlist" for a link to a .m3u/.pls playlist, and names
 * the kind of stream (e.g. "audio") otherwise.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String url;
    public final String type;

    public AudioItem(String title, String description, String url, String type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }
}
