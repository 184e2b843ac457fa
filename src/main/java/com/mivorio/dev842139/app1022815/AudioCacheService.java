/*
 * Keeps an in-memory audio download cache map for one selected cache file and coordinates
 * background workers through local broadcasts. Requests arrive as start-command intents or as
 * direct calls on the bound service. Downloads go to FileDownloader, saves to AudioCacheSaver and
 * loads to AudioCacheLoader, while finished downloads tagged with another cache file go to
 * AudioCacheUpdater. Four inner receivers take those workers' result broadcasts, update the map
 * and the pending-download set, and re-broadcast AudioCache events. A foreground notification is
 * held while downloads are counted active; when the count reaches zero, changed data is saved and
 * the notification is removed.
 */
package com.mivorio.dev842139.app1022815;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most accessors return a neutral value ("", false or CacheItem.empty()) when the map is null,
 * which is the state onDestroy leaves behind.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Passed to every AudioCacheMap this service creates or adopts. It turns a deletion report
     * into a DELETED broadcast, or into an ERROR broadcast whose localized message contains the
     * path. It is declared above the cache field so it is already set when that field's
     * initializer runs.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener =
            new AudioCacheMap.CacheDeleteListener() {
                @Override
                public final void onDeleted(String key, String path, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Field initializers run in order, so at this point statusBroadcaster, declared further down,
     * is still null; onCreate attaches it afterwards.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Name-to-map registry shared by every instance in the process. It is created lazily by
     * registerCache, so it stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * An empty value means no cache file is selected yet. setCurrentFile then adopts the current
     * data under the first name it is given.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or "" when there is none. Saver results for any other name are
     * ignored, and a second request for the same name is dropped until this value is cleared.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or "" when there is none; it is matched against loader results
     * in the same way savingFileName is matched against saver results.
     */
    private String loadingFileName;
    /**
     * When non-empty, this file is loaded as soon as the current save ends, whether the save
     * finished, was cancelled or failed.
     */
    private String pendingFileName = "";
    /**
     * Stamped on every status change and after loads. Example: change at 1000 and save
     * acknowledged at 1200 means no save is needed; a new change at 1300 makes hasChangedSinceSave
     * true again.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED result matching savingFileName arrives, not when the save is
     * requested.
     */
    private long lastSaveTime;
    private AudioCacheController.StatusListener statusListener;
    /**
     * Keys whose download is in flight. The set is held as null rather than empty, and every
     * removal path sets it back to null once the last key is gone.
     */
    private Set<String> pendingDownloads;
    /**
     * Rises once for each foreground notification start, falls on terminal download results, and
     * is clamped at zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Value passed as the first constructor argument of every AudioCacheMap created here.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder object that wraps this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, instead of onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder, so the rest of onCreate always
        // works on a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here rather than at the field declaration because statusBroadcaster is
        // initialized after cache.
        cache.statusListener = statusBroadcaster;
        // Each receiver is registered only while its field is null. onDestroy unregisters each one
        // and nulls the field, so registrations stay paired.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1022815.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app1022815.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app1022815.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app1022815.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1022815.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1022815.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app1022815.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1022815.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // From here on, savingFileName holds "" rather than null, so equals checks against it
            // compare with an empty name.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1022815.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app1022815.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app1022815.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1022815.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // loadingFileName starts as "" here for the same reason.
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1022815.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app1022815.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1022815.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before cache is nulled further down. Their handlers
        // dereference cache without a null check, so no broadcast may reach them after that point.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cache is set to null, because saveCache returns at once when there
        // is no map. It registers the current map under currentFileName and starts the saver if
        // anything changed.
        saveIfChanged();
        // The map may stay reachable through the static registry, so its callbacks are detached to
        // stop it from reaching this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action. START only brings the service up, and SET_ITEM does
     * nothing. START_NOT_STICKY means a killed service is not restarted without a new start
     * intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev842139.app1022815.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.mivorio.dev842139.app1022815.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // saveCache returns without doing anything.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, a save is requested only when a change is newer than the
            // last acknowledged save; otherwise the save is unconditional.
            if (!intent.getBooleanExtra("com.mivorio.dev842139.app1022815.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev842139.app1022815.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev842139.app1022815.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev842139.app1022815.AudioCache.action.DOWNLOAD")) {
            // In DOWNLOAD requests the map key is the source URI itself.
            String key = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.mivorio.dev842139.app1022815.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1022815.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1022815.extra.AUTOPLAY_INTENT");
            // The boolean result of downloadFile is not used here; outcomes reach listeners
            // through broadcasts.
            downloadFile(key, force, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev842139.app1022815.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI");
            // The deletion result is likewise left to the DELETED and ERROR broadcasts.
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Every call increments the counter and re-posts under the same id, so a single notification
     * stands for all active downloads. Each call must be matched by one decrement in a receiver.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveCache(currentFileName);
        }
    }

    /**
     * A strict comparison, so a change and a save stamped in the same millisecond count as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Does nothing for an empty name or a null map. A name equal to savingFileName is dropped
     * while that save is in flight. The map is registered under the name first, so
     * getCache(fileName) finds it once the saver is started. ContextCompat uses
     * startForegroundService on API 26 and later.
     */
    private void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.FILENAME", fileName);
        // Set before the service starts, so any request for the same name that arrives before the
        // saver reports back is dropped.
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Unlike saveCache, this does not need a map. The result comes back through
     * AudioCacheLoaderReceiver, and a second request for a name already loading is ignored.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // A load started for the file named in pendingFileName consumes it, so the saver receiver
        // will not start the same load again.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * This delegate and the three that follow are no-ops once onDestroy has nulled the map.
     */
    public final void updateProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void updateItem(String key, int progress, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.update(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemComplete(String key, boolean complete) {
        if (cache != null) {
            cache.setCached(key, complete);
        }
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file exists, or when
     * a download was dispatched. Returns false for a null map, an empty key or unavailable
     * storage. The pending check comes first, so a key already in flight returns true before
     * anything else is tested; isPending itself handles a null key.
     */
    public final boolean downloadFile(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true; // File is already being downloaded, no need to dispatch another file downloader.
        }

        if (cache == null || key == null || key.length() <= 0) {
            return false;
        }

        // force skips this shortcut. A key flagged cached whose file no longer exists also falls
        // through and is downloaded again.
        if (!force && cache.isCached(key)) {
            String filename = cache.getPath(key);
            File file = new File(filename);
            if (file.exists()) {
                // Status READY fires the status listener, which stamps lastChangeTime.
                cache.setStatus(key, CacheItem.ItemStatus.READY);
                broadcastAlreadyInCache(key, filename);
                return true;
            }
        }

        if (StorageUtils.isStorageAvailable()) {
            // The status is set before the download is dispatched, so listeners see QUEUED even if
            // the downloader reports quickly.
            cache.setStatus(key, CacheItem.ItemStatus.QUEUED);

            File cacheDir = new File(cache.getCacheDirectory());

            // Attempt to create the cache directory.
            if (!cacheDir.exists()) {
                // The result of mkdirs is ignored. If the directory still cannot be created, the
                // failure surfaces through the downloader's result.
                cacheDir.mkdirs();
            }

            // A new file name is recorded for every download. TO_PATH is then read back through
            // getPath, so it is whatever the map derives from that name.
            String path = cache.createFileName(key);
            cache.setFileName(key, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.dev842139.app1022815.extra.TO_PATH", cache.getPath(key));
            intent.putExtra("com.mivorio.dev842139.app1022815.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev842139.app1022815.extra.AUTOPLAY", autoplay);
            // Tags the request with the cache file selected now. FileDownloaderReceiver compares
            // this tag with currentFileName to decide whether the result must be forwarded.
            intent.putExtra("com.mivorio.dev842139.app1022815.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.mivorio.dev842139.app1022815.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.mivorio.dev842139.app1022815.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The dispatched request always carries OVERWRITE false, whatever the force argument
            // was.
            intent.putExtra("com.mivorio.dev842139.app1022815.extra.OVERWRITE", false);
            ArrayList<String> errorMimeTypes = new ArrayList<String>();
            // Responses of type text/html are listed as unacceptable for an audio download.
            errorMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev842139.app1022815.extra.UNACCEPTABLE_MIME_TYPES", errorMimeTypes);

            // The counter increment and the foreground start happen before the downloader starts,
            // so the terminal broadcast cannot decrement first.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(intent);

            // Marks the key as in flight, so a repeated request returns early at the isPending
            // check.
            addPendingDownload(key);

            return true;
        }

        return false;
    }

    public final void setStatusListener(AudioCacheController.StatusListener listener) {
        statusListener = listener;
    }

    public final String getCachePath() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    /**
     * The broadcast helpers below all add the DEFAULT category. Those that concern one download
     * carry the key as FROM_URI and the local file as TO_PATH.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1022815.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1022815.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1022815.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the cache file name rather than a download key.
     */
    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1022815.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1022815.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, for failures that have no text.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1022815.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE holds a download key or a cache file name, depending on the caller.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1022815.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev842139.app1022815.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty or null key is ignored. A null map removes the entry for that key instead of
     * storing it.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheRegistry.put(key, cache);
            } else {
                cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, an unregistered key, or a registry that was never created.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(key);
            }
        }
        return null;
    }

    /**
     * Persists a per-file flag in the private "AudioCacheService" preferences under "notfound_"
     * plus the name. apply writes asynchronously, and the flag survives restarts.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Read by mergeAndDelete so that a flagged name is never requested again.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }

        final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (settings != null) {
            return settings.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * With no registered map for fileName, a fresh one (with useCurrentData, the current one) is
     * registered and filled by an asynchronous load; otherwise the registered map is reused, rebound to this service's listeners and, if
     * useCurrentData is set, merged with the current data. currentFileName changes in both cases.
     */
    private void switchToFile(String fileName, boolean useCurrentData) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            if (!useCurrentData || cache == null) {
                cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            cache.statusListener = statusBroadcaster;
            registerCache(fileName, cache);
            // If this name is already loading, loadCache ignores the request. The map just
            // registered is the one the later LOADED result is matched against.
            loadCache(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusBroadcaster;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the active one.
            if (useCurrentData && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFileName = fileName;
    }

    private void saveCurrentCache() {
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * fileName must be non-null. With the same name as now, nothing happens. With no current name,
     * the existing data is adopted under the new name. Otherwise the old file is saved first and
     * the switch uses a fresh or registered map. Example: current "a", call with "b": "a" is
     * registered and saved, then "b" is taken from the registry or created and loaded.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        if (cache != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchToFile(fileName, true);
                return;
            }
            saveCurrentCache();
        }
        // Also reached when the map is null; the switch then creates a fresh map, because there is
        // no current data to keep.
        switchToFile(fileName, false);
    }

    /**
     * fileName must be non-null. Names flagged as not found, and the current file itself, are
     * skipped. The loader runs with MERGE_AND_DELETE, and its result is handled in
     * AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (!isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev842139.app1022815.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev842139.app1022815.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // With no map, callers get CacheItem.empty() instead of null.
        return CacheItem.empty();
    }

    /**
     * Returns true whenever the key is marked cached, even if its path is empty or the file is
     * already gone. The file is deleted asynchronously. The callback updates the map that was
     * current when the task was started. A file already missing only clears the cached flag.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (StorageUtils.isStorageAvailable()) {
                if (cache.isCached(key)) {
                    String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            final String filename = path;
                            final AudioCacheMap map = cache;
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        map.setCached(key, false);
                                        // After a successful delete the item is returned to READY,
                                        // and the status listener stamps a change so the next
                                        // conditional save writes it.
                                        map.setStatus(key, CacheItem.ItemStatus.READY);
                                        broadcastDeleted(key, filename);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.ItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shorthand for a normal request: it does not force, does not autoplay and sends no autoplay
     * intent.
     */
    public final boolean download(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; any other status is ignored. Counters are
     * not touched here, because the downloader's CANCELLED broadcast does that in
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.ItemStatus status = cache.getStatus(key);
            if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.mivorio.dev842139.app1022815.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev842139.app1022815.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev842139.app1022815.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final String getCachedPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // ArraySet keeps the small set compact; adding a key twice has no effect.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Built once and reused, so each progress update changes the same builder. setOnlyAlertOnce
     * keeps repeated updates from alerting again, and setOngoing keeps the notification from being
     * swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every status change stamps lastChangeTime, which is what makes saveIfChanged save. It then
     * broadcasts STATUS_CHANGE, with the status name and the key in FILE, and finally forwards the
     * change to the external listener if one is set.
     */
    private AudioCacheController.StatusListener statusBroadcaster =
            new AudioCacheController.StatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem.ItemStatus status) {
                    lastChangeTime = System.currentTimeMillis();
                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev842139.app1022815.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev842139.app1022815.extra.STATUS", status.name());
                    intent.putExtra("com.mivorio.dev842139.app1022815.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);

                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, status);
                    }
                }
            };

    /**
     * Handles downloader results. A result is applied only if it belongs to the current cache file
     * or names a key the active map already holds. Keys in flight and the download counter are
     * adjusted only for the current file or for pending keys.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.AUDIO_CACHE_FILENAME");
            // Null-safe comparison, because results from untagged requests carry no file name.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);

            if ("com.mivorio.dev842139.app1022815.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADING);
                        // Re-adding a key is harmless. It makes a download the map knows but this
                        // instance did not dispatch count as pending.
                        addPendingDownload(key);

                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev842139.app1022815.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.mivorio.dev842139.app1022815.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.mivorio.dev842139.app1022815.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.TO_PATH");
                    // A forwarded result is played and broadcast when AudioCacheUpdater's SAVED
                    // comes back, not here as well.
                    boolean forwarded = !isCurrentFile && fileName != null && !fileName.isEmpty()
                            && path != null && !path.isEmpty();
                    // A forwarded result still updates the active map when that map holds the key.
                    if (isCurrentFile || cache.contains(key)) {
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);

                        // A cancelled PendingIntent is ignored, so a stale autoplay target does
                        // not stop the rest of the bookkeeping.
                        if (!forwarded && intent.getBooleanExtra("com.mivorio.dev842139.app1022815.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1022815.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the key is removed, because the removal below would make
                        // isPending false.
                        boolean wasActiveFile = isCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (!forwarded) {
                            broadcastDownloaded(key, path);
                        }

                        // Only active downloads decrement the counter. At zero, changed data is
                        // saved and stopForeground(true) removes the notification.
                        if (wasActiveFile) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A finished download that was requested for another cache file is forwarded
                    // to AudioCacheUpdater with that file's name, so the item is recorded in the
                    // file it belongs to, not only in the map now active. All extras of the
                    // downloader broadcast, including AUTOPLAY and AUTOPLAY_INTENT, are copied to
                    // the forwarded request.
                    if (forwarded) {
                        Intent updaterIntent = new Intent("com.mivorio.dev842139.app1022815.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);

                        updaterIntent.putExtras(intent.getExtras());
                        // Values put after putExtras overwrite the copied ones. KEY and PATH
                        // restate FROM_URI and TO_PATH under the names AudioCacheUpdaterReceiver
                        // reads.
                        updaterIntent.putExtra("com.mivorio.dev842139.app1022815.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.mivorio.dev842139.app1022815.extra.KEY", key);
                        updaterIntent.putExtra("com.mivorio.dev842139.app1022815.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }

            if ("com.mivorio.dev842139.app1022815.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.contains(key)) {
                        // Missing byte counts default to 0. With a total of 0, the progress bar
                        // has no range.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev842139.app1022815.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev842139.app1022815.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.TO_PATH");
                        // Show only the last path segment in the notification.
                        String name = "";
                        if (path != null) {
                            name = path;
                            // Example: "dir/sub/track.mp3" gives "track.mp3", and "a\\b.mp3" gives
                            // "b.mp3" through the backslash fallback. A path with neither
                            // separator is shown whole.
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                name = path.substring(i + 1);
                            }
                        }
                        // The casts keep only the low 32 bits, so byte counts above
                        // Integer.MAX_VALUE do not survive.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so it replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.mivorio.dev842139.app1022815.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.contains(key)) {
                        // The CANCELLED status is recorded for any known key, but the counter
                        // moves only for the current file or for pending keys.
                        cache.setStatus(key, CacheItem.ItemStatus.CANCELLED);

                        if (isCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev842139.app1022815.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.contains(key)) {
                        cache.setStatus(key, CacheItem.ItemStatus.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.ERROR_MESSAGE");
                        // A non-empty message is passed on with the key; otherwise the generic
                        // ERROR broadcast is sent.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(key, message);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles saver results. Only results whose FILENAME equals savingFileName count. Each of the
     * three outcomes clears savingFileName, so the next save can start, and then starts any load
     * waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app1022815.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped on arrival, so any change made after this moment makes
                    // hasChangedSinceSave true again.
                    lastSaveTime = System.currentTimeMillis();

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev842139.app1022815.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev842139.app1022815.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev842139.app1022815.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save is reported as CANCELLED with the file name, and
                    // lastSaveTime is left unchanged.
                    broadcastCancelled(fileName);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev842139.app1022815.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader results. An ordinary load works with the map registered under the file name,
     * while MERGE_AND_DELETE folds another file's entries into the active map and removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app1022815.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // In merge mode, the map registered under fileName takes in the active map's
                    // data and becomes active. It is re-registered under currentFileName, and the
                    // source file, its registry entry and future merges of it are all removed.
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app1022815.extra.MERGE_AND_DELETE", false)) {

                        AudioCacheMap merged = null;
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap newCache = AudioCacheService.getCache(fileName);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusBroadcaster;
                                if (newCache != cache && cache != null) {
                                    newCache.merge(cache);
                                }
                                cache = newCache;
                                // Stored under the current name, so a later save of the current
                                // file writes the merged map.
                                AudioCacheService.registerCache(currentFileName, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete callback ignores the outcome.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }

                                // Flagged so mergeAndDelete will not request this file again, even
                                // if the delete above failed.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                                merged = newCache;
                            }
                        }

                        // Stamping a change makes the next conditional save write the merged data
                        // into the current file. LOADED carries the name of the merged source.
                        if (merged != null) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else {
                        // An ordinary load is applied only if its file is still the current one; a
                        // result for any other file only ends its load.
                        if (fileName.equals(currentFileName)) {
                            // Adopts the map registered under the current name. If that is a
                            // different object from the active map, it first merges the active
                            // map's data into it.
                            switchToFile(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev842139.app1022815.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FILENAME");
                // Only a load that is still in flight is reported; stale results are dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.mivorio.dev842139.app1022815.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FILENAME");

                // In merge mode a missing file is only flagged, so it is not retried; no broadcast
                // is sent. A null name is ignored by markNotFound.
                if (intent.getBooleanExtra("com.mivorio.dev842139.app1022815.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev842139.app1022815.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.FILENAME");
                // In merge mode, load errors are dropped without a broadcast or any state change.
                if (!intent.getBooleanExtra("com.mivorio.dev842139.app1022815.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results for downloads forwarded to AudioCacheUpdater. SAVED runs any autoplay intent
     * and always broadcasts DOWNLOADED. Keys in flight and the counter are adjusted only when the
     * key is pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app1022815.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.PATH");

                    if (intent.getBooleanExtra("com.mivorio.dev842139.app1022815.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1022815.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Unlike the downloader receiver, the current-file tag is not consulted here;
                    // only the pending set decides.
                    boolean wasActiveFile = isPending(key);
                    if (wasActiveFile) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is still broadcast for keys this instance did not track, so
                        // listeners learn about every forwarded completion.
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // A cancelled or failed update only releases the pending key and the counter; neither
            // case sends a broadcast.
            if ("com.mivorio.dev842139.app1022815.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev842139.app1022815.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app1022815.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
}
