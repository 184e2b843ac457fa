/*
 * StreamDownloader reports through this callback for one tapped playlist-type item of Audio584364.
 * handleExpansionResult then plays the first stream under the item's title. When the result is
 * null or empty, it toasts errorMessage instead, which is where the message kept by onError is
 * shown.
 */
package com.mivorio.dev842139.app1022815;

/**
 * Bound to one audio item, so completion hands on that item with the result.
 */
final class Audio584364_DownloadCallback implements StreamDownloader.DownloadCallback
{
	final Audio584364 audio;
	final AudioItem item;

	Audio584364_DownloadCallback(Audio584364 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
	}
	
	@Override
	public final void onExpanded(ExpansionResult result) {
		this.audio.handleExpansionResult(this.item, result);
	}

	@Override
	public final void onError(String message, int errorReason) {
		// Only these error reasons keep their message for display
		if (errorReason == StreamDownloader.ERROR_NOTHING_TO_PLAY || errorReason == StreamDownloader.ERROR_DOWNLOAD_FAILED) {
			// Other reasons leave any earlier errorMessage unchanged.
			this.audio.errorMessage = message;
		}
	}
}
