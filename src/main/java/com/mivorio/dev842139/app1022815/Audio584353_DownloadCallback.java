/*
 * Bridges StreamDownloader back to Audio584353 for one tapped playlist-type item. A result is
 * forwarded with that item so the right title goes to the player. An error is not shown here; it
 * is kept as the toast text for an empty or null result.
 */
package com.mivorio.dev842139.app1022815;

final class Audio584353_DownloadCallback implements StreamDownloader.DownloadCallback {
    Audio584353_DownloadCallback(Audio584353 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onExpanded(ExpansionResult result) {
        // Forwards the expansion result together with the item it was requested for.
        this.outer.handleExpansionResult(this.item, result);
    }

    @Override
    public final void onError(String err, int type) {
        // Only these two types store the error text. Any other type leaves expansionError
        // unchanged.
        if (type == StreamDownloader.ERROR_NOTHING_TO_PLAY || type == StreamDownloader.ERROR_DOWNLOAD_FAILED) {
            this.outer.expansionError = err;
        }
    }

    final Audio584353 outer;
    final AudioItem item;
}
