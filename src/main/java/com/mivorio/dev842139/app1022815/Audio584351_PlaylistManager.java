/*
 * Runs playlist work on the IntentService's single worker thread: a LOAD intent reads a stored
 * playlist through Playlist.PlaylistStore, EXPAND builds a fuller playlist from the current one
 * plus four string-array resources, and SAVE writes the current playlist to a file. Every step
 * records a PlaylistStatus both in the volatile status field and in private SharedPreferences, so
 * the static checks such as readStatus need only a Context. Results leave as local broadcasts, and
 * the loaded and expanded broadcasts also replace the static currentPlaylist that EXPAND and SAVE
 * read. A CANCEL intent skips the queue in onStartCommand and flags the cancelled field, the
 * loader and the expander while the worker may still be using them.
 */
package com.mivorio.dev842139.app1022815;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the results
 * through local broadcasts.
 */
public class Audio584351_PlaylistManager extends IntentService {
    /**
     * Replaced by each load and each save, and read on the main thread by onDestroy and
     * onStartCommand; volatile so a cancel reaches the store the worker is using now.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and reset nowhere in this class, so once set, later LOAD and EXPAND
     * requests handled by the same instance report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast helper can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus call; broadcastError puts its name into the error intent and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; it is the source playlist for both EXPAND
     * and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an IntentService. Subsequent requests to run will queue as work
     * requests in a first-in/first-out order.
     */
    public Audio584351_PlaylistManager() {
        super("Audio584351_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check in loadPlaylist off; without this extra, onHandleIntent
     * would apply its one-day default.
     */
    static Intent createLoadIntent(final Context c, final String filename) {
        final Intent i = new Intent("com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager.action.LOAD", null, c,
                Audio584351_PlaylistManager.class);
        i.putExtra("com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev842139.app1022815.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns the playlist only when the load finished without error or cancellation and the data
     * is fresh enough; every other case returns null and leaves the reason in status. A cancelled
     * load that reports no error keeps status at LOADING, and onHandleIntent then reports the
     * cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned to the field before load starts, so a cancel arriving during the load can mark
        // this store.
        loader = new Playlist.PlaylistStore();
        try {
            // The clock is read before loading, so the time spent loading is not counted in the
            // age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasError()) {
                final long age = now - loader.timestamp;
                // Example: maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms before
                // now give an age over the limit, so the result is STALE and null; a timestamp in
                // the future gives a negative age and is also STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist before onHandleIntent sends its
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value instead of the field, so it works from any Context; a missing key
     * gives UNKNOWN, and a stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper c) {
        final String STATUS = "STATUS";
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(
                "com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Equals the preferences file name used here, followed by a dot.
     */
    public static String getPrefix() {
        return "com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast,
     * which leaves out the filename when it is null. The store goes into the loader field, so a
     * CANCEL during a save marks it too.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1022815.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev842139.app1022815.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the persisted copy in step; the field is written first.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the worker moves on and the
     * static checks see it.
     */
    private void putStatus(final String key, final PlaylistStatus what) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, what.name());
                editor.commit();
            }
        }
    }

    /**
     * These three checks read the persisted status, so they see the last value written even when
     * no service instance is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a load or an expansion that is still running; a save is left to finish
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
            }
        }
        // The expander is cancelled even while a save is in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread, one queued intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILENAME");
                // One day, 86,400,000 ms, used only when the intent carries no max-age extra.
                final long defaultMaxAge = 1000L * 60 * 60 * 24;
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev842139.app1022815.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAge);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a loaded playlist: even if loading succeeded, the
                    // playlist is not broadcast, though AudioService was already told in
                    // loadPlaylist. An expander left from an earlier EXPAND also counts here,
                    // because the field keeps its value across intents.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        // The status is whatever loadPlaylist left.
                        broadcastNotLoaded(playlist, filename, status);
                    }
                }
            } else if ("com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a change to currentPlaylist during this run cannot change
                // which playlist is expanded.
                final Playlist orig = currentPlaylist;
                String originalPlaylistId = null;
                if (orig != null) {
                    originalPlaylistId = orig.id;
                    Playlist expanded;
                    // Each of the four resource ids defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so callers must
                    // supply all four.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int trackTitlesResId = intent.getIntExtra(
                            "com.mivorio.dev842139.app1022815.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int trackDescriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev842139.app1022815.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev842139.app1022815.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILENAME");
                    boolean hasFilename;
                    // A missing filename extra gives null, which counts as having a filename here;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    hasFilename = !"".equals(filename);
                    final boolean saveAfterExpanding = hasFilename && intent.getBooleanExtra(
                            "com.mivorio.dev842139.app1022815.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.id);
                        expanded = null;
                    } else if (orig != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the original id and title and copies the
                            // remaining metadata before the tracks are added.
                            expander = new Playlist.PlaylistExpander(orig.id, orig.title);
                            final String[] trackLinks = res.getStringArray(filesResId);
                            final String[] trackTitles = res.getStringArray(trackTitlesResId);
                            final String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = orig.description;
                            expander.album = orig.album;
                            expander.artist = orig.artist;
                            expander.artwork = orig.artwork;
                            expanded = expander.addTracks(trackLinks, trackTitles, trackDescriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Checked after building, because a CANCEL can arrive while addTracks or build
                    // runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            broadcastExpanded(expanded, expanded.id);
                            // The save runs after the EXPANDED broadcast, so SAVING and then SAVED
                            // or ERROR_SAVING replace EXPANDED as the persisted status.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if ("com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds when this intent reaches the worker.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread, so it can act while the worker is busy with an earlier intent. The
     * CANCEL intent is still passed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel request is acted on at once instead of waiting in the work queue
        if (intent != null && "com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status is passed in explicitly, and the broadcast carries it together with the filename.
     */
    private void broadcastNotLoaded(final Playlist playlist, final String filename,
                                    final PlaylistStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1022815.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also makes the loaded playlist the current one, which later EXPAND and SAVE requests use; a
     * null playlist sends nothing.
     */
    private void broadcastLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev842139.app1022815.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Replaces currentPlaylist with the expanded playlist, so a following SAVE writes the expanded
     * version; the id sent is taken from the playlist itself.
     */
    private void broadcastExpanded(final Playlist expandedPlaylist, final String newPlaylistId) {
        if (expandedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra("com.mivorio.dev842139.app1022815.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
