/*
 * Posted by onItemLongClick for playlist-type items, which skip the metadata read. It swaps
 * progress dialog 3 for dialog 2, filling only the title and the item's URL and leaving artist,
 * album, year and comment empty.
 */
package com.mivorio.dev842139.app1022815;

final class Audio584362_ShowDialogRunnable implements Runnable {
    final Audio584362 activity;
    final AudioItem item;

    Audio584362_ShowDialogRunnable(Audio584362 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        this.activity.updateTrackInfo();
        this.activity.trackInfoAvailable = true;
        this.activity.showDialog(2);
    }
}
