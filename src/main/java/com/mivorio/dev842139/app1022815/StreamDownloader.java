/*
 * Background download of a .pls or .m3u playlist: doInBackground reads the link line by line and
 * keeps the lines that are stream URLs, noting an error code and message when the download fails
 * or finds nothing. On the main thread, onPostExecute reports that error before the list, and
 * onCancelled reports only the cancel.
 */
package com.mivorio.dev842139.app1022815;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a .m3u or .pls playlist link off the main thread and gives back the stream URLs in
 * it. An error goes to onError on the main thread; onExpanded then gets the URLs found, if any.
 */
public class StreamDownloader extends AsyncTask<Void, Void, ExpansionResult> {
    public static final int ERROR_DOWNLOAD_FAILED = -1;
    public static final int ERROR_CANCELLED = -2;
    public static final int ERROR_NOTHING_TO_PLAY = -3;

    public interface DownloadCallback {
        void onExpanded(ExpansionResult result);

        void onError(String message, int code);
    }

    private final Context context;
    private final String url;
    private final DownloadCallback callback;
    private String errorMessage;
    private int errorCode;

    public StreamDownloader(Context context, String url, DownloadCallback callback) {
        // The application context outlives any page, so the task holds no Activity while it runs.
        this.context = context.getApplicationContext();
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected ExpansionResult doInBackground(Void... params) {
        List<String> urls = new ArrayList<>();
        // try-with-resources closes the reader, and with it the network stream, on success and on
        // failure alike.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
            String line;
            // Cancellation is checked after each line is read; lines read up to then are kept.
            while ((line = in.readLine()) != null && !isCancelled()) {
                line = line.trim();
                // .pls: File1=<url>; .m3u: one URL a line, # starts a comment
                if (line.matches("(?i)File\\d+=.*")) {
                    urls.add(line.substring(line.indexOf('=') + 1).trim());
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                        && !line.matches("\\w+=.*")) {
                    urls.add(line);
                }
            }
        } catch (IOException e) {
            errorCode = ERROR_DOWNLOAD_FAILED;
            errorMessage = context.getString(R.string.stream_download_failed, url);
            // URLs read before the failure are still returned, and the code stays DOWNLOAD_FAILED
            // even when the list is empty.
            return new ExpansionResult(urls);
        }
        if (urls.isEmpty()) {
            errorCode = ERROR_NOTHING_TO_PLAY;
            errorMessage = context.getString(R.string.stream_nothing_to_play, url);
        }
        return new ExpansionResult(urls);
    }

    @Override
    protected void onPostExecute(ExpansionResult result) {
        if (errorMessage != null) {
            // onExpanded still follows an error, so a callback always gets the list, which may be
            // empty.
            callback.onError(errorMessage, errorCode);
        }
        callback.onExpanded(result);
    }

    @Override
    protected void onCancelled(ExpansionResult result) {
        // AsyncTask calls this instead of onPostExecute when the task was cancelled, so onExpanded
        // is not called then.
        callback.onError(context.getString(R.string.stream_cancelled, url), ERROR_CANCELLED);
    }
}
