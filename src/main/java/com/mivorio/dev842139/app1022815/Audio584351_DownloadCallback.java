/*
 * Created by Audio584351 for each tapped playlist-type item and passed to StreamDownloader. A
 * success goes straight to handleExpansionResult. The two recognised errors only store their
 * message, which handleExpansionResult shows as its toast when a result has no stream.
 */
package com.mivorio.dev842139.app1022815;

final class Audio584351_DownloadCallback implements StreamDownloader.DownloadCallback {
    Audio584351_DownloadCallback(final Audio584351 audio, final AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onExpanded(ExpansionResult result) {
        // Forwards the expansion result together with the item it was requested for.
        outer.handleExpansionResult(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only these two codes record the message. Any other code is ignored.
        if ((code == StreamDownloader.ERROR_NOTHING_TO_PLAY) || (code == StreamDownloader.ERROR_DOWNLOAD_FAILED))
            outer.expansionError = message;
    }

    final Audio584351 outer;
    final AudioItem item;
}
