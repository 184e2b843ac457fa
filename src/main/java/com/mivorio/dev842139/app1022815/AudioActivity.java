/*
 * Drives every audio page: it lists the page's playlist, plays a tapped track and shows a
 * long-pressed track's details. Loading is asynchronous. onCreate either shows the playlist the
 * manager already holds or starts a load, and the local broadcast receiver answers the reply by
 * showing the list or by asking the manager to build the first playlist from the page's arrays. A
 * tap on a playlist-type item expands its URL through StreamDownloader before playing. A long
 * press shows progress dialog 3, which a subclass callback later replaces with dialog 2.
 */
package com.mivorio.dev842139.app1022815;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * The base of the audio pages. A page hands over its playlist manager, prefix, title and track
 * arrays, and the callbacks it runs; the base shows the page's playlist in a list, plays a tapped
 * track through AudioService and shows a long-pressed track's details in dialog 2.
 */
public abstract class AudioActivity extends MivorioActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Shared key prefix for the extras of the EXPAND intent, so a key reads, for example,
     * com.mivorio.dev842139.app1022815.PlaylistManager.extra.FILENAME.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.";
    private static MivorioActivity.ParentActivityChecker helper = new MivorioActivity.ParentActivityChecker();

    private final Class<?> managerClass;
    /**
     * Begins every broadcast action handled here and the EXPAND action sent from here.
     */
    private final String prefix;
    private final int titleId;
    /**
     * Resource ids of the page's arrays, not read here but forwarded to the manager when the first
     * playlist is built.
     */
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int typesId;
    private ListView list;
    /**
     * Set for each non-playlist long press; the callbacks reset it through clearTrackInfoTask.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Message of dialog 2, rebuilt by setTrackInfoText, and empty until the first track's details
     * are set.
     */
    private String trackInfoText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_NOT_LOADED starts building the first playlist. PLAYLIST_LOADED and
            // PLAYLIST_EXPANDED, the only other actions the filter admits, redraw the list.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandFirstPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    /**
     * The constructor is package-private, so only classes in this package can extend this class,
     * each with its own manager, prefix and resource ids.
     */
    AudioActivity(Class<?> managerClass, String prefix, int titleId, int filesId, int titlesId,
                  int descriptionsId, int typesId) {
        this.managerClass = managerClass;
        this.prefix = prefix;
        this.titleId = titleId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.typesId = typesId;
    }

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Intent createLoadIntent(String filename);

    abstract StreamDownloader.DownloadCallback createDownloadCallback(AudioItem item);

    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    /** Shows dialog 2 with the item's title and description only. */
    abstract Runnable createShowDialogRunnable(AudioItem item);

    abstract Runnable createTrackInfoFailedRunnable();

    /** The message the download callback kept. */
    abstract String getExpansionError();

    abstract boolean isTrackInfoLoaded();

    /** Takes the page's track info fields into the text of dialog 2, with setTrackInfoText. */
    abstract void updateTrackInfo();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.list_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleId);
        list = (ListView) findViewById(android.R.id.list);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started below, so the reply broadcast
        // cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        if (getCurrentPlaylist() != null) {
            showPlaylist();
        } else {
            startService(createLoadIntent(getPlaylistFilename()));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private String getPlaylistFilename() {
        // Uses the runtime subclass name, so Audio584351 reads and saves Audio584351.json.
        return getClass().getSimpleName() + ".json";
    }

    /** No saved playlist: the page's first playlist is built from its arrays, then saved. */
    private void expandFirstPlaylist() {
        // The current playlist is replaced with a new one named after the page and titled with its
        // title string before the expand request is sent.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getString(titleId)));
        Intent intent = new Intent(prefix + "action.EXPAND", null, this, managerClass);
        intent.putExtra(EXTRA + "FILES_RES_ID", filesId);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titlesId);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesId);
        // The same filename that the load request in onCreate used.
        intent.putExtra(EXTRA + "FILENAME", getPlaylistFilename());
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist() {
        List<String> titles = new ArrayList<>();
        // The adapter keeps the order of tracks, so a list position is also the index that
        // onItemClick and onItemLongClick look up.
        for (AudioItem item : getCurrentPlaylist().tracks) {
            titles.add(item.title);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = getCurrentPlaylist().tracks.get(position);
        // The constant is compared first, so an item with a null type plays its URL directly.
        if ("playlist".equals(item.type)) {
            // A new StreamDownloader is made for each tap, and the page's callback receives its
            // result for this item.
            new StreamDownloader(this, item.url, createDownloadCallback(item)).execute();
        } else {
            play(item.url, item.title);
        }
    }

    /** Plays the first stream of an expanded playlist link, or shows why there is none. */
    void handleExpansionResult(AudioItem item, ExpansionResult result) {
        // Example: urls [a, b] plays a under the item's title, while a null result or an empty
        // list shows the stored error message instead.
        if (result != null && !result.urls.isEmpty()) {
            play(result.urls.get(0), item.title);
        } else {
            Toast.makeText(this, getExpansionError(), Toast.LENGTH_LONG).show();
        }
    }

    private void play(String url, String title) {
        // The whole current playlist is handed to AudioService before the play intent starts.
        AudioService.onPlaylistLoaded(getCurrentPlaylist());
        startService(AudioService.createPlayIntent(this, url, title));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = getCurrentPlaylist().tracks.get(position);
        // Progress dialog 3 is shown before the work starts, and each of the runnables and the
        // track info callback removes it.
        showDialog(3);
        if ("playlist".equals(item.type)) {
            // Posting runs the runnable on the main thread after this long-press event has been
            // handled.
            list.post(createShowDialogRunnable(item));
        } else {
            // The task gets the page's success callback and failure runnable, and reads item.url
            // in the background.
            trackInfoTask = new TrackInfoTask(createTrackInfoCallback(item), createTrackInfoFailedRunnable());
            trackInfoTask.execute(item.url);
        }
        return true;
    }

    void clearTrackInfoTask() {
        // Only drops the reference; a running task is not cancelled.
        trackInfoTask = null;
    }

    /** Dialog 2 is built anew the next time it shows. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    void setTrackInfoText(String title, String artist, String album, String year, String comment, String details) {
        // The six values fill the track_info_text format in this order; for example, a stream
        // without an album tag gives an empty album slot.
        trackInfoText = getString(R.string.track_info_text, title, artist, album, year, comment, details);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        } else if (id == 2 && isTrackInfoLoaded()) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        // Any other id, and dialog 2 before its details are loaded, go to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * Reads a track's artist, album and year with MediaMetadataRetriever off the main thread, then
     * hands them to the callback ("" for a tag the track lacks), or runs onFailure when the track
     * can't be read.
     */
    static final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoCallback callback;
        private final Runnable onFailure;

        TrackInfoTask(TrackInfoCallback callback, Runnable onFailure) {
            this.callback = callback;
            this.onFailure = onFailure;
        }

        @Override
        protected TrackInfo doInBackground(String... url) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The empty header map selects the overload that takes a URL string and request
                // headers.
                retriever.setDataSource(url[0], new HashMap<String, String>());
                // Objects.toString with a default turns each missing tag, which extractMetadata
                // returns as null, into an empty string.
                return new TrackInfo(Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), ""),
                        Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), ""),
                        Objects.toString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR), ""));
            } catch (RuntimeException e) {
                // A RuntimeException, such as one from setDataSource for an unreadable source,
                // gives null, which onPostExecute turns into the failure runnable.
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // Nothing more to free
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            // onPostExecute runs on the main thread, so the callback and the failure runnable can
            // touch dialogs and views directly.
            if (trackInfo != null) {
                callback.onTrackInfo(trackInfo);
            } else {
                onFailure.run();
            }
        }
    }
}
