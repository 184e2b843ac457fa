/*
 * Shows the metadata TrackInfoTask read for one non-playlist item of Audio584362. Artist, album
 * and year come from info, or become empty strings when info is null. The title and URL come from
 * the item, and the comment is always empty.
 */
package com.mivorio.dev842139.app1022815;

final class Audio584362_TrackInfoCallback implements TrackInfoCallback {
    final Audio584362 activity;
    final AudioItem item;

    Audio584362_TrackInfoCallback(Audio584362 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackTitle = this.item.title;
        if(info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }

        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        this.activity.updateTrackInfo();
        this.activity.trackInfoAvailable = true;
        // Removing the old dialog 2 forces showDialog(2) to build it again with this text.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
