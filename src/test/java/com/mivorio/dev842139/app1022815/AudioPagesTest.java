/*
 * Drives each of the five audio pages end to end under Robolectric. A page is opened by tapping
 * its row on the home page, after its playlist manager's static playlist is cleared by reflection.
 * Every service queued during start-up is then run by hand on the test thread, so the page's
 * playlist exists before any assertion. Playlist links are served from a loopback HttpServer that
 * is created on first use and stopped after each test. Taps, long presses, toasts, dialogs and
 * started services are read back through shadows, and background results are awaited by polling
 * while the main looper is idled.
 */
package com.mivorio.dev842139.app1022815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** The five audio pages, each opened from the home page and run against its own playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class AudioPagesTest {
    /**
     * Home-page list positions of the five audio pages; position 0 is the Facebook page, as
     * MainActivityTest shows.
     */
    private static final int[] ROWS = {1, 2, 3, 4, 5};
    /**
     * Created lazily by serve and shared by all contexts added in one test; stays null in tests
     * that serve nothing.
     */
    private HttpServer server;
    /**
     * Space-separated short action names of the services run by the latest open, for example "LOAD
     * EXPAND" on a first start.
     */
    private String servicesRun;

    @After
    public void stopServer() {
        // The null check covers tests that never call serve; a delay of 0 closes the listener at
        // once.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the page of the home page's row, with no playlist in memory, and runs its services. */
    private AudioActivity open(int row) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tap makes the home page start the page's activity; the shadow records the intent
        // instead of launching it.
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The page class is read from the started intent, so the row-to-page mapping comes from
        // the app; asSubclass throws if the row opens something that is not an AudioActivity.
        Class<? extends AudioActivity> page =
                Class.forName(intent.getComponent().getClassName()).asSubclass(AudioActivity.class);
        // Each page has a companion class named page name plus "_PlaylistManager" with a static
        // current playlist; clearing it stops a playlist left by an earlier open from reaching
        // this one.
        Class.forName(page.getName() + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class)
                .invoke(null, (Object) null);
        // The activity is built with the exact intent the home page sent, so it sees the same
        // component and extras.
        AudioActivity activity = Robolectric.buildActivity(page, intent).setup().get();
        // Runs the services queued by start-up before returning, so the adapter already reflects
        // the loaded or expanded playlist.
        servicesRun = runPlaylistServices();
        return activity;
    }

    /** Runs each playlist manager request the app started, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    private static String runPlaylistServices() throws Exception {
        StringBuilder actions = new StringBuilder();
        Intent intent;
        // Drains the application's started-service queue; a service started while another one runs
        // joins the queue and is handled by a later pass, in start order.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> cls =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // The service is built without its worker thread, and onHandleIntent is protected, so
            // it is called by reflection and runs on the test thread.
            IntentService service = Robolectric.buildIntentService(cls, intent).create().get();
            ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            // Delivers whatever the handler posted to the main looper, such as broadcasts, before
            // the next queued service is taken.
            shadowOf(Looper.getMainLooper()).idle();
            // The greedy pattern drops everything up to the last dot, so an action ending in
            // ".action.LOAD" is recorded as LOAD.
            actions.append(intent.getAction().replaceAll(".*\\.", "")).append(' ');
        }
        // trim removes the trailing space; the result is an empty string when no service was
        // started.
        return actions.toString().trim();
    }

    private static ListView list(AudioActivity page) {
        return page.findViewById(android.R.id.list);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 polls 10 ms apart, about five seconds; each poll idles the main looper so
        // results posted from background work are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held within the polls.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Registers a handler returning body with status 200 at path and returns its full URL;
     * registering the same path twice makes createContext throw.
     */
    private String serve(String path, String body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, read back below from getAddress.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            // The length is counted in UTF-8 bytes, not characters; for an empty body it is 0,
            // which HttpServer treats as a chunked response with no data.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void firstStartExpandsAndSavesTheArraysALaterStartLoadsThem() throws Exception {
        // Each row is opened twice in the same files directory: first with no saved file,
        // expecting LOAD then EXPAND, then again, expecting the saved file to be loaded alone.
        for (int row : ROWS) {
            AudioActivity page = open(row);
            String name = page.getClass().getSimpleName();
            assertEquals(name, "LOAD EXPAND", servicesRun);
            // The saved file is named after the page class, for example "Audio584351.json".
            assertTrue(name, page.getFileStreamPath(name + ".json").exists());
            assertEquals(2, list(page).getAdapter().getCount());
            // Each page's arrays give two tracks whose titles start with the page title, so row 1
            // yields "Audio 1 track 2" at position 1.
            assertEquals("Audio " + row + " track 2", list(page).getAdapter().getItem(1));

            page = open(row);
            assertEquals(name, "LOAD", servicesRun);
            assertEquals(2, list(page).getAdapter().getCount());
            // Position 0 of the reloaded list is the "live" entry, so the file kept the track
            // order.
            assertEquals("Audio " + row + " live", list(page).getAdapter().getItem(0));
        }
    }

    @Test
    public void tapPlaysATrackOrTheFirstStreamOfAPlaylistLinkOrSaysWhyNot() throws Exception {
        // The stream body is empty; its URL is only passed on to AudioService, never played here.
        String stream = serve("/stream.mp3", "");
        // The M3U and PLS files each list the stream titled "Live"; the empty M3U has a header
        // only, and no context matches the missing path, so HttpServer answers it with 404.
        String m3u = serve("/live.m3u", "#EXTM3U\n#EXTINF:-1,Live\n" + stream + "\n");
        String pls = serve("/live.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\nTitle1=Live\n");
        String empty = serve("/empty.m3u", "#EXTM3U\n");
        String missing = m3u.replace("live.m3u", "missing.m3u");
        for (int row : ROWS) {
            AudioActivity page = open(row);
            Playlist playlist = page.getCurrentPlaylist();
            // A null view reaches the list's click listener directly; position 1 is a plain track,
            // so the page must start AudioService with its URL at once.
            list(page).performItemClick(null, 1, 1);
            Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(playlist.tracks.get(1).url, play.getStringExtra(AudioService.EXTRA_URL));

            for (String link : new String[] {m3u, pls}) {
                // Replacing track 0 of the playlist object the page holds with a "playlist" link
                // makes the tap download and parse it asynchronously, hence the polling.
                playlist.tracks.set(0, new AudioItem("Live", "", link, "playlist"));
                list(page).performItemClick(null, 0, 0);
                waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
                play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                // Both formats must resolve to the first stream and pass the title taken from the
                // file.
                assertEquals(stream, play.getStringExtra(AudioService.EXTRA_URL));
                assertEquals("Live", play.getStringExtra(AudioService.EXTRA_TITLE));
            }
            // Each pair is a link and the exact toast text expected for it; after the toast no
            // service may have started.
            String[][] failures = {{missing, "Unable to download " + missing}, {empty, "Nothing to play in " + empty}};
            for (String[] failure : failures) {
                playlist.tracks.set(0, new AudioItem("Live", "", failure[0], "playlist"));
                // Cleared before each tap so waitFor sees this tap's toast rather than the
                // previous pair's.
                ShadowToast.reset();
                list(page).performItemClick(null, 0, 0);
                waitFor(() -> ShadowToast.getLatestToast() != null);
                assertEquals(failure[1], ShadowToast.getTextOfLatestToast());
                assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            }
        }

        // Two pages are opened in turn; a tap on the first page must still put the first page's
        // playlist title in the notification, not the title of the one opened last.
        AudioActivity first = open(1);
        open(2);
        list(first).performItemClick(null, 1, 1);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Registers media info for the played URL, 60000 ms long with no preparation delay, so the
        // shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringExtra(AudioService.EXTRA_URL)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The service is built from the captured play intent and started by hand; its last
        // foreground notification is then read.
        Notification shown = shadowOf(Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get())
                .getLastForegroundNotification();
        assertEquals(first.getCurrentPlaylist().title, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static String dialogText(Dialog dialog) {
        // ProgressDialog and the info dialog both show their text in the standard
        // android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void longPressShowsTheTrackInfoOrSaysItCannot() throws Exception {
        for (int row : ROWS) {
            AudioActivity page = open(row);
            Playlist playlist = page.getCurrentPlaylist();
            String url = playlist.tracks.get(1).url;
            // Metadata is keyed by a DataSource built with an empty header map; the page's lookup
            // must produce the same key for these values to be found.
            DataSource source = DataSource.toDataSource(url, new HashMap<>());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

            // Calling the long-click listener directly; a ProgressDialog must show at once, and
            // waitFor then waits until another dialog replaces it.
            list(page).getOnItemLongClickListener().onItemLongClick(list(page), null, 1, 1);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            String text = dialogText(ShadowDialog.getLatestDialog());
            // startsWith allows more lines after Year; the title line comes from the track itself.
            assertTrue(text, text.startsWith(playlist.tracks.get(1).title + "\nArtist: The Band\nAlbum: First\nYear: 1999"));

            // Track 0 has no metadata registered; one idle is enough, and every field prints
            // empty.
            list(page).getOnItemLongClickListener().onItemLongClick(list(page), null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            text = dialogText(ShadowDialog.getLatestDialog());
            assertTrue(text, text.startsWith(playlist.tracks.get(0).title + "\nArtist: \nAlbum: \nYear: "));

            // Same type as track 1 but a new URL with only the artist registered, so Album and
            // Year print empty.
            playlist.tracks.set(0, new AudioItem("Solo", "", url + "?solo", playlist.tracks.get(1).type));
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url + "?solo", new HashMap<>()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            list(page).getOnItemLongClickListener().onItemLongClick(list(page), null, 0, 0);
            waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            text = dialogText(ShadowDialog.getLatestDialog());
            assertTrue(text, text.startsWith("Solo\nArtist: The Band\nAlbum: \nYear: \n"));

            // Registering an exception makes the retriever throw for track 1's URL; the page must
            // then toast and create no dialog under id 3.
            ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
            list(page).getOnItemLongClickListener().onItemLongClick(list(page), null, 1, 1);
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(page).getDialogById(3));
            // Cleared so the next row's waitFor does not pass on this toast.
            ShadowToast.reset();
        }
    }
}
