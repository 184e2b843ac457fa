/*
 * A playlist model together with two ways of producing one. PlaylistStore moves a Playlist to and
 * from a UTF-8 JSON file in the app's files dir, records the file's modification time, and reports
 * progress through a volatile FileState that load and save check between steps. PlaylistExpander
 * assembles a Playlist from four parallel arrays, using the same FileState values for its own
 * progress. Both return null or leave the playlist untouched once cancelled, so callers must look
 * at the state, and not only at the return value.
 */
package com.mivorio.dev842139.app1022815;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and details, and its tracks.
 */
public class Playlist {
    public final String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    /**
     * Final reference, but the list itself is mutable; load and build fill it one track at a time.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files dir. The state is
     * public so that a service can cancel a store from another thread; load and save check it.
     */
    public static class PlaylistStore {
        public enum FileState { PENDING, RUNNING, FINISHED, CANCELLED, ERROR }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the next isCancelled()
         * check in a running load or save.
         */
        public volatile FileState state = FileState.PENDING;
        /** When the file was last written, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for a save, or replaced by a successful load; save needs it to be
         * non-null.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Content that is no playlist
         * sets the ERROR state.
         */
        public void load(Context context, String filename) throws IOException {
            // A store that was already cancelled reads nothing and keeps its state.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            final File file = new File(context.getFilesDir(), filename);
            final InputStream in = new FileInputStream(file);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                final byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at end of file, which ends the loop; a cancel between reads
                // stops it early.
                while (!isCancelled() && (n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancel during the read leaves playlist and timestamp as they were.
            if (isCancelled()) {
                return;
            }
            // Taken before parsing, so a file that turns out to be no playlist still updates
            // timestamp.
            timestamp = file.lastModified();
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id and tracks are required: getString and getJSONArray throw JSONException when
                // the key is missing, and that ends in ERROR. The other fields fall back to null
                // when absent.
                final Playlist p = new Playlist(json.getString("id"), json.optString("title", null));
                p.description = json.optString("description", null);
                p.album = json.optString("album", null);
                p.artist = json.optString("artist", null);
                p.artwork = json.optString("artwork", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject t = tracks.getJSONObject(i);
                    p.tracks.add(new AudioItem(t.optString("title", null), t.optString("description", null),
                            t.getString("url"), t.optString("type", null)));
                }
                // The playlist is replaced only after every track has parsed, so a failing track
                // leaves the old one in place.
                playlist = p;
                state = FileState.FINISHED;
            } catch (final JSONException e) {
                state = FileState.ERROR;
            }
        }

        public void save(Context context, String filename) throws IOException {
            try {
                final JSONArray tracks = new JSONArray();
                // Builds the whole JSON document before any file is touched, so a cancel or a JSON
                // failure never truncates an existing file.
                for (final AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("type", item.type));
                }
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file, and load reads them back as null through optString's fallback.
                final JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("album", playlist.album)
                        .put("artist", playlist.artist).put("artwork", playlist.artwork).put("tracks", tracks);
                if (isCancelled()) {
                    // Thrown before RUNNING is set, so a cancelled store keeps CANCELLED.
                    throw new InterruptedIOException("Cancelled");
                }
                state = FileState.RUNNING;
                final File file = new File(context.getFilesDir(), filename);
                // FileOutputStream truncates the existing file; the document is then written in
                // one call.
                final OutputStream out = new FileOutputStream(file);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = file.lastModified();
                state = FileState.FINISHED;
            } catch (final JSONException e) {
                state = FileState.ERROR;
                // The JSON failure is kept as the cause; callers see only IOException and can tell
                // it apart through hasError().
                throw new IOException(e);
            }
        }

        /** The playlist that was loaded, or that was given to be saved. */
        public Playlist toPlaylist(Context context) {
            // context is not used; the field is returned as it stands.
            return playlist;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasError() {
            return state == FileState.ERROR;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track links, titles, descriptions and types.
     */
    public static class PlaylistExpander {
        private final String id;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String artwork;
        private String[] files, titles, descriptions, types;
        /**
         * Volatile so cancel() from another thread stops build() between tracks.
         */
        private volatile PlaylistStore.FileState state = PlaylistStore.FileState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Null when the arrays don't match or the expander is cancelled. */
        public Playlist build() {
            // All four arrays must be present and of equal length; for example, 3 files with 2
            // titles gives null and leaves the state at PENDING.
            if (isCancelled() || files == null || titles == null || descriptions == null || types == null
                    || titles.length != files.length || descriptions.length != files.length
                    || types.length != files.length) {
                return null;
            }
            state = PlaylistStore.FileState.RUNNING;
            final Playlist p = new Playlist(id, title);
            p.description = description;
            p.album = album;
            p.artist = artist;
            p.artwork = artwork;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The i-th entry of each array makes one track, with the file entry as its url.
                p.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], types[i]));
            }
            if (isCancelled()) {
                // A cancel in mid-loop throws away the partly built playlist.
                return null;
            }
            // A finished expander can build again, and each call gives a new Playlist.
            state = PlaylistStore.FileState.FINISHED;
            return p;
        }

        public void cancel() {
            state = PlaylistStore.FileState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.FileState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStore.FileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.FileState.RUNNING;
        }
    }
}
