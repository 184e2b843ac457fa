/*
 * Drives the five playlist managers, which are IntentServices, by calling onHandleIntent on the
 * test thread and collecting what they broadcast through LocalBroadcastManager. A Mgr row bundles
 * one page's service class, its load-intent factory, the static getter and setter of its current
 * playlist, and the page's four resource arrays, so each test repeats the same checks for all
 * five. Intents are built from the shared action and extra naming patterns, and broadcasts are
 * reduced to short strings for comparison. Save, load, expand, cancel and the STATUS preference
 * are checked, and one test plays a track through AudioService with the expanded playlist.
 */
package com.mivorio.dev842139.app1022815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The five playlist managers, driven through their intents; results read from their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use one prefix for all managers, while action and broadcast names carry the page
     * name.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app1022815.PlaylistManager.extra.";

    /**
     * One manager's handles; the method references let tests call the static members without
     * reflection.
     */
    private static final class Mgr {
        final String page;
        final Class<? extends IntentService> cls;
        final BiFunction<Context, String, Intent> load;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Resource ids in the order files, titles, descriptions, track types; expand and the track
         * checks read them by these positions.
         */
        final int[] arrays;

        Mgr(String page, Class<? extends IntentService> cls, BiFunction<Context, String, Intent> load,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, int... arrays) {
            this.page = page;
            this.cls = cls;
            this.load = load;
            this.current = current;
            this.setCurrent = setCurrent;
            this.arrays = arrays;
        }

        /**
         * Base of action and broadcast names, for example
         * "com.mivorio.dev842139.app1022815.Audio584351.PlaylistManager."; without its trailing
         * dot it also names the shared preferences.
         */
        String prefix() {
            return "com.mivorio.dev842139.app1022815." + page + ".PlaylistManager.";
        }
    }

    /**
     * Each row must list the arrays in the order Mgr.arrays expects.
     */
    private static final Mgr[] MANAGERS = {
        new Mgr("Audio584351", Audio584351_PlaylistManager.class, Audio584351_PlaylistManager::createLoadIntent,
                Audio584351_PlaylistManager::getCurrentPlaylist, Audio584351_PlaylistManager::setCurrentPlaylist,
                R.array.Audio584351_files, R.array.Audio584351_titles, R.array.Audio584351_descriptions,
                R.array.Audio584351_track_types),
        new Mgr("Audio584353", Audio584353_PlaylistManager.class, Audio584353_PlaylistManager::createLoadIntent,
                Audio584353_PlaylistManager::getCurrentPlaylist, Audio584353_PlaylistManager::setCurrentPlaylist,
                R.array.Audio584353_files, R.array.Audio584353_titles, R.array.Audio584353_descriptions,
                R.array.Audio584353_track_types),
        new Mgr("Audio584356", Audio584356_PlaylistManager.class, Audio584356_PlaylistManager::createLoadIntent,
                Audio584356_PlaylistManager::getCurrentPlaylist, Audio584356_PlaylistManager::setCurrentPlaylist,
                R.array.Audio584356_files, R.array.Audio584356_titles, R.array.Audio584356_descriptions,
                R.array.Audio584356_track_types),
        new Mgr("Audio584362", Audio584362_PlaylistManager.class, Audio584362_PlaylistManager::createLoadIntent,
                Audio584362_PlaylistManager::getCurrentPlaylist, Audio584362_PlaylistManager::setCurrentPlaylist,
                R.array.Audio584362_files, R.array.Audio584362_titles, R.array.Audio584362_descriptions,
                R.array.Audio584362_track_types),
        new Mgr("Audio584364", Audio584364_PlaylistManager.class, Audio584364_PlaylistManager::createLoadIntent,
                Audio584364_PlaylistManager::getCurrentPlaylist, Audio584364_PlaylistManager::setCurrentPlaylist,
                R.array.Audio584364_files, R.array.Audio584364_titles, R.array.Audio584364_descriptions,
                R.array.Audio584364_track_types),
    };

    /**
     * Used to build intents and to read the files directory and preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private Intent intent(Mgr m, String action, String filename) {
        // An explicit intent to the manager class with action prefix + "action." + name; the file
        // name extra is put even when null.
        return new Intent(m.prefix() + "action." + action, null, context, m.cls)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(Mgr m, String filename) {
        // EXPAND takes the four array ids and asks for a save afterwards, so a successful run
        // broadcasts PLAYLIST_EXPANDED then PLAYLIST_SAVED.
        return intent(m, "EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", m.arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3]).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Handles the intents in one service instance; returns its broadcasts as "ACTION [STATUS] [PLAYLIST_ID]". */
    private List<String> run(Mgr m, IntentService service, Intent... intents) {
        final List<String> got = new ArrayList<>();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Keeps only the name after "broadcast.", then appends STATUS and PLAYLIST_ID when
                // present, so a load of Audio584351 reads "PLAYLIST_LOADED Audio584351".
                String s = i.getAction().substring((m.prefix() + "broadcast.").length());
                for (String extra : new String[] {"STATUS", "PLAYLIST_ID"}) {
                    if (i.getStringExtra(EXTRA + extra) != null) s += " " + i.getStringExtra(EXTRA + extra);
                }
                got.add(s);
            }
        };
        final IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter lists all of the intent's categories, so
        // DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(m.prefix() + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // All intents run on the one service instance in the given order, so state set by one,
        // such as a cancel, carries to the next.
        for (Intent i : intents) {
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, i));
        }
        // LocalBroadcastManager delivers on the main looper; idling before unregistering collects
        // every broadcast in send order.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return got;
    }

    private List<String> run(Mgr m, Intent... intents) {
        // A fresh instance per call, so nothing set on another instance applies.
        return run(m, Robolectric.buildIntentService(m.cls).create().get(), intents);
    }

    private String status(Mgr m) {
        // Returns null when the manager has never written STATUS.
        return context.getSharedPreferences(m.prefix().replaceAll("\\.$", ""), 0).getString("STATUS", null);
    }

    private Playlist playlist(Mgr m) {
        // A one-track playlist with an artist, so save and load can be compared field by field.
        final Playlist p = new Playlist(m.page, "Saved " + m.page);
        p.artist = "An artist";
        p.tracks.add(new AudioItem("One", "The first", "https://example.com/one.mp3", "audio"));
        return p;
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadReadsItBack() {
        for (Mgr m : MANAGERS) {
            m.setCurrent.accept(playlist(m));
            assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(m, intent(m, "SAVE", "list.json")));
            // Clearing the static playlist makes the following load read the file rather than
            // memory.
            m.setCurrent.accept(null);
            assertEquals(m.page, Arrays.asList("PLAYLIST_LOADED " + m.page), run(m, m.load.apply(context, "list.json")));
            // A successful load leaves STATUS as FRESH.
            assertEquals("FRESH", status(m));
            final Playlist p = m.current.get();
            assertEquals("Saved " + m.page, p.title);
            assertEquals("An artist", p.artist);
            assertEquals("https://example.com/one.mp3", p.tracks.get(0).url);
            assertEquals("audio", p.tracks.get(0).type);
        }
    }

    @Test
    public void loadReportsMissingEmptyUnreadableAndStaleFiles() throws IOException {
        // Exists but does not parse as a playlist, so reading it fails.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"))) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        for (Mgr m : MANAGERS) {
            m.setCurrent.accept(playlist(m));
            run(m, intent(m, "SAVE", "old.json"));
            // Backdates the saved file by two days, 2 × 86,400,000 ms.
            new File(context.getFilesDir(), "old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
            final Intent oneDay = m.load.apply(context, "old.json");
            // Without this extra the two-day-old file is reported STALE, while the intent exactly
            // as createLoadIntent builds it still loads the file.
            oneDay.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
            // One broadcast per intent, in order: missing file NOT_FOUND, empty file name an
            // ERROR, unreadable file NOT_LOADED with ERROR_LOADING, the intent without a maximum
            // age STALE, the normal load success.
            assertEquals(m.page, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING",
                    "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED " + m.page),
                    run(m, m.load.apply(context, "missing.json"), m.load.apply(context, ""),
                            m.load.apply(context, "bad.json"), oneDay, m.load.apply(context, "old.json")));
        }
    }

    @Test
    public void expandBuildsTracksFromThePageArraysAndSavesThem() {
        for (Mgr m : MANAGERS) {
            // Expanding starts from an in-memory playlist that has only a title.
            m.setCurrent.accept(new Playlist(m.page, "First"));
            assertEquals(m.page, Arrays.asList("PLAYLIST_EXPANDED " + m.page, "PLAYLIST_SAVED"),
                    run(m, expand(m, "expanded.json")));
            // The expanded playlist must be the very object handed to AudioService's static
            // playlist field, compared by identity.
            assertSame(m.page, m.current.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
            final List<AudioItem> tracks = m.current.get().tracks;
            // Tracks are built pairwise from the arrays by index; each page's arrays hold two
            // entries, and descriptions are not checked.
            assertEquals(2, tracks.size());
            for (int i = 0; i < 2; i++) {
                assertEquals(context.getResources().getStringArray(m.arrays[0])[i], tracks.get(i).url);
                assertEquals(context.getResources().getStringArray(m.arrays[1])[i], tracks.get(i).title);
                assertEquals(context.getResources().getStringArray(m.arrays[3])[i], tracks.get(i).type);
            }
            // With the file deleted and no playlist in memory, a second expand must broadcast only
            // ERROR_EXPANDING.
            assertTrue(new File(context.getFilesDir(), "expanded.json").delete());
            m.setCurrent.accept(null);
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(m, expand(m, "expanded.json")));
        }
    }

    @Test
    public void afterCancelTheInstanceReportsLoadAndExpandCancelled() {
        for (Mgr m : MANAGERS) {
            final IntentService service = Robolectric.buildIntentService(m.cls).create().get();
            // CANCEL goes through onStartCommand on the same instance that then handles the load
            // and the expand, and both must report a cancelled error.
            service.onStartCommand(intent(m, "CANCEL", null), 0, 1);
            m.setCurrent.accept(new Playlist(m.page, "First"));
            // Only the first two broadcasts are compared; the cancelled expand also names the
            // page.
            assertEquals(m.page, Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING " + m.page),
                    run(m, service, m.load.apply(context, "list.json"), expand(m, "expanded.json")).subList(0, 2));
        }
    }

    @Test
    public void audioServicePlaysATrackWithTheExpandedPlaylistInItsNotificationAndStops() {
        // The fifth manager, Audio584364; expand runs with an empty file name, since only the
        // in-memory playlist matters here.
        final Mgr m = MANAGERS[4];
        m.setCurrent.accept(new Playlist(m.page, "Evening list"));
        run(m, expand(m, ""));
        final String url = "https://example.com/audio5/track2.mp3";
        // Media info is registered for the exact URL played, 60000 ms long with no preparation
        // delay, so the shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final ServiceController<AudioService> controller = Robolectric
                .buildService(AudioService.class, AudioService.createPlayIntent(context, url, "Track 2"))
                .create().startCommand(0, 1);
        // Runs the player work posted to the main looper, after which the player must be STARTED.
        shadowOf(Looper.getMainLooper()).idle();
        final MediaPlayer player = controller.get().player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // The title comes from the play intent and the text from the title of the playlist set
        // before expanding.
        final Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Track 2", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Evening list", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Destroying the service must release the player, which ends in END, and leave the
        // foreground state.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}
