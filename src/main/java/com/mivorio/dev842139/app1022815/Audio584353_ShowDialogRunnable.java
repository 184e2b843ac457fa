/*
 * Runs on the main thread after onItemLongClick posts it for a playlist-type item, instead of
 * starting a TrackInfoTask. It closes progress dialog 3, clears the task reference and discards
 * dialog 2. It then fills the info fields and sets trackInfoLoaded, so that showDialog(2) builds a
 * new dialog with the item's text.
 */
package com.mivorio.dev842139.app1022815;

final class Audio584353_ShowDialogRunnable implements Runnable {
    Audio584353_ShowDialogRunnable(Audio584353 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only the item's title and description. Artist, album,
        // year and comment are set to empty strings.
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.prepareTrackInfoDialog();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.updateTrackInfo();
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }

    final Audio584353 outer;
    final AudioItem item;
}
