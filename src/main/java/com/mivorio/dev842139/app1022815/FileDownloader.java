/*
 * Runs downloads one after another on the IntentService worker thread. Cancels are recorded on the
 * main thread as they arrive, so a running copy loop sees them between chunks. Each request goes
 * through the same steps: a cancellation check, the HTTP request, status and type checks, a
 * streamed copy to the file with throttled progress, and one final result broadcast. Every
 * broadcast carries the request's extras, so receivers can match it by FROM_URI and TO_PATH.
 */
package com.mivorio.dev842139.app1022815;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, sending ACCEPT_HEADER; a response of a type in
 * UNACCEPTABLE_MIME_TYPES is an error. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each with the request's extras.
 * CANCEL stops the download of FROM_URI, whether it is running or still queued.
 */
public class FileDownloader extends IntentService {
    /**
     * When CANCEL last came for each URI; the requests of that URI made until then are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is acted on at once instead of waiting in the work queue; onHandleIntent ignores it
        if (intent != null && "com.mivorio.dev842139.app1022815.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP counts as sent now. Only the newest cancel for each URI
            // is kept, and entries are never removed.
            cancelTimes.put(intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI"),
                    intent.getLongExtra("com.mivorio.dev842139.app1022815.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI"));
        // A request stamped 1000 and a cancel stamped 1500 give cancelled, while a later request
        // stamped 2000 for the same URI runs. A request with no TIMESTAMP counts as 0, so any
        // cancel of its URI cancels it.
        return cancelTime != null
                && cancelTime >= request.getLongExtra("com.mivorio.dev842139.app1022815.extra.TIMESTAMP", 0);
    }

    private void broadcast(String result, Intent request, String message) {
        final Intent intent = new Intent("com.mivorio.dev842139.app1022815.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (message != null) {
            intent.putExtra("com.mivorio.dev842139.app1022815.extra.ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        final Intent intent = new Intent("com.mivorio.dev842139.app1022815.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action. Anything with one, CANCEL included, is skipped here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        // A request cancelled while it was queued ends before any connection is made.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);

        File file = new File(intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 is an error, and no file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", intent, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=utf-8" is of type text/html.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
            // A response with no content type gives the type "null" through String.valueOf.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev842139.app1022815.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcast("ERROR", intent, "Unacceptable type " + type);
                return;
            }

            // -1 when the server sends no length, and receivers get that value as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long bytes = 0;
            // Because this starts at 0, the first chunk always sends a progress broadcast.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                // Cancellation is checked after each read and before its write, so a cancel stops
                // the copy within one 16 KiB chunk.
                for (int n = in.read(buffer); n > 0 && !isCancelled(intent); n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // At most two progress broadcasts a second.
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        broadcastProgress(intent, bytes, totalBytes);
                    }
                }
            }
            // The streams are closed by now, so the partial file can be deleted before CANCELLED
            // is sent.
            if (isCancelled(intent)) {
                file.delete();
                broadcast("CANCELLED", intent, null);
                return;
            }
            // Sends the final count, since the throttle may have skipped the latest progress.
            broadcastProgress(intent, bytes, totalBytes);
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // No partial file is left behind. This also covers a connection that failed to open,
            // when the file may not exist yet.
            file.delete();
            broadcast("ERROR", intent, e.toString());
        } finally {
            // Also runs on every early return above, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
