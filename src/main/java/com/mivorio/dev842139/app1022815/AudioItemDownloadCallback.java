/*
 * Passes download results for one AudioItem back to the Audio584356 instance: expansion results go
 * to handleExpansionResult together with the item, while errors only record their message.
 */
package com.mivorio.dev842139.app1022815;

final class AudioItemDownloadCallback implements StreamDownloader.DownloadCallback {
	final Audio584356 audio;
	final AudioItem item;
	
	AudioItemDownloadCallback(Audio584356 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onExpanded(ExpansionResult result) {
        audio.handleExpansionResult(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Remember the message of a failed download
        if (code == StreamDownloader.ERROR_NOTHING_TO_PLAY
        || code == StreamDownloader.ERROR_DOWNLOAD_FAILED) {
            // Any other error code is ignored, so expansionError keeps its previous value.
            audio.expansionError = message;
        }
    }
};
