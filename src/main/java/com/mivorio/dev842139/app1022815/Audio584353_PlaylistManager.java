/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each request writes a PlaylistStatus
 * both to a volatile field and to private shared preferences, so static helpers such as
 * isLoadingOrExpanding can read progress from any ContextWrapper. A loaded or expanded playlist
 * becomes the static currentPlaylist, which later EXPAND and SAVE requests read and which outlives
 * the service instance. A cancel arrives through onStartCommand on the main thread: it sets a
 * flag, cancels the active store or expander, and asks the service to stop. onDestroy cancels the
 * same work, but it leaves a store alone while the status is SAVING.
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

public class Audio584353_PlaylistManager extends IntentService {
    /*
     * ACTIONS
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app1022815.Audio584353.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app1022815.Audio584353.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app1022815.Audio584353.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app1022815.Audio584353.PlaylistManager.action.CANCEL";
    /*
     * BROADCASTS
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app1022815.Audio584353.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED carries the status and the filename; ERROR carries the status plus whichever of
     * filename and playlist ID is known.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app1022815.Audio584353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app1022815.Audio584353.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app1022815.Audio584353.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1022815.Audio584353.PlaylistManager.broadcast.ERROR";
    /*
     * EXTRAS
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.PLAYLIST_ID";
    /*
     * SHARED PREFS
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app1022815.Audio584353.PlaylistManager";
    /**
     * This single key holds the enum name of the latest status, and readStatus parses it back with
     * valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * The same store field is reused for loading and saving; it is volatile because onStartCommand
     * and onDestroy read it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * EXPAND replaces this field; a cancelled expander left over from an earlier EXPAND also makes
     * a later LOAD report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * This field is the in-memory copy of the last status written by setStatus; the NOT_LOADED and
     * ERROR broadcasts read status.name() from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The flag is only ever set to true, so once a cancel arrives, every later LOAD or EXPAND
     * handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * A local V4 broadcast manager that communicates within our app only
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The field is static, so it survives between requests and service instances; a successful
     * LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static final void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
        // that applies when the extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio584353_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio584353_PlaylistManager() {
        super("Audio584353_PlaylistManager");
    }

    /**
     * Load the playlist from the file with the given filename.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();
        try {
            // The time is sampled before load runs, so the age below is measured from the start of
            // the request, not from its end.
            long currentMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancel this returns null without setting a status, so the caller's LOADING
            // remains; unreadable content gives ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasError()) {
                long startedMillisecs = loader.timestamp;
                long ageMillis = currentMillisecs - startedMillisecs;
                // If the playlist is too old, don't return it.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // Only this branch returns a playlist; AudioService is told here, before
                    // onHandleIntent checks for a cancel, so it hears of the load even when a
                    // cancellation is then reported.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // A missing file is told apart from other I/O failures, so the NOT_LOADED broadcast
            // can carry NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, so they see the last value written by any
        // instance, even when no service is running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Save the playlist status to the shared prefs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
		// The status is also written to preferences, so the static readers can see it from outside
		// this instance.
		saveStatus(PREF_STATUS, status);
    }

    /**
     * Save a playlist status to the shared preferences.
     */
    private void saveStatus(String statusPreference, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusPreference, status.name());
                // commit() writes synchronously, so the status is stored before the request moves
                // on to its next step.
                editor.commit();
            }
        }
    }

    /**
     * Return the playlist status from the shared prefs. Note: It's
     * possible that this may be called before the status has been set.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // Stored strings come only from status.name(), so valueOf maps them back; a name that
            // is not a PlaylistStatus constant would make valueOf throw.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is obtained here because broadcasts are only sent from onHandleIntent, which
        // runs after onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store in the middle of a save is left running, so destroying the service does not cut
        // the write short; the expander below is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    private void broadcastSaved(String filename) {
        Intent m = new Intent();
        m.setAction(BROADCAST_PLAYLIST_SAVED);
        m.addCategory(Intent.CATEGORY_DEFAULT);
        m.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(m);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent m = new Intent();
        m.setAction(BROADCAST_ERROR);
        m.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reports the status field as it stands, so every caller sets the failure
        // status before calling this.
        m.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            m.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            m.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(m);
    }

    /**
     * Save the given playlist to the file with the given name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, and an IOException all fall through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Tell the app the playlist has been saved
                broadcastSaved(filename);
                // The early return keeps a successful save from reaching the error reporting
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                long defaultMaxAgeMillis = 86400000L;
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    
                    // If either the playlist loader or the expander was
                    // cancelled, tell the application.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Tell the app the playlist has been loaded, send
                        // the filename and the playlist ID back to the app.
                        Intent m = new Intent();
                        m.setAction(BROADCAST_PLAYLIST_LOADED);
                        m.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save the current playlist
                        currentPlaylist = playlist;
                        m.putExtra(EXTRA_FILENAME, filename);
                        m.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(m);
                    }
                    else {
                        Intent m = new Intent();
                        m.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        m.addCategory(Intent.CATEGORY_DEFAULT);
                        // This status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        m.putExtra(EXTRA_STATUS, status.name());
                        m.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(m);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Get the current playlist...
                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
    
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource ID defaults to 0 when the extra is absent, so callers must
                    // pass valid string-array IDs for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is requested only when the flag is true and the filename is not
                    // empty; savePlaylist then checks the filename again.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    
                    // A cancel received earlier reports CANCELLED_EXPANDING without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    // Create an expanded playlist from the track resources.
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                        // Create a new expander for the current playlist
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        // Read the track data from the given array resources.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(trackTypesResId);
    
                        // Copy the playlist's properties to the expander and expand it
                        expander.artist = playlist.artist;
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;
                        expander.album = playlist.album;
                        // build() produces the expanded playlist, which is reported only if the
                        // expander was not cancelled in the meantime.
                        Playlist.PlaylistExpander e = expander.addTracks(files, titles, descriptions, types);
                        expandedPlaylist = e.build();
                        }
                    }
    
                    // If the expander was cancelled, tell the UI.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // If the playlist was expanded, tell the UI...
                    else if (expandedPlaylist != null) {
                        // EXPANDED is broadcast before any save, so the app sees the expansion
                        // even if the save fails; after a save, the status ends as SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Tell the app the playlist has been expanded
                        Intent m = new Intent();
                        m.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        m.addCategory(Intent.CATEGORY_DEFAULT);
                        // Save the current playlist
                        currentPlaylist = expandedPlaylist;
                        m.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(m);
    
                        // After expanding the playlist...
                        if (saveAfterExpanding) {
                        	// Save the playlist.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
    
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread, so this can interrupt work that
            // onHandleIntent is doing on the worker thread.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop processing the Intent queue.
                stopSelf();
            }
        }

        // The cancel intent is still passed on, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
