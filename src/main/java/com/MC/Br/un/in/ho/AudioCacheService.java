/*
 * Keeps a current AudioCacheMap of audio download entries and coordinates the helper services that
 * download files and load, save and update cache files, sending them intents and hearing back
 * through local broadcasts. API calls from bound clients and start commands both act on
 * currentCache. downloadFile hands work to FileDownloader, and the four receivers registered in
 * onCreate apply each reply to the cache, the pending-URL set and the count of active downloads.
 * Every status change stamps lastChangeTime. When the active count falls to zero, a save starts if
 * that stamp is newer than the last successful save. Caches are filed by file name in a static
 * map, which setCurrentFile, startSaver and the merge path read and fill to hand caches over.
 */
package com.MC.Br.un.in.ho;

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
 * Bound clients reach this same instance through the LocalBinder from onBind, so their
 * AudioCacheApi calls and the start commands in onStartCommand share one currentCache and one set
 * of in-flight names.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * SharedPreferences file that holds the persistent "notfound_" markers, written by
     * markNotFound and read by checkCache.
     */
    private static final String PREFS_FILE_NAME = "AudioCacheService";
    /**
     * Size argument given to every AudioCacheMap this service constructs; getDefaultCacheSize
     * exposes the same value to package code.
     */
    private static final int DEFAULT_AUDIOCACHE_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() {
        return DEFAULT_AUDIOCACHE_CACHE_SIZE;
    }

    /**
     * Static, so caches outlive one service instance and can be found by file name anywhere in the
     * process. putCache creates it lazily on the first store, and getCache treats a null map as
     * empty. ConcurrentHashMap accepts neither null keys nor null values, which is why putCache
     * turns a null cache into a removal and skips empty names.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Name the current cache is filed and saved under. An empty name is an unnamed cache: no save
     * targets it, and selectCache merges its entries into the first cache chosen.
     */
    private String currentFileName = "";
    /**
     * Name of the load in flight, or empty. startLoader skips a second start for the same name
     * until a LOADED, CANCELLED or ERROR result clears it.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or empty. startSaver refuses a second save of the same name
     * until the saver reports SAVED, CANCELLED or ERROR and AudioCacheSaverReceiver clears it.
     */
    private String savingFileName;
    /**
     * Name whose load waits for the running save. Any saver result starts that load and clears the
     * name, and startLoader clears it when it starts that name directly.
     */
    private String queuedFileName = "";

    // queue of outstanding URLS we've submitted for download
    private Set<String> pendingUrls;

    /**
     * Set in onCreate before any receiver is registered. Every status, result and error notice of
     * this class goes through this in-process manager, and the receivers below hear only local
     * broadcasts.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Given to every cache this service creates or adopts. Any deletion an AudioCacheMap reports
     * through it is rebroadcast as DELETED, or as ERROR with a localized message that names the
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                String errorMsg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage (url, errorMsg);
            }
        }
    };

    /**
     * A nameless cache exists from construction on, so API calls made before any selectCache still
     * have somewhere to record items; onCreate attaches the status listener to it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_AUDIOCACHE_CACHE_SIZE, deleteCallback);

    /**
     * Files cache under filename in the shared map, creating the map on first use, or removes the
     * entry when cache is null. A null or empty filename changes nothing, so unnamed caches are
     * never filed.
     */
    static public void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (cache != null) {
                    cachesByName.put(filename, cache);
                } else {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the cache filed under filename, or null when the name is empty, unknown, or nothing
     * has been filed yet.
     */
    static public AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cachesByName != null) {
                cache = cachesByName.get(filename);
            }
        }
        return cache;
    }

    /**
     * Returns true only when markNotFound has recorded filename as missing; an empty name or an
     * unmarked name gives false. mergeAndDeleteCache uses this to skip names whose merge already
     * found no file.
     */
    static boolean checkCache(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                // The key carries the file name, e.g. "notfound_" + "b.cache" gives
                // "notfound_b.cache", so each file has its own marker.
                String key = "notfound_" + filename;
                notFound = prefs.getBoolean(key, false);
            }
        }
        return notFound;
    }

    /**
     * Records filename as not found so later merges skip it. apply writes to disk in the
     * background, but the in-memory SharedPreferences object changes at once, so a checkCache
     * right after already sees true.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Optional outside listener. cacheStatusListener forwards each change to it after broadcasting
     * STATUS_CHANGE, and skips it while it is null.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Installed as the listener on each cache that becomes current. Stamping lastChangeTime here
     * makes hasChanges true, so every status change from any path counts as an unsaved change and
     * is picked up by the next saveIfChanged.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String cacheKey, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(cacheKey, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(cacheKey, status);
            }
        }
    };

    /**
     * Starts AudioCacheSaver for filename. The cache is first filed under that name, so
     * getCache(filename) returns it while the save runs. savingStartTime is taken before the
     * start, so a SAVED result credits exactly the changes made up to this moment. A call for the
     * name already being saved, an empty name or a null cache does nothing.
     */
    private void startSaver (String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFileName)) {
                final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cache);
                saverIntent.putExtra("com.MC.Br.un.in.ho.extra.FILENAME",filename);
                savingFileName = filename;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Makes the cache stored under key the current cache. If none is in memory yet, a fresh cache
     * takes its place and a load is started. With loadNow, entries of the outgoing cache are
     * merged into the incoming one, or into the fresh one until the load completes. Either way,
     * the adopted cache gets this service's listener and delete callback.
     */
    private void setCurrentFile(String key, boolean loadNow) {
        // getCache returns whatever is filed under key, including a placeholder that an earlier
        // call of this method published for the same name.
        AudioCacheMap nextCache = getCache(key);
        if (nextCache == null) {
            nextCache = new AudioCacheMap(DEFAULT_AUDIOCACHE_CACHE_SIZE, deleteCallback);
            // Merging into the fresh placeholder keeps the outgoing entries visible while the real
            // file is still loading.
            if (loadNow && currentCache != null) {
                nextCache.mergeFrom(currentCache);
            }
            currentCache = nextCache;
            currentCache.listener = cacheStatusListener;
            // The fresh cache is published before the loader starts, so getCache has something to
            // return for this name until the load completes. Status changes made in the meantime
            // land in it.
            AudioCacheService.putCache(key, currentCache);
            startLoader(key);
        } else {
            // The filed cache's hooks are replaced with this service's, so its deletions and
            // status changes reach these broadcasts and stamp lastChangeTime.
            nextCache.deleteCallback = deleteCallback;
            nextCache.listener = cacheStatusListener;
            if (loadNow) {
                // merge entries from the previous cache into the loaded one
                if (currentCache != null && nextCache != currentCache) {
                    nextCache.mergeFrom(currentCache);
                }
            }
            // Without loadNow, the outgoing cache is simply dropped as current; selectCache has
            // already refiled and saved it by then.
            currentCache = nextCache;
        }
        // Set in both branches. The receivers compare the AUDIO_CACHE_FILENAME of each incoming
        // reply against this name to decide whether it belongs to the current cache.
        currentFileName = key;
    }

    /**
     * Starts a save of the current cache only when a status change or load is newer than the last
     * successful save. With an unnamed current cache, startSaver ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String cacheKey, String path) {
        // Broadcast that this URL is already present in our cache.
        Intent localIntent = new Intent();
        localIntent.setAction("com.MC.Br.un.in.ho.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.FROM_URI", cacheKey);
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent for every status change through cacheStatusListener. STATUS carries the enum constant's
     * name, e.g. "DOWNLOADING", so a receiver can rebuild the constant with valueOf.
     */
    private void broadcastStatusChange(String cacheKey, CacheItem.Status status) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.MC.Br.un.in.ho.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.STATUS", status.name());
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.FILE", cacheKey);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Wall-clock time of the latest status change, load or merge, in milliseconds.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save the saver reported as SAVED. It stays zero until then, so any
     * change before a first save counts.
     */
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied to lastSaveTime only on SAVED.
     */
    private long savingStartTime;
    /**
     * Example: a change at 1000 and a save started at 1200 that reports SAVED give lastSaveTime
     * 1200 and false. A further change at 1300, even one made while that save ran, gives true
     * again.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Fetched in onCreate. PROGRESS replies use it to update the foreground notification in place.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused, so each call returns the same builder, and whatever content text or
     * progress one caller set stays until another sets it. Its "audio_cache" channel is the one
     * onCreate registers on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    // perform all foreground notification operations from this method
    // so we can keep track of number of active downloads
    private int activeDownloads;
    /**
     * Each call counts one more download and posts the notification under the same id. Repeated
     * calls therefore update one notification rather than stacking new ones, and the receivers
     * count back down and call stopForeground when the count reaches zero.
     */
    private void startForegroundNotification (Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // methods to implement AudioCacheApi

    @Override
    public String getCachePath () {
        // Returns an empty string, not null, once currentCache has been cleared.
        return (currentCache != null) ? currentCache.getCacheDir() : "";
    }

    @Override
    public void selectCache(String filename) {
        // filename must be non-null. An empty name selects nothing, and choosing the current name
        // again changes nothing.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    // no change
                    return;
                }
                // When leaving a named cache, the outgoing cache is refiled under its name and its
                // save is started while currentCache still points at it. saveCache always saves
                // currentCache, and setCurrentFile replaces it next. Example: moving from "a" to
                // "b" saves "a", then adopts "b" without merging.
                if (currentFileName != null && currentFileName.length() > 0) {
                    // save current cache first
                    AudioCacheService.putCache(currentFileName, currentCache);
                    saveCache (currentFileName);
                } else {
                    // no current file: take over the entries of the unnamed cache
                    setCurrentFile (filename, true);
                    return;
                }
            }
            // Reached when currentCache is null or the outgoing cache was saved above. Nothing is
            // merged, so the chosen cache starts with only its own entries.
            setCurrentFile (filename,false);
        }
    }

    @Override
    public void mergeAndDeleteCache(String filename) {
        // Names already marked not found, and the current name, are skipped. Otherwise a loader
        // runs with MERGE_AND_DELETE; AudioCacheLoaderReceiver does the merge and the file
        // deletion when LOADED arrives, and marks the name on FILE_NOT_FOUND so later calls skip
        // it.
        if (filename.length() > 0) {
            boolean notFound = checkCache(this, filename);
            if (!notFound) {
                if (!filename.equals(currentFileName)) {
                    final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.MC.Br.un.in.ho.extra.FILENAME", filename);
                    loaderIntent.putExtra("com.MC.Br.un.in.ho.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    @Override
    public void setItemValue(String cacheKey, int value) {
        // The item setters below all act on currentCache only, and each does nothing once
        // onDestroy has cleared it. Status changes they cause come back through
        // cacheStatusListener and are broadcast.
        if (currentCache != null) {
            currentCache.setValue(cacheKey, value);
        }
    }

    @Override
    public void setItemValueAndStatus(String cacheKey, int value, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setValueAndStatus(cacheKey, value, status);
        }
    }

    @Override
    public void setItemStatus(String cacheKey, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(cacheKey, status);
        }
    }

    @Override
    public void setItemFlag(String cacheKey, boolean value) {
        if (currentCache != null) {
            currentCache.setFlag(cacheKey, value);
        }
    }

    @Override
    public CacheItem getCacheItem(String cacheKey) {
        if (currentCache != null) {
            return currentCache.getItem(cacheKey);
        }
        // When no cache exists, the fallback is CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    @Override
    public boolean download(String fromUri) {
        // Same as a DOWNLOAD command without OVERWRITE or AUTOPLAY: an item that is cached and has
        // its file on disk is reported with ALREADY_IN_CACHE rather than fetched again.
        return downloadFile (fromUri, false, false, null);
    }

    @Override
    public boolean hasItem(String cacheKey) {
        // These lookups fall back to false or an empty path once currentCache is null.
        return (currentCache != null) ? currentCache.hasItem(cacheKey) : false;
    }

    @Override
    public boolean isCached(String cacheKey) {
        return (currentCache != null) ? currentCache.isCached(cacheKey) : false;
    }

    @Override
    public String getFilePath (String cacheKey) {
        return (currentCache != null) ? currentCache.getFilePath(cacheKey) : "";
    }

    @Override
    public String getItemPath (String cacheKey) {
        return (currentCache != null) ? currentCache.getItemPath(cacheKey) : "";
    }

    @Override
    public void cancelDownload(String cacheKey) {
        // Only a QUEUED or DOWNLOADING item is cancelled. The request goes to FileDownloader, and
        // the state change arrives later as its CANCELLED reply. FileDownloaderReceiver then sets
        // CANCELLED and counts the download down.
        if (currentCache != null && cacheKey != null && cacheKey.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(cacheKey);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.MC.Br.un.in.ho.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.MC.Br.un.in.ho.extra.FROM_URI", cacheKey);
                cancelIntent.putExtra("com.MC.Br.un.in.ho.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.MC.Br.un.in.ho.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public boolean deleteCache(final String cacheKey) {
        // Needs a non-empty key and a connection reported by ConnectivityChecker. Without either,
        // or when the item is not cached, the method returns false and changes nothing.
        if (currentCache != null && cacheKey != null && cacheKey.length() > 0 && ConnectivityChecker.isConnected()) {
            if (currentCache.isCached(cacheKey)) {
                final String path = currentCache.getFilePath(cacheKey);
                // A cached item with an empty path still returns true, with no change to the item.
                if (path != null && path.length() > 0) {
                    File delFile = new File(path);
                    if (delFile.exists()) {

                        // Delete in a background task, which passes back the result through the callback.
                        FileDeleteTask cacheDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFileDeleted(boolean deleted) {
                                if (deleted) {
                                    // Update the cache item:  Mark that the file is no longer present, and
                                    // set the status to READY again...making it eligible for download again
                                    // if desired.
                                    currentCache.setFlag(cacheKey, false);
                                    currentCache.setStatus(cacheKey, CacheItem.Status.READY);
                                    broadcastDeleted(cacheKey, path);
                                } else {
                                    String errorMsg = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage (cacheKey, errorMsg);
                                }
                            }
                        });
                        // The result arrives later on the callback, so returning true only means
                        // the deletion has started; a DELETED or ERROR broadcast reports the
                        // outcome. The callback updates whatever currentCache is when it runs.
                        cacheDeleteTask.execute(path);
                    } else {
                        // If the file doesn't exist, don't attempt to delete it.
                        // Just set the flag to false so that there is no mismatch going forward.
                        currentCache.setFlag(cacheKey, false);
                        currentCache.setStatus(cacheKey, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Local Methods

    private Set<String> getPendingUrls () {
        // May return null. The set is created on the first add and dropped again when the
        // receivers remove its last entry.
        return pendingUrls;
    }

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            // ArraySet keeps a small set compact. Adding a URL that is already present leaves one
            // entry.
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    boolean isPending (String url) {
        // Gives false for a null URL or when no set exists.
        return (getPendingUrls() != null && url != null) ? getPendingUrls().contains(url) : false;
    }

    private void saveCache (String filename) {
    	// Always saves currentCache, whatever filename says; the name only chooses where it is
    	// saved. Callers must therefore call this before switching currentCache.
    	startSaver(filename, currentCache);
    }

    /**
     * Starts an AudioCacheLoader for filename unless that same name is already loading. Starting a
     * load does not switch caches; AudioCacheLoaderReceiver adopts a LOADED result only when it
     * names the current file.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.MC.Br.un.in.ho.extra.FILENAME", filename);
                // The name is recorded before startService, so a second call for it is skipped
                // until a loader result clears it.
                loadingFileName = filename;
                startService(loaderIntent);
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or
     * handed to FileDownloader. It returns false for a null or empty URI, a missing cache, or no
     * connection. With forceDownload, or when the cached file is gone, the item is fetched again.
     */
    public boolean downloadFile (String fromUri, boolean forceDownload, boolean autoPlay, PendingIntent pendingIntent) {
        // check if we are already in the process of downloading from this URI,
        // in which case just return true.
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // check if it is already downloaded
            if (!forceDownload && currentCache.isCached(fromUri)) {
                String toPath = currentCache.getFilePath (fromUri);
                File toFile = new File(toPath);
                // Only a file actually on disk counts. A cached entry whose file is missing falls
                // through to a new download.
                if (toFile.exists()) {
                    // update status
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // else queue up for download
            if (ConnectivityChecker.isConnected()) {
                // Each request handed to the downloader counts one active download. The receivers
                // count it back down and leave the foreground state at zero.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // QUEUED passes through cacheStatusListener, so it is broadcast and stamps
                // lastChangeTime before the downloader is started.
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // we may not currently have created the cache directory to write the file in...

                String cacheDirPath = currentCache.getCacheDir();
                File cacheDir = new File (cacheDirPath);
                // mkdirs returns false when the directory already exists; only the directory's
                // presence matters here, so the result is not checked.
                cacheDir.mkdirs();

                // Create a normalized temporary path for writing
                String toPath = currentCache.getTempPath(fromUri);
                // The temporary path is stored on the item first, so TO_PATH below is read back
                // from the item through getFilePath.
                currentCache.setPath(fromUri, toPath);

                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.MC.Br.un.in.ho.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.MC.Br.un.in.ho.extra.TO_PATH", currentCache.getFilePath(fromUri));
                // The extras ask for audio through ACCEPT_HEADER, set OVERWRITE to false and list
                // text/html as an unacceptable type for the download.
                downloadIntent.putExtra("com.MC.Br.un.in.ho.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.MC.Br.un.in.ho.extra.AUTOPLAY", autoPlay);
                // The receivers read AUDIO_CACHE_FILENAME from downloader replies and compare it
                // with currentFileName, which tells replies for this cache apart from replies for
                // a cache switched away from since.
                downloadIntent.putExtra("com.MC.Br.un.in.ho.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.MC.Br.un.in.ho.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.MC.Br.un.in.ho.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                downloadIntent.putExtra("com.MC.Br.un.in.ho.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.MC.Br.un.in.ho.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // hand the request to the downloader
                startService(downloadIntent);

                // indicate that we have submitted a request for this file
                addPendingUrl(fromUri);

                // always return true here
                return true;
            }
        }
        // Reached with no cache, a null or empty URI, or no connection; nothing is counted, queued
        // or broadcast then.
        return false;
    }

    /**
     * Sent when a load or a merge is adopted as the current cache; FILENAME names the file that
     * was loaded.
     */
    void broadcastLoaded(String filename) {
        // Broadcast that a cache file has been loaded.
        Intent localIntent = new Intent();
        localIntent.setAction("com.MC.Br.un.in.ho.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        // Broadcast that this URL has been downloaded
        Intent localIntent = new Intent();
        localIntent.setAction("com.MC.Br.un.in.ho.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        // Broadcast that this URL has been deleted.
        Intent localIntent = new Intent();
        localIntent.setAction("com.MC.Br.un.in.ho.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage, so listeners
     * cannot tie it to one item.
     */
    void broadcastError() {
        // Broadcast that we have experienced an error
        Intent localIntent = new Intent();
        localIntent.setAction("com.MC.Br.un.in.ho.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    void broadcastErrorMessage(String cacheKey, String message) {
        // Broadcast that we have experienced an error
        Intent localIntent = new Intent();
        localIntent.setAction("com.MC.Br.un.in.ho.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.FILE", cacheKey);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; FILENAME names the cache file involved.
     */
    void broadcastCancelled(String filename) {
        // Broadcast that we have cancelled current operation
        Intent localIntent = new Intent();
        localIntent.setAction("com.MC.Br.un.in.ho.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.MC.Br.un.in.ho.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, like the other three receiver fields.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Applies FileDownloader replies to the current cache. A reply counts as current when its
     * AUDIO_CACHE_FILENAME equals currentFileName; a reply for another cache still updates
     * currentCache when that cache holds the URI. DOWNLOADED, CANCELLED and ERROR count a download
     * down when the reply is current or the URI was pending, and reaching zero saves and leaves
     * the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.MC.Br.un.in.ho.extra.AUDIO_CACHE_FILENAME");
            // A null cache name never matches, so such a reply is handled only when currentCache
            // already has the URI.
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);
            if ("com.MC.Br.un.in.ho.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // currentCache is dereferenced here, which depends on onDestroy unregistering
                    // this receiver before it clears currentCache.
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.MC.Br.un.in.ho.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // The set ignores duplicates, so a URI that downloadFile already added
                        // stays a single entry.
                        addPendingUrl(fromUri);

                        // Broadcast that we are downloading a URL
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.MC.Br.un.in.ho.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.MC.Br.un.in.ho.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.MC.Br.un.in.ho.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            if ("com.MC.Br.un.in.ho.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.MC.Br.un.in.ho.extra.TO_PATH");
                        // The flag records the file as present. Setting DOWNLOADED passes through
                        // the listener and stamps the change that the save at zero picks up.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.MC.Br.un.in.ho.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.MC.Br.un.in.ho.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download result
                                    // stands either way.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // update decides whether this reply releases one slot of activeDownloads;
                        // it becomes true for current replies and for pending URIs.
                        boolean update = isCurrent;
                        // remove from pending list
                        if (isCurrent || isPending(fromUri)) {
                            update = true;
                            if (getPendingUrls() != null) {
                                getPendingUrls().remove(fromUri);
                                if (getPendingUrls().isEmpty()) {
                                    // The emptied set is dropped; addPendingUrl recreates it on
                                    // the next request.
                                    pendingUrls = null;
                                }
                            }
                        }
                        // Broadcast that a URL has been downloaded
                        broadcastDownloaded(fromUri, toPath);
                        if (update) {
                            // update current count of downloads and perform any necessary operations
                            activeDownloads--;
                            // Example: with activeDownloads at 2, two completions give 1 and then
                            // 0. The second starts a save if there are changes, and
                            // stopForeground(true) removes the notification. Clamping to zero
                            // keeps an extra reply from driving the count negative.
                            if (activeDownloads <= 0) {
                                // no more active downlods
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply for another cache goes to AudioCacheUpdater as SET_DOWNLOADED,
                    // carrying all the original extras plus the cache name, key and path.
                    // AudioCacheUpdaterReceiver then settles the pending entry when the branch
                    // above did not.
                    if (!isCurrent) {
                        // Try to put in different cache
                        String toPath = intent.getStringExtra("com.MC.Br.un.in.ho.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            final Intent updaterIntent = new Intent("com.MC.Br.un.in.ho.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.MC.Br.un.in.ho.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.MC.Br.un.in.ho.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.MC.Br.un.in.ho.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.MC.Br.un.in.ho.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.MC.Br.un.in.ho.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.MC.Br.un.in.ho.extra.TOTAL_BYTES", 0);
                        String fileDisplayName = "";
                        String toPath = intent.getStringExtra("com.MC.Br.un.in.ho.extra.TO_PATH");
                        if (toPath != null) {
                            fileDisplayName = toPath;
                            // The display name is the part after the last '/', or after the last
                            // '\\' when there is no '/'. Example: "/music/cache/track.mp3" gives
                            // "track.mp3", and a name with no separator is shown whole.
                            int lastSeparator = fileDisplayName.lastIndexOf('/');
                            if (lastSeparator < 0) {
                                lastSeparator = fileDisplayName.lastIndexOf('\\');
                            }
                            if (lastSeparator >= 0) {
                                fileDisplayName = fileDisplayName.substring(lastSeparator + 1);
                            }
                        }
                        // Post the notification and set the content text to dynamic text above.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileDisplayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Notifying under the id that startForeground used replaces the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.MC.Br.un.in.ho.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        // Uses the same release steps as DOWNLOADED, but does not set the flag or
                        // send DOWNLOADED; the CANCELLED status still goes out through the
                        // listener.
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean update = isCurrent;
                        // remove from pending list & perform any necessary updates
                        if (isCurrent || isPending(fromUri)) {
                            update = true;
                            if (getPendingUrls() != null) {
                                getPendingUrls().remove(fromUri);
                                if (getPendingUrls().isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                        }
                        if (update) {
                            // update current count of downloads and perform any necessary operations
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // no more active downlods
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.MC.Br.un.in.ho.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.MC.Br.un.in.ho.extra.ERROR_MESSAGE");
                        // A non-empty message ties the error to the failed URI; otherwise the
                        // generic broadcastError with an empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            // Broadcast the error with its message, for the item that failed
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        boolean update = isCurrent;
                        // remove from pending list
                        if (isCurrent || isPending(fromUri)) {
                            update = true;
                            if (getPendingUrls() != null) {
                                getPendingUrls().remove(fromUri);
                                if (getPendingUrls().isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                        }
                        if (update) {
                            // update current count of downloads and perform any necessary operations
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // no more active downlods
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles saver results only for the name in savingFileName and ignores any other. Each result
     * clears savingFileName, so startSaver accepts that name again, and then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MC.Br.un.in.ho.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, to when the save started, so a
                    // change made while the saver wrote still counts. After CANCELLED or ERROR,
                    // hasChanges stays true and a later saveIfChanged tries again.
                    lastSaveTime = savingStartTime;
                    // Broadcast that this file was saved
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.MC.Br.un.in.ho.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.MC.Br.un.in.ho.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                    savingFileName = "";

                    // Start any queued load
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.MC.Br.un.in.ho.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only SAVED moves lastSaveTime, so after a cancel the changes remain pending
                    // for the next saveIfChanged.
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // Start any queued load
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.MC.Br.un.in.ho.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // Start any queued load
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Settles downloads that FileDownloaderReceiver passed on to AudioCacheUpdater. A key is still
     * pending here only when the current cache did not hold it, so each request releases
     * activeDownloads once, either there or here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MC.Br.un.in.ho.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.MC.Br.un.in.ho.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.MC.Br.un.in.ho.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.MC.Br.un.in.ho.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.MC.Br.un.in.ho.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A pending key is released exactly as in FileDownloaderReceiver: removed from
                    // the set, broadcast, counted down, with a save and stopForeground at zero.
                    if (isPending(key)) {
                        // remove from pending list & perform any necessary updates
                        if (getPendingUrls() != null) {
                            getPendingUrls().remove(key);
                            if (getPendingUrls().isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Broadcast that a URL has been downloaded
                        broadcastDownloaded(key, path);
                        // update current count of downloads and perform any necessary operations
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // no more active downlods
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast that a URL has been downloaded
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.MC.Br.un.in.ho.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.MC.Br.un.in.ho.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only bookkeeping happens here: the pending entry and the count are released,
                    // with no status change or broadcast.
                    if (isPending(key)) {
                        // remove from pending list & perform any necessary updates
                        if (getPendingUrls() != null) {
                            getPendingUrls().remove(key);
                            if (getPendingUrls().isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // update current count of downloads and perform any necessary operations
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // no more active downlods
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.MC.Br.un.in.ho.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.MC.Br.un.in.ho.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Handled like CANCELLED, so a failed update never leaves the foreground
                    // notification up.
                    if (isPending(key)) {
                        // remove from pending list & perform any necessary updates
                        if (getPendingUrls() != null) {
                            getPendingUrls().remove(key);
                            if (getPendingUrls().isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // update current count of downloads and perform any necessary operations
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // no more active downlods
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Acts on loader results. A plain LOADED for the current name adopts the loaded cache. A
     * MERGE_AND_DELETE LOADED folds the current cache into the loaded one, files the result under
     * the current name and deletes the source file. A plain LOADED for any other name is ignored,
     * and CANCELLED or ERROR only clear loadingFileName when they name it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MC.Br.un.in.ho.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.MC.Br.un.in.ho.extra.MERGE_AND_DELETE", false);
                boolean loaded = false;
                if (mergeAndDelete) {
                    if (filename.length() > 0) {
                        if (!filename.equals(currentFileName)) {
                            // The merge needs the loaded cache filed under its name. When getCache
                            // finds none, nothing changes and no LOADED is sent.
                            AudioCacheMap mergedFromCache = getCache(filename);
                            if (mergedFromCache != null) {
                                // merge in entries from that cache
                                mergedFromCache.deleteCallback = deleteCallback;
                                mergedFromCache.listener = cacheStatusListener;
                                // When the loaded cache is already currentCache there is nothing
                                // to merge.
                                if (mergedFromCache != currentCache) {
                                    if (currentCache != null) {
                                        mergedFromCache.mergeFrom(currentCache);
                                    }
                                }

                                // save merged result in current cache
                                currentCache = mergedFromCache;
                                // Filed under the current name, so the next save writes the merged
                                // entries there; the source name is emptied below.
                                AudioCacheService.putCache(currentFileName, currentCache);

                                // delete the file
                                File f = getFileStreamPath(filename);
                                String cacheFilePath = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean deleted) {
                                            // nothing is reported for deleted cache files
                                        }
                                    });
                                    deleteTask.execute(cacheFilePath);
                                }

                                // always record that deleted file is no longer found
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // remove any already-loaded from memory
                                if (filename.length() > 0 && cachesByName != null) {
                                    // Removing the source name means getCache no longer returns
                                    // the now-current cache under its old name.
                                    cachesByName.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                    }
                    if (loaded) {
                        // Stamping a change makes hasChanges true, so the next saveIfChanged
                        // writes the merged cache.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // Only the current name is adopted. setCurrentFile finds what getCache holds
                    // under it and, when that differs from currentCache, merges the current
                    // entries into it, so statuses set during the load survive.
                    if (filename.equals(currentFileName)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // A load counts as a change, so the next saveIfChanged writes the adopted
                        // cache back under its name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.MC.Br.un.in.ho.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.MC.Br.un.in.ho.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FILENAME");
                // If file not found for merge and delete, mark so we don't try again
                boolean mergeAndDelete = intent.getBooleanExtra("com.MC.Br.un.in.ho.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.MC.Br.un.in.ho.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.MC.Br.un.in.ho.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped with no broadcast and no marker, so a later
                // mergeAndDeleteCache tries again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before the receivers below are registered and before
        // any broadcast is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // O: Register the channel with the system; you can't change the importance or other
        //    notification behaviors after this
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "audio_cache" id must match the channel in getNotificationBuilder. Low
            // importance, no lights, vibration or badge, and hiding on the lock screen keep
            // download notices quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a cache; it is replaced only when missing or when it
        // is the shared EMPTY instance, so the listener below is never attached to EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
        	currentCache = new AudioCacheMap(DEFAULT_AUDIOCACHE_CACHE_SIZE, deleteCallback);
        }
        currentCache.listener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // The filters list CATEGORY_DEFAULT, which the broadcasts sent in this class also
            // carry. An intent matches only when each of its categories is in the filter.
            IntentFilter localFilter = new IntentFilter("com.MC.Br.un.in.ho.FileDownloader.broadcast.DOWNLOADED");
            localFilter.addAction("com.MC.Br.un.in.ho.FileDownloader.broadcast.DOWNLOADING");
            localFilter.addAction("com.MC.Br.un.in.ho.FileDownloader.broadcast.PROGRESS");
            localFilter.addAction("com.MC.Br.un.in.ho.FileDownloader.broadcast.CANCELLED");
            localFilter.addAction("com.MC.Br.un.in.ho.FileDownloader.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, localFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.MC.Br.un.in.ho.AudioCacheSaver.broadcast.SAVED");
            localFilter.addAction("com.MC.Br.un.in.ho.AudioCacheSaver.broadcast.CANCELLED");
            localFilter.addAction("com.MC.Br.un.in.ho.AudioCacheSaver.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, localFilter);
                // Resetting the in-flight name when the receiver is registered means a stale name
                // cannot block the first save; loadingFileName below is reset the same way.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.MC.Br.un.in.ho.AudioCacheLoader.broadcast.LOADED");
            localFilter.addAction("com.MC.Br.un.in.ho.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            localFilter.addAction("com.MC.Br.un.in.ho.AudioCacheLoader.broadcast.CANCELLED");
            localFilter.addAction("com.MC.Br.un.in.ho.AudioCacheLoader.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, localFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.MC.Br.un.in.ho.AudioCacheUpdater.broadcast.SAVED");
            localFilter.addAction("com.MC.Br.un.in.ho.AudioCacheUpdater.broadcast.CANCELLED");
            localFilter.addAction("com.MC.Br.un.in.ho.AudioCacheUpdater.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, localFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no late reply can reach code that reads currentCache after it is
        // cleared below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
        // savingFileName was emptied just above, so startSaver will not skip this final save of a
        // changed cache even if a save of the same name was in flight.
        saveIfChanged();

        // Detached so the cache, which may stay filed in the shared map, no longer calls back into
        // this destroyed service.
        if (currentCache != null) {
        	currentCache.listener = null;
        	currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. START, SET_ITEM and unknown actions only
        // return.
        final String action = intent.getAction();

        if (action.equals("com.MC.Br.un.in.ho.AudioCache.action.START")) {
            // no-op
        } else if (action.equals("com.MC.Br.un.in.ho.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FILENAME");
            // A missing FILENAME falls back to currentFileName; with neither, startSaver ignores
            // the empty name. Example: SAVE_CACHE with FILENAME "x" saves the current cache into
            // "x".
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // If SAVE_CACHE is set to only if changed, then we only need to save
            // if a change was detected.
            boolean onlyIfChanged = intent.getBooleanExtra("com.MC.Br.un.in.ho.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs regardless of hasChanges, but it is still
            // skipped when that name is already being saved.
            if (!onlyIfChanged || hasChanges()) {
                // save cache
                saveCache (filename);
            }
        } else if (action.equals("com.MC.Br.un.in.ho.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Loading does not switch caches. If filename is not the current name,
            // AudioCacheLoaderReceiver ignores the LOADED reply.
            startLoader(filename);

        } else if (action.equals("com.MC.Br.un.in.ho.AudioCache.action.SET_ITEM")) {
            // no-op
        } else if (action.equals("com.MC.Br.un.in.ho.AudioCache.action.DOWNLOAD")) {
             // Indicate we want a file downloaded, later or now

            String fromUri = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.MC.Br.un.in.ho.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.MC.Br.un.in.ho.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.MC.Br.un.in.ho.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped; callers learn the outcome from the ALREADY_IN_CACHE,
            // STATUS_CHANGE, DOWNLOADED and ERROR broadcasts.
            downloadFile (fromUri, overwrite, autoPlay, pendingIntent);

        } else if (action.equals("com.MC.Br.un.in.ho.AudioCache.action.DELETE")) {
            // delete the cached file, if present
            String fromUri = intent.getStringExtra("com.MC.Br.un.in.ho.extra.FROM_URI");
            // A false result from deleteCache, e.g. when offline or not cached, is dropped without
            // any broadcast.
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver these commands.
        return START_NOT_STICKY;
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
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, so clients work on the same
        // state as the start commands.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
}
