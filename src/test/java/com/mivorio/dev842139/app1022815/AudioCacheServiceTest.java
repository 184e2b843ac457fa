/*
 * Runs AudioCacheService under Robolectric against a local HTTP server that serves every path as
 * two 20000-byte halves. setUp starts and binds the service before each test. Tests drive it
 * through start intents and the AudioCacheController from its binder, then run the services it
 * starts (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) by hand with
 * run(), in the order they were started. Results are checked through the got, changes and heard
 * lists, notifications, sent broadcasts and files on disk. These lists and the midway hook are
 * shared by the receiver, the server handler and the tests.
 */
package com.mivorio.dev842139.app1022815;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app1022815.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name the service uses.
     */
    private static final String P = "com.mivorio.dev842139.app1022815.";
    /**
     * Every served file is 2 × CHUNK = 40000 bytes, which the size and progress assertions expect.
     */
    private static final int CHUNK = 20000;
    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts as "AudioCache.DOWNLOADED", PROGRESS and STATUS_CHANGE apart. */
    private final List<String> got = new ArrayList<>();
    /**
     * The STATUS extra of each STATUS_CHANGE broadcast, in arrival order.
     */
    private final List<String> changes = new ArrayList<>();
    /**
     * Statuses passed to the controller's status listener; compared with changes to show that both
     * report the same sequence.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Overwritten at each PROGRESS broadcast, so it holds the notification as it stood at the last
     * one.
     */
    private Notification progressShown;
    private HttpServer server;
    /** Run by the server between the two halves of each file. */
    private volatile Runnable midway = () -> { };
    private ServiceController<AudioCacheService> sc;
    private AudioCacheController cache;

    // The map registry is static: each test uses file names of its own.
    @Before
    public void setUp() throws Exception {
        // The cache keeps its files on external storage, so the storage is reported mounted before
        // the service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work then runs at once on the calling thread, and tests need not
        // wait for worker threads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 picks a free port; download() reads it back to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // .html paths come back as text/html and everything else as audio/mpeg; the
            // unacceptable-type test relies on this.
            ex.getResponseHeaders().set("Content-Type",
                    ex.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            ex.sendResponseHeaders(200, 2 * CHUNK);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[CHUNK]);
                // Flushing pushes the first half to the client before midway runs, so a cancel
                // issued there lands in mid-download.
                out.flush();
                midway.run();
                out.write(new byte[CHUNK]);
            }
        });
        server.start();
        sc = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START"))
                .create().startCommand(0, 1);
        // onBind returns a ServiceBinder, whose service object is used as the
        // AudioCacheController.
        cache = (AudioCacheController) ((ServiceBinder<?>) sc.get().onBind(new Intent())).getService();
        cache.setStatusListener((key, status) -> heard.add(status.name()));
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so broadcasts with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : ("AudioCache.DOWNLOADING AudioCache.DOWNLOADED AudioCache.ALREADY_IN_CACHE AudioCache.DELETED "
                + "AudioCache.SAVED AudioCache.LOADED AudioCache.ERROR AudioCache.STATUS_CHANGE FileDownloader.PROGRESS "
                + "FileDownloader.CANCELLED AudioCacheUpdater.SAVED").split(" ")) {
            // "AudioCache.DOWNLOADED" becomes P + "AudioCache.broadcast.DOWNLOADED"; each short
            // name holds a single dot.
            filter.addAction(P + a.replace(".", ".broadcast."));
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reverses the mapping above, so got holds the short names such as
            // "AudioCache.DOWNLOADED".
            String name = intent.getAction().replace(P, "").replace("broadcast.", "");
            if (name.endsWith("PROGRESS")) {
                progressShown = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
            } else if (name.endsWith("STATUS_CHANGE")) {
                changes.add(intent.getStringExtra(P + "extra.STATUS"));
            } else {
                got.add(name);
            }
        }
    };

    /** LocalBroadcastManager outlives the test: its receivers go with it. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        sc.destroy();
        server.stop(0);
    }

    private String download(String path) {
        // The full URL is the cache key the tests look items up by.
        String key = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // The autoplay PendingIntent sends a global "play" broadcast, which tests count through
        // shadowOf(app).getBroadcastIntents().
        sc.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", key)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, 2);
        return key;
    }

    private void command(String action, String extra, Object value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        // Boolean values go in as boolean extras and anything else as strings; both kinds of
        // command are sent this way.
        sc.withIntent(value instanceof Boolean ? intent.putExtra(extra, (Boolean) value) : intent.putExtra(extra, (String) value))
                .startCommand(0, 3);
    }

    /** Runs the next service the app started as Android would: created, then its intent handled. */
    private Service run(Class<? extends Service> type) throws Exception {
        // Takes the oldest pending started service, so run() calls must follow the order in which
        // the service under test started them.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Service service = Robolectric.buildService(type, intent).create().get();
        handle(service, intent);
        return service;
    }

    private static void handle(Service service, Intent intent) throws Exception {
        // Looked up on the service's own class, so each service run this way must declare
        // onHandleIntent itself; setAccessible allows calling it when it is not public.
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // Idling the main looper delivers work posted during the handling, such as local
        // broadcasts and status changes, before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadLandsInTheCacheWithProgressAndAutoplay() throws Exception {
        String key = download("/a.mp3");
        // The service is in the foreground from the moment a download is queued.
        assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
        run(FileDownloader.class);
        assertEquals(asList("AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED"), got);
        File file = new File(cache.getCachedPath(key));
        assertEquals(cache.getCachePath(), file.getParent());
        // Both halves arrived: 2 × 20000 = 40000 bytes.
        assertEquals(2 * CHUNK, file.length());
        assertTrue(cache.isCached(key));
        assertEquals(2 * CHUNK, progressShown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(cache.getFileName(key), progressShown.extras.getString(Notification.EXTRA_TEXT));
        // After the download the service leaves the foreground and its progress notification is
        // removed.
        assertTrue(shadowOf(sc.get()).isForegroundStopped());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
        // Index 0: the autoplay "play" broadcast is the first global broadcast of the test.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
        assertEquals(heard, changes);
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndGoesOnDeleteOrWhenLeastRecentlyUsed() throws Exception {
        String key = download("/a.mp3");
        run(FileDownloader.class);
        File file = new File(cache.getCachedPath(key));
        got.clear();
        // Same URL again: reported as ALREADY_IN_CACHE, and no FileDownloader is started.
        download("/a.mp3");
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(sc.get()).isForegroundStopped());
        command("DELETE", P + "extra.FROM_URI", key);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists() || cache.isCached(key));

        download("/a.mp3");
        run(FileDownloader.class);
        assertTrue(file.exists());
        // Adding as many new items as the default cache size pushes out the least recently used
        // one, the downloaded key, and deletes its file.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setItemStatus("k" + i, ItemStatus.QUEUED);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists() || cache.hasItem(key));
        assertEquals(asList("AudioCache.ALREADY_IN_CACHE", "AudioCache.DELETED", "AudioCache.DOWNLOADING",
                "AudioCache.DOWNLOADED", "AudioCache.DELETED"), got);
    }

    @Test
    public void unacceptableTypeIsAnErrorAndCancelStopsQueuedOrRunningDownloads() throws Exception {
        // Served as text/html, so the download ends in ERROR and leaves no file behind.
        String page = download("/page.html");
        run(FileDownloader.class);
        assertEquals(ItemStatus.ERROR, cache.getCacheItem(page).status);
        assertFalse(new File(cache.getCachedPath(page)).exists());

        String queued = download("/q.mp3");
        String running = download("/r.mp3");
        // Both downloads queue FileDownloader intents before any runs; the cancel intents queue
        // after them.
        Intent downloadQueued = shadowOf(app).getNextStartedService();
        Intent downloadRunning = shadowOf(app).getNextStartedService();
        cache.cancelDownload(queued);
        cache.cancelDownload(running);
        Intent cancelQueued = shadowOf(app).getNextStartedService();
        Intent cancelRunning = shadowOf(app).getNextStartedService();
        // One downloader instance gets all four intents by hand. The queued download's cancel
        // arrives before its download is handled, while the running one's cancel is sent from
        // midway, after the first half.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(cancelQueued, 0, 1);
        handle(downloader, downloadQueued);
        midway = () -> downloader.onStartCommand(cancelRunning, 0, 2);
        handle(downloader, downloadRunning);
        assertEquals(ItemStatus.CANCELLED, cache.getCacheItem(queued).status);
        assertEquals(ItemStatus.CANCELLED, cache.getCacheItem(running).status);
        // The partly written file of the cancelled running download is removed.
        assertFalse(new File(cache.getCachedPath(running)).exists());
        // The service passes DOWNLOADING on after the downloader's CANCELLED was queued.
        assertEquals(asList("AudioCache.DOWNLOADING", "AudioCache.ERROR", "FileDownloader.CANCELLED",
                "FileDownloader.CANCELLED", "AudioCache.DOWNLOADING"), got);
        assertTrue(shadowOf(sc.get()).isForegroundStopped());
    }

    @Test
    public void saveCacheWritesTheMapAndLoadCacheReadsItBack() throws Exception {
        cache.setCurrentFile("f");
        run(AudioCacheLoader.class);
        cache.updateItem("k", 5, ItemStatus.ERROR);
        // The first save finds changes and runs a saver in the foreground.
        command("SAVE_CACHE", P + "extra.ONLY_IF_CHANGED", true);
        assertNotNull(shadowOf(run(AudioCacheSaver.class)).getLastForegroundNotification());
        command("SAVE_CACHE", P + "extra.ONLY_IF_CHANGED", true);
        // Nothing changed since that save, so ONLY_IF_CHANGED starts no saver.
        assertNull(shadowOf(app).getNextStartedService());
        // Makes the next update land in a later millisecond than the save, so it counts as a
        // change.
        Thread.sleep(2);
        cache.updateItem("k", 7, ItemStatus.DOWNLOADED);
        command("SAVE_CACHE", P + "extra.ONLY_IF_CHANGED", true);
        run(AudioCacheSaver.class);
        cache.updateItem("k", 9, ItemStatus.ERROR);
        // Loading "f" again replaces the unsaved ERROR/9 with the saved DOWNLOADED/7.
        command("LOAD_CACHE", P + "extra.FILENAME", "f");
        run(AudioCacheLoader.class);
        assertEquals(ItemStatus.DOWNLOADED, cache.getCacheItem("k").status);
        assertEquals(7, cache.getCacheItem("k").progress);
        assertEquals(asList("AudioCache.ERROR", "AudioCache.SAVED", "AudioCache.SAVED", "AudioCache.LOADED"), got);
    }

    @Test
    public void currentFileSwitchesSavingAndLoadingAndOtherFilesMergeIn() throws Exception {
        cache.setItemStatus("before", ItemStatus.QUEUED);
        cache.setCurrentFile("a");
        // "before" survives loading "a" while "a" has no file yet.
        run(AudioCacheLoader.class);
        assertTrue(cache.hasItem("before"));
        // Switching runs a saver and then a loader; afterwards the map no longer holds "before".
        cache.setCurrentFile("b");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        assertFalse(cache.hasItem("before"));
        for (int i = 0; i < 2; i++) {
            command("LOAD_CACHE", P + "extra.FILENAME", "a");
            run(AudioCacheLoader.class);
        }
        cache.setItemStatus("after", ItemStatus.QUEUED);
        // Merges the items of "a" into the current map and deletes file "a".
        cache.mergeAndDelete("a");
        run(AudioCacheLoader.class);
        assertTrue(cache.hasItem("before") && cache.hasItem("after"));
        assertFalse(new File(app.getFilesDir(), "a").exists());
        cache.mergeAndDelete("missing");
        run(AudioCacheLoader.class);
        // Repeating both merges starts no service.
        cache.mergeAndDelete("a");
        cache.mergeAndDelete("missing");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(asList("AudioCache.ERROR", "AudioCache.SAVED", "AudioCache.ERROR", "AudioCache.LOADED"), got);
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        cache.setCurrentFile("c");
        run(AudioCacheLoader.class);
        // Queued while "c" is current, but the download runs only after the switch to "d".
        String key = download("/a.mp3");
        cache.setCurrentFile("d");
        run(FileDownloader.class);
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        assertNotNull(shadowOf(run(AudioCacheUpdater.class)).getLastForegroundNotification());
        assertFalse(cache.hasItem(key));
        // The result is written into file "c" by the updater, not into the current map.
        assertTrue(AudioCacheLoader.load(app, "c").isCached(key));
        assertTrue(got.containsAll(asList("AudioCacheUpdater.SAVED", "AudioCache.DOWNLOADED")));
        assertTrue(shadowOf(sc.get()).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherFileThatTheCurrentFileAlsoHoldsPlaysAndIsReportedOnce() throws Exception {
        cache.setCurrentFile("e");
        run(AudioCacheLoader.class);
        String key = download("/a.mp3");
        cache.setCurrentFile("g");
        // The current file "g" also holds the key, so the download is recorded in both files.
        cache.setItemStatus(key, ItemStatus.QUEUED);
        run(FileDownloader.class);
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        run(AudioCacheSaver.class);
        run(AudioCacheUpdater.class);
        assertTrue(cache.isCached(key) && AudioCacheLoader.load(app, "e").isCached(key));
        // The key is in two files, yet DOWNLOADED is broadcast once and "play" is sent once.
        assertEquals(1, got.stream().filter("AudioCache.DOWNLOADED"::equals).count());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());
        assertTrue(shadowOf(sc.get()).isForegroundStopped());
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String key = download("/a.mp3");
        run(FileDownloader.class);
        got.clear();
        cache.deleteCachedFile(key);
        // The service is destroyed while the delete is still pending; idling the looper afterwards
        // must still deliver DELETED.
        sc.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("AudioCache.DELETED"), got);
    }
}
