/*
 * Each tapped playlist-type item gets its own callback, handed to StreamDownloader, so the result
 * reaches handleExpansionResult paired with the right item. An error never shows anything here.
 * For the two listed codes, its message waits in downloadMessage until handleExpansionResult needs
 * toast text for an empty result.
 */
package com.mivorio.dev842139.app1022815;

import com.mivorio.dev842139.app1022815.StreamDownloader.DownloadCallback;

/**
 * Passes expansion results for one AudioItem back to the activity.
 */
final class Audio584362_DownloadCallback implements DownloadCallback {
    final Audio584362 activity;
    final AudioItem item;

    Audio584362_DownloadCallback(Audio584362 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only these two codes store the message; all other codes are ignored.
        if(code == StreamDownloader.ERROR_NOTHING_TO_PLAY || code == StreamDownloader.ERROR_DOWNLOAD_FAILED) {
            this.activity.downloadMessage = message;
        }

    }

    @Override
    public final void onExpanded(ExpansionResult result) {
        this.activity.handleExpansionResult(this.item, result);
    }
}
