/*
 * Runs an Android service that keeps the active cache group, a map from remote audio URIs to local
 * cached files, and drives downloads, loads, saves and deletes through other services. Callers
 * switch groups or request downloads. The service starts FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater with intents, and learns their outcome through four local
 * broadcast receivers registered in onCreate. Groups are shared through a static registry keyed by
 * group file name, so a map can be reached by name with getCache. Status changes, downloads,
 * deletions and errors are re-broadcast locally. A foreground notification stays up while counted
 * downloads remain unfinished, and two timestamps decide whether the group needs saving.
 */
package com.garbenor.kicau_burung_kutilang;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Audio cache manager
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Process-wide registry of cache groups by file name, shared by all instances of this service.
     * It is null until the first registerCache call, so getCache returns null before then.
     * ConcurrentHashMap allows reads and writes from different threads without external locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives each status change after the local STATUS_CHANGE broadcast, only when it is
     * non-null.
     */
    private CacheStatusListener.StatusCallback externalListener;

    /**
     * Active cache group that every public query and update delegates to. The constructor creates
     * it, and onDestroy sets it to null; callers check for null before use.
     */
    private AudioCacheMap currentCache;
    /**
     * Empty means no group has been chosen yet. In that case setCurrentFile adopts the new group
     * with a merge, so entries gathered earlier carry over.
     */
    private String currentFileName = "";

    /**
     * Group name whose save is in flight. startSaver drops a second request for the same name, and
     * the saver receiver ignores results for any other name. It is reset to "" on each saver
     * result and in onCreate and onDestroy.
     */
    private String pendingSaveFile;
    /**
     * Group name whose load is in flight. startLoader drops duplicate requests for it. It is
     * cleared when a normal load reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for it.
     */
    private String pendingLoadFile;
    /**
     * Group whose load waits for a save. Any saver outcome passes a non-empty value to startLoader
     * and then clears it.
     */
    private String queuedFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose download this service counts toward foregroundCount. It is created lazily and set
     * back to null when it empties, so isPending stays cheap and null-safe.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of startForegroundNotification calls not yet balanced by onDownloadFinished. It is
     * clamped so it never goes below zero.
     */
    private int foregroundCount;

    // track modified cache
    private long lastChangeTime;
    /**
     * Both start at 0, so hasUnsavedChanges is false until markChanged runs. markSaved stamps the
     * save time only when the saver reports SAVED for the pending group, and the comparison is
     * strict.
     */
    private long lastSaveTime;

    /**
     * Given to every map this service creates or adopts. It turns a map's deletion result into a
     * DELETED broadcast, or into an ERROR broadcast carrying a localized message that names the
     * local path.
     */
    private AudioCacheMap.FileDeleteCallback fileDeleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // listen to cache item status change
    private CacheStatusListener.StatusCallback statusListener = new CacheStatusListener.StatusCallback() {
        @Override
        public void setStatus(final String file, final CacheItem.Status status) {
            // The change is stamped first so that a save triggered by a listener reaction already
            // sees unsaved changes. After that the change is broadcast, and last it is forwarded
            // to the external listener.
            markChanged();
            broadcastChange(status, file);
            if (externalListener != null)
                externalListener.setStatus(file, status);
        }
    };

    /**
     * Constructor
     */
    public AudioCacheService() {
        // The map made here has no status listener yet. onCreate keeps this map, because it is
        // neither null nor EMPTY, and attaches the listener there.
        currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteCallback);
    }

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Start an audio cache service in the foreground
     *
     * @param notification Notification
     */
    private void startForegroundNotification(Notification notification) {
        // The counter goes up before the call. startForeground with the same notification id
        // replaces the shown notification rather than adding a second one, so each call here must
        // be matched by exactly one onDownloadFinished.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Mark cache as changed, so it should be saved
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Notify audio cache updater service that a file has been added
     *
     * @param filename Filename of cache group to be saved
     * @param fromUri  Remote URI
     * @param toPath   Local path
     * @param intent   Intent
     */
    private void updateDownloaded(String filename, String fromUri, String toPath, Intent intent) {
        // Without a group name, or without both URI and path, nothing is sent, so the updater is
        // never started for incomplete data.
        if ((null == filename) || filename.isEmpty())
            return;
        if ((null == fromUri) || fromUri.isEmpty() || (null == toPath) || toPath.isEmpty())
            return;
        // Explicit component intent carrying the SET_DOWNLOADED action, so only AudioCacheUpdater
        // receives it.
        Intent updateIntent = new Intent("com.garbenor.kicau_burung_kutilang.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (null != intent) {
            // The downloader broadcast's extras are copied first, so the three puts below override
            // any keys of the same name.
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra("com.garbenor.kicau_burung_kutilang.extra.AUDIO_CACHE_FILENAME", filename);
        updateIntent.putExtra("com.garbenor.kicau_burung_kutilang.extra.KEY", fromUri);
        updateIntent.putExtra("com.garbenor.kicau_burung_kutilang.extra.PATH", toPath);
        // On API 26 and later a service started this way must call startForeground within a few
        // seconds, or the system stops it.
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Save current cache group if it has unsaved changes
     */
    private void saveCacheIfChanged() {
        // Saves only when the timestamps show changes. startSaver still skips the call if the same
        // group is already being saved.
        if (hasUnsavedChanges()) {
            startSaver(this.currentFileName, this.currentCache);
        }
    }

    /**
     * Register cache group
     *
     * @param fileName cache group filename
     * @param map      cache map
     */
    public static void registerCache(final String fileName, final AudioCacheMap map) {
        // Names that are null or empty are ignored. The registry is created before the null-map
        // check, so even an unregister call creates it.
        if (null == fileName || fileName.length() <= 0)
            return;
        if (null == cacheMaps)
            cacheMaps = new ConcurrentHashMap<>();
        // A null map works as an unregister for that name.
        if (null == map) {
            cacheMaps.remove(fileName);
            return;
        }
        cacheMaps.put(fileName, map);
    }

    /**
     * Get cached map
     *
     * @param fileName cache group filename
     * @return cache map
     */
    @Nullable
    public static AudioCacheMap getCache(final String fileName) {
        // Returns null for an empty name, before any registration, or when the name was never
        // registered or has since been removed.
        if (null == fileName || fileName.length() <= 0 || null == cacheMaps)
            return null;
        return cacheMaps.get(fileName);
    }

    /**
     * Mark cache group as not found
     *
     * @param context  Context
     * @param fileName cache group filename
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        // The flag lives in the private preferences file "AudioCacheService" under "notfound_"
        // plus the group name. prefetchCache reads it to skip that group. apply writes it
        // asynchronously.
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Start audio cache saver for a cache group
     *
     * @param filename cache group file name
     * @param map      cache group to save
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // A second save of the group already in flight is dropped until the saver reports SAVED,
        // CANCELLED or ERROR. Before onCreate, pendingSaveFile is null, and equals(null) is false,
        // so the first request passes.
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(this.pendingSaveFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts, so the group can be looked up through
        // getCache by the name sent in the intent.
        registerCache(filename, map);
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME", filename);
        // Set before starting the saver, so any result broadcast already finds the name to match
        // against.
        pendingSaveFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Switch to cache group
     *
     * @param fileName cache group filename
     * @param merge    true to merge from previous group, otherwise false
     */
    private void setCurrentCache(String fileName, boolean merge) {
        // There are two paths. An unregistered group gets a fresh empty map that is registered at
        // once, and its stored contents are requested from the loader. A registered group's map is
        // adopted directly.
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            // The fresh map starts empty, and the previous group's entries are not carried into
            // it. When LOADED arrives for this group, the loader receiver calls back here with
            // merge set to true.
            currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteCallback);
            currentCache.statusListener = statusListener;
            registerCache(fileName, currentCache);
            startLoader(fileName);
        }
        else {
            // Callbacks are reattached because a registered map may have been created elsewhere or
            // had them cleared by onDestroy. Without this, its status changes would not reach this
            // service.
            newCache.fileDeleteCallback = fileDeleteCallback;
            newCache.statusListener = statusListener;
            // Merges only on request and only between different maps. For example, on LOADED for
            // the current group: if the registry now holds a map other than the placeholder, the
            // placeholder's entries are pulled into it. If it still holds the placeholder, nothing
            // is merged.
            if (merge && currentCache != null && newCache != currentCache)
                newCache.mergeFrom(currentCache);
            currentCache = newCache;
        }
        // Set after either branch, so currentFileName names the group that currentCache now holds.
        this.currentFileName = fileName;
    }

    /**
     * Start audio cache loader if requested
     *
     * @param fileName cache group file name
     */
    void startLoader(String fileName) {
        // Empty names, and a repeat of the load already in flight, are dropped.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.pendingLoadFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME", fileName);
        pendingLoadFile = fileName;
        // The loader is started with plain startService, unlike the saver and the updater.
        startService(intent);
        // A queued request for this same group is now satisfied, so the queue is cleared.
        if (fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * Save cache associated with file name
     *
     * @param fileName cache group file name
     */
    private void saveCache(String fileName) {
        // Passes the active map whatever name is given. The SAVE_CACHE command may therefore write
        // the current map under a name supplied in its intent.
        startSaver(fileName, currentCache);
    }

    /**
     * Add pending download
     *
     * @param fromUri remote URI to be downloaded
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        // A set, so adding a URI that is already pending changes nothing.
        pendingDownloads.add(fromUri);
    }

    /**
     * Remove pending download
     *
     * @param fromUri remote URI
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            // Dropping the emptied set back to null keeps the same state as before any download.
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Leave the foreground once no download is running; saves changed cache first
     */
    private void onDownloadFinished() {
        // When the count reaches zero, changed data is saved, then the notification is removed.
        // For example, two downloads raise the count to 2. The first finish leaves 1 and the
        // notification stays. The second finish brings it to 0, saves, and stops foreground.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Extract file name from a path
     *
     * @param path local path
     * @return file name, or empty string if path is null
     */
    static String extractFileNameFromPath(String path) {
        // A null path gives "", so callers can use the result as notification text without a
        // check.
        if (path == null)
            return "";
        // The last forward slash wins. A backslash is looked for only when there is no forward
        // slash at all.
        int index = path.lastIndexOf('/');
        if (index < 0)
            index = path.lastIndexOf('\\');
        // For example, "/data/audio/song.mp3" gives "song.mp3", and "a\b.mp3" gives "b.mp3". A
        // path with no separator is returned unchanged, and a trailing separator gives "".
        if (index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }

    /**
     * Update cache item's download/accessed state
     *
     * @param fromUri remote URI
     * @param enable  true if to set as accessed, otherwise false
     */
    public void setAccessed(String fromUri, boolean enable) {
        // Silently does nothing once onDestroy has cleared the active map.
        if (currentCache != null)
            currentCache.setAccessed(fromUri, enable);
    }

    /**
     * Download remote file to local cache
     *
     * @param fromUri        Remote URI
     * @param overwrite      true to overwrite local cache, otherwise false
     * @param autoplay       true to autoplay local file once downloaded
     * @param autoplayIntent Pending intent for autoplaying
     * @return true if local cache is available or a download is pending or started, otherwise false
     */
    public boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true without starting a second download. Past this check
        // the foreground notification is always started and counted; the returns that start no
        // download end it again through onDownloadFinished.
        if (isPending(fromUri))
            return true;
        // Shown with empty text. PROGRESS broadcasts later fill in the file name and progress bar
        // on the same notification id.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        // Each early return below ends the foreground session it just opened, so foregroundCount
        // stays balanced.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            onDownloadFinished();
            return false;
        }
        // item already cached and local file still exists?
        if (!overwrite && currentCache.isCached(fromUri)) {
            // An entry whose file has been removed from disk falls through and is downloaded
            // again.
            String cachedPath = currentCache.getCachedPath(fromUri);
            if (new File(cachedPath).exists()) {
                // Resetting to READY notifies the status listener, which stamps a change and
                // broadcasts STATUS_CHANGE.
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, cachedPath);
                onDownloadFinished();
                return true;
            }
        }
        // Without a connection no download is queued, and the call ends with false after balancing
        // the counter.
        if (NetworkUtils.isConnected()) {
            // QUEUED is set before the downloader starts, so cancelDownload accepts the URI right
            // away.
            currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
            // The result of mkdirs is not checked; an existing directory is fine.
            new File(currentCache.getCacheDirectory()).mkdirs();
            String toPath = currentCache.createDownloadPath(fromUri);
            // The local path is recorded in the map before the download starts, so getCachedPath
            // already returns it while the download is running.
            currentCache.setPath(fromUri, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FROM_URI", fromUri);
            intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.TO_PATH", currentCache.getCachedPath(fromUri));
            intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.AUTOPLAY", autoplay);
            // Tags the download with the current group. The receiver compares this tag with
            // currentFileName to decide whether the result belongs to the active group or must go
            // to the updater.
            intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader receives OVERWRITE as false in every case. The overwrite argument
            // only decides whether the already-cached shortcut above is skipped.
            intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            // Responses of type text/html are listed as unacceptable, so a page served in place of
            // audio is not treated as a valid download.
            intent.putStringArrayListExtra("com.garbenor.kicau_burung_kutilang.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // Marked pending only after the service starts. The foreground count stays raised
            // until a downloader or updater result for this URI calls onDownloadFinished.
            addPendingDownload(fromUri);
            return true;
        }
        onDownloadFinished();
        return false;
    }

    /**
     * Request to download file without overwriting and without autoplay
     *
     * @param fromUri remote URI
     * @return result of requestDownload
     */
    public boolean download(String fromUri) {
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Request to cancel file download
     *
     * @param fromUri remote URI
     */
    public void cancelDownload(final String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
            return;
        // Only QUEUED or DOWNLOADING items get a cancel request. Other states are ignored. The
        // outcome returns later as a downloader CANCELLED broadcast.
        CacheItem.Status status = currentCache.getStatus(fromUri);
        if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
            // Explicit component intent with the CANCEL action. It carries the group name, so the
            // CANCELLED reply is recognized as belonging to the current group.
            Intent intent = new Intent("com.garbenor.kicau_burung_kutilang.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FROM_URI", fromUri);
            intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Update cached item's status
     *
     * @param fromUri remote URI
     * @param status  status
     */
    public void setStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setStatus(fromUri, status);
    }

    /**
     * Update cached item's download progress
     *
     * @param fromUri  remote URI
     * @param progress progress in percentage
     */
    public void setProgress(String fromUri, int progress) {
        if (currentCache != null)
            currentCache.setProgress(fromUri, progress);
    }

    /**
     * Update cached item's download progress and status
     *
     * @param fromUri  remote URI
     * @param progress progress in percentage
     * @param status   status
     */
    public void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(fromUri, progress, status);
        }
    }

    /**
     * Delete cached item's local file asynchronously
     *
     * @param uri remote URI
     * @return true if the item is cached and a delete was handled, otherwise false
     */
    public boolean deleteCache(final String uri) {
        // Requires a network connection as well as a cached entry. Otherwise it returns false with
        // no change.
        if (currentCache != null && uri != null && uri.length() > 0 && NetworkUtils.isConnected()
                && currentCache.isCached(uri)) {
            final String path = currentCache.getCachedPath(uri);
            // An entry with an empty path still returns true, with nothing done.
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // On success the item is reset to READY and no longer marked accessed before
                    // DELETED is broadcast. The map is kept, as onDestroy clears currentCache.
                    final AudioCacheMap cache = currentCache;
                    // The delete runs asynchronously, so the method returns before the file is
                    // gone. The outcome arrives only through the callback.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cache.setAccessed(uri, false);
                                cache.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else {
                    // The file is already gone, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setAccessed(uri, false);
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public String getCacheDirectory() {
        // "" when no map is active, for example after onDestroy.
        return (currentCache != null) ? currentCache.getCacheDirectory() : "";
    }

    /**
     * Switch to the cache group with the given file name, saving the current group first
     *
     * @param fileName cache group file name
     */
    public void setCurrentFile(String fileName) {
        // Empty names are ignored. Choosing the group that is already current returns early
        // without saving.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName))
                    return;
                // No group was chosen yet, so the new group absorbs what the current map gathered
                // and nothing is saved.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentCache(fileName, true);
                    return;
                }
                // This must run before setCurrentCache, because saveCache saves whatever
                // currentCache holds. Saving after the switch would write the new group under the
                // old name.
                registerCache(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            // The switch happens without a merge, so the old group's entries stay only in the old
            // group. This line is also reached directly when no map is active.
            setCurrentCache(fileName, false);
        }
    }

    /**
     * Prefetch cache from file name
     *
     * @param fileName cache group file name
     */
    public void prefetchCache(@NonNull String fileName) {
        if (fileName.length() <= 0)
            return;
        boolean notFound = false;
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
            // Groups that a previous prefetch found missing are remembered in preferences and
            // never requested again.
            notFound = preferences.getBoolean("notfound_" + fileName, false);
        }
        if (notFound)
            return;
        if (fileName.equals(currentFileName))
            return;
        // No pendingLoadFile check is made here. MERGE_AND_DELETE makes the loader receiver merge
        // the current map into the loaded group, adopt it, and delete that group's stored file.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME", fileName);
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    // get cached item at specified URI
    @NonNull
    public CacheItem getCacheItem(String fromUri) {
        // Returns CacheItem.empty() rather than null when no map is active, matching the NonNull
        // contract.
        return (currentCache != null) ? currentCache.getCacheItem(fromUri) : CacheItem.empty();
    }

    // check if cache has item at specified URI
    public boolean hasItem(String fromUri) {
        return (currentCache != null) && currentCache.hasItem(fromUri);
    }

    // check if specified URI is already cached
    public boolean isCached(String fromUri) {
        return (currentCache != null) && currentCache.isCached(fromUri);
    }

    // get cached file local path at specified URI
    public String getCachedPath(String fromUri) {
        return (currentCache != null) ? currentCache.getCachedPath(fromUri) : "";
    }

    // get cached file name at specified URI
    public String getCachedFileName(String fromUri) {
        return (currentCache != null) ? currentCache.getCachedFileName(fromUri) : "";
    }

    // check if there is a pending task to download specified URI
    boolean isPending(@Nullable String fromUri) {
        // False for a null URI or when nothing is pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    // local broadcast manager
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and later. The id "audio_cache" must match the one used in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Keeps the map made by the constructor unless it is null or the EMPTY sentinel.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteCallback);
        }
        // The listener is attached here rather than in the constructor. Status changes before
        // onCreate therefore produce no broadcast, and localBroadcastManager is only set in this
        // method.
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Downloader results: the action names match the strings checked in
            // FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garbenor.kicau_burung_kutilang.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garbenor.kicau_burung_kutilang.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garbenor.kicau_burung_kutilang.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Any stale pending save name is cleared when the receiver is first registered, so
                // the first save request passes startSaver's duplicate check.
                this.pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garbenor.kicau_burung_kutilang.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garbenor.kicau_burung_kutilang.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garbenor.kicau_burung_kutilang.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garbenor.kicau_burung_kutilang.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared here for the same reason as pendingSaveFile, so the first startLoader
                // call is not dropped.
                this.pendingLoadFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Updater results for downloads in other groups come back through these actions.
            IntentFilter filter = new IntentFilter("com.garbenor.kicau_burung_kutilang.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garbenor.kicau_burung_kutilang.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garbenor.kicau_burung_kutilang.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered and set to null, so a later onCreate on this instance
        // registers it again.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save cache before destroying the service
        saveCacheIfChanged();
        // Detaches this service from a map that may stay in the static registry, so that map stops
        // calling into a destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.fileDeleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handle commands sent to the service
     *
     * @param intent  Commands
     * @param flags   Flags
     * @param startId Start ID
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM do nothing, and unknown actions fall
        // through to the return.
        String action = intent.getAction();
        if (action.equals("com.garbenor.kicau_burung_kutilang.AudioCache.action.START")) {
            // do nothing
        }
        else if (action.equals("com.garbenor.kicau_burung_kutilang.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME");
            // With no name in the intent, the current group is used. If both are empty, startSaver
            // ignores the empty name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // save if needed
            boolean execSave = true;
            // With ONLY_IF_CHANGED set, the save is skipped unless markChanged ran after the last
            // SAVED result.
            boolean ifNeeded = intent.getBooleanExtra("com.garbenor.kicau_burung_kutilang.extra.ONLY_IF_CHANGED", false);
            if (ifNeeded) {
                if (!hasUnsavedChanges()) {
                    execSave = false;
                }
            }
            if (execSave)
                saveCache(fileName);
        }
        else if (action.equals("com.garbenor.kicau_burung_kutilang.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME");
            // Same fallback to the current group as for SAVE_CACHE. startLoader drops an empty
            // name or a load already in flight.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        }
        else if (action.equals("com.garbenor.kicau_burung_kutilang.AudioCache.action.SET_ITEM")) {
            // do nothing
        }
        else if (action.equals("com.garbenor.kicau_burung_kutilang.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garbenor.kicau_burung_kutilang.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garbenor.kicau_burung_kutilang.extra.AUTOPLAY", false);
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.garbenor.kicau_burung_kutilang.extra.AUTOPLAY_INTENT");
            // The result is not used. Success or failure reaches listeners through the broadcasts
            // sent during the download.
            requestDownload(fromUri, overwrite, autoplay, autoplayPendingIntent);
        }
        else if (action.equals("com.garbenor.kicau_burung_kutilang.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FROM_URI");
            // The boolean result is ignored here as well.
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;    // prevents audio service from being re-created
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Settings made on it, such as content text and progress, carry
        // over into every later build.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // broadcast when a cached item status has changed
    void broadcastChange(CacheItem.Status status, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garbenor.kicau_burung_kutilang.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string.
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.STATUS", status.name());
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast when a remote file has been downloaded
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garbenor.kicau_burung_kutilang.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FROM_URI", fromUri);
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast when a local file is deleted
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garbenor.kicau_burung_kutilang.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FROM_URI", fromUri);
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast when remote file is already in cache
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garbenor.kicau_burung_kutilang.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FROM_URI", fromUri);
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast when cache group is loaded
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garbenor.kicau_burung_kutilang.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast when cache group is cancelled
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garbenor.kicau_burung_kutilang.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast when an error occurs
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garbenor.kicau_burung_kutilang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the same action as broadcastErrorMessage, but with an empty FILE and no
        // ERROR_MESSAGE extra.
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast when error occurs
    void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garbenor.kicau_burung_kutilang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    private void markSaved() {
        // Called only from the SAVED branch of the saver receiver for the pending group.
        lastSaveTime = System.currentTimeMillis();
    }

    private boolean hasUnsavedChanges() {
        // True only when a change is newer than the last confirmed save. Both start at 0, so a new
        // service reports no unsaved changes.
        return lastChangeTime > lastSaveTime;
    }

    private boolean mergeAndDelete(String fileName) {
        // Returns false for an empty name, for the current group itself, or when the loaded group
        // is not registered.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName))
            return false;
        AudioCacheMap newCache = getCache(fileName);
        if (newCache != null) {
            newCache.fileDeleteCallback = fileDeleteCallback;
            newCache.statusListener = statusListener;
            // The current map's entries are pulled into the loaded map, which then becomes active.
            if (newCache != currentCache && currentCache != null)
                newCache.mergeFrom(currentCache);
            currentCache = newCache;
            // The merged map is registered under the current group's name, not the prefetched one.
            // For example, with current group "A" and prefetched "B": B's map gains A's entries,
            // becomes active and is stored as "A", while currentFileName stays "A".
            registerCache(currentFileName, currentCache);
            // The prefetched group's stored file in the app's private files directory is deleted
            // asynchronously, and the result is ignored.
            File file = getFileStreamPath(fileName);
            String filePath = file.getAbsolutePath();
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                    }
                }).execute(filePath);
            }
            // Flagging the name stops prefetchCache from requesting this group again, and removing
            // it from the registry leaves its data only under the current name.
            markNotFound(this, fileName);
            if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                cacheMaps.remove(fileName);
            return true;
        }
        return false;
    }

    /**
     * Handles saver results only for the group in pendingSaveFile. On any outcome it frees the
     * pending slot and starts a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garbenor.kicau_burung_kutilang.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME");
                if (fileName == null || !fileName.equals(pendingSaveFile))
                    return;
                // Only SAVED stamps the save time. CANCELLED and ERROR leave hasUnsavedChanges
                // true, so a later save retries.
                markSaved();
                broadcastSaved(fileName);
                pendingSaveFile = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }
            else if ("com.garbenor.kicau_burung_kutilang.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME");
                if (fileName == null || !fileName.equals(pendingSaveFile))
                    return;
                broadcastCancelled(fileName);
                pendingSaveFile = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }
            else if ("com.garbenor.kicau_burung_kutilang.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME");
                if (fileName == null || !fileName.equals(pendingSaveFile))
                    return;
                broadcastError();
                pendingSaveFile = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }
        }

        void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.garbenor.kicau_burung_kutilang.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Downloader broadcast receiver class
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.AUDIO_CACHE_FILENAME");
            // A download is treated as the active group's when its tag matches currentFileName.
            // Results for other groups are handled only if the current map knows the URI.
            boolean foreground = fileName != null && fileName.equals(currentFileName);
            if ("com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!foreground && !currentCache.hasItem(fromUri))
                    return;
                String toPath = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.TO_PATH");
                currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Also counts downloads this instance did not start itself. Adding a URI that is
                // already pending leaves the set unchanged.
                addPendingDownload(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
            if ("com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (foreground || currentCache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.TO_PATH");
                    // The map is updated before autoplay fires and DOWNLOADED is broadcast, so
                    // listeners already see the item as accessed and downloaded.
                    currentCache.setAccessed(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.garbenor.kicau_burung_kutilang.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.garbenor.kicau_burung_kutilang.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the rest of the
                                // handling continues.
                                autoplayPendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Captured before removePending, because removing the URI would make isPending
                    // false and skip onDownloadFinished.
                    boolean isPending = foreground || isPending(fromUri);
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (isPending)
                        onDownloadFinished();
                }
                // A download tagged for another group is handed to AudioCacheUpdater with its
                // group name. The updater's reply then arrives at AudioCacheUpdaterReceiver.
                if (!foreground) {
                    String toPath = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.TO_PATH");
                    updateDownloaded(fileName, fromUri, toPath, intent);
                }
            }
            else if ("com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (foreground || currentCache.hasItem(fromUri)) {
                    // Byte counts are cast to int for the progress bar. For example, 500 of 2000
                    // bytes draws a quarter-full bar. The file name from TO_PATH becomes the
                    // notification text.
                    long progressBytes = intent.getLongExtra("com.garbenor.kicau_burung_kutilang.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garbenor.kicau_burung_kutilang.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.TO_PATH");
                    String statusText = (toPath != null) ? extractFileNameFromPath(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(statusText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Reuses the foreground notification id, so the shown download notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (foreground || currentCache.hasItem(fromUri)) {
                    // The status is set first, then the foreground slot is released only for a
                    // counted or active-group download.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (foreground || isPending(fromUri)) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                }
            }
            else if ("com.garbenor.kicau_burung_kutilang.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (foreground || currentCache.hasItem(fromUri)) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A non-empty message is sent with the URI. Otherwise the plain error
                    // broadcast with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(fromUri, errorMessage);
                    else
                        broadcastError();
                    if (foreground || isPending(fromUri)) {
                        removePending(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }

        /**
         * Sent after the status has been set to DOWNLOADING and the URI added to the pending set.
         */
        void broadcastDownloading(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.garbenor.kicau_burung_kutilang.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.FROM_URI", fromUri);
            intent.putExtra("com.garbenor.kicau_burung_kutilang.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles updater replies, keyed by the URI in the KEY extra. A counted download releases its
     * foreground slot here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garbenor.kicau_burung_kutilang.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                String toPath = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.garbenor.kicau_burung_kutilang.extra.AUTOPLAY", false);
                // Fires the autoplay PendingIntent if the reply carries the flag and the intent. A
                // cancelled PendingIntent is ignored.
                if (autoplay) {
                    PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.garbenor.kicau_burung_kutilang.extra.AUTOPLAY_INTENT");
                    if (autoplayPendingIntent != null) {
                        try {
                            autoplayPendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches. Only a URI still counted as pending
                // releases a foreground slot.
                if (isPending(fromUri)) {
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    onDownloadFinished();
                }
                else {
                    broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.garbenor.kicau_burung_kutilang.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.KEY");
                // Cancelled or failed updates matter only for a URI still counted as pending.
                // Otherwise the broadcast is ignored.
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri))
                    return;
                removePending(fromUri);
                onDownloadFinished();
            }
            else if ("com.garbenor.kicau_burung_kutilang.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.KEY");
                // Same handling as CANCELLED: the pending URI is dropped and its foreground slot
                // released, with no error broadcast.
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri))
                    return;
                removePending(fromUri);
                onDownloadFinished();
            }
        }
    }

    /**
     * Audio cache loader broadcast receiver class
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader results. MERGE_AND_DELETE marks a prefetch from prefetchCache; without
         * it, only loads of the current group are acted on.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garbenor.kicau_burung_kutilang.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.garbenor.kicau_burung_kutilang.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A successful merge stamps a change so the merged group is saved later,
                        // then reports the load.
                        if (mergeAndDelete(fileName)) {
                            markChanged();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // Merge is true, so entries added to the placeholder map while loading are
                        // carried into the loaded map.
                        setCurrentCache(fileName, true);
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";
                        markChanged();
                        broadcastLoaded(fileName);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.garbenor.kicau_burung_kutilang.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadFile)) {
                    broadcastCancelled(fileName);
                    pendingLoadFile = "";
                }
            }
            else if ("com.garbenor.kicau_burung_kutilang.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garbenor.kicau_burung_kutilang.extra.MERGE_AND_DELETE", false);
                // For a prefetch, the missing group is remembered so it is not requested again. A
                // normal load that was pending reports an error instead.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(pendingLoadFile)) {
                        broadcastError();
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.garbenor.kicau_burung_kutilang.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garbenor.kicau_burung_kutilang.extra.MERGE_AND_DELETE", false);
                // Loader errors during a prefetch are silent. A normal pending load gets an error
                // broadcast and frees its pending slot.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(pendingLoadFile)) {
                        broadcastError();
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }
}
