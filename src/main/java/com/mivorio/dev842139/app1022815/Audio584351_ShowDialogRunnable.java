/*
 * Posted to the list by onItemLongClick for playlist-type items, whose details are not read from
 * the stream. It replaces progress dialog 3 with dialog 2; because removeDialog(2) runs first,
 * showDialog(2) builds a fresh dialog from the text that updateTrackInfo has just set.
 */
package com.mivorio.dev842139.app1022815;

final class Audio584351_ShowDialogRunnable implements Runnable {
    Audio584351_ShowDialogRunnable(final Audio584351 audio, final AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only the item's title and description. Artist, album,
        // year and comment are blanked.
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfo();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }

    final Audio584351 outer;
    final AudioItem item;
}
