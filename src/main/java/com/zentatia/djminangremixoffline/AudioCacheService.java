package com.zentatia.djminangremixoffline;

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

/*
    Manages the audio cache map, delegating downloads and file I/O to other
    services, and broadcasts the state of the cache over the local broadcast
    manager.

    File I/O tasks:
        * download an item with FileDownloader (it broadcasts its status)
        * save the cache map with AudioCacheSaver
        * load the cache map with AudioCacheLoader
        * update other saved cache maps with AudioCacheUpdater
        * delete a cached file with FileDeleteTask

    Broadcasts:
        * when an item's status changes
        * when an item is downloading, downloaded or already in the cache
        * when an item has been deleted
        * when the cache map has been saved or loaded
        * when saving or loading was cancelled
        * when a cache-related operation caused an error
*/
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * @return The default capacity of a cache map
     */
    static int defaultCacheSize() {
        return 1024;
    }

    // The local broadcast manager
    LocalBroadcastManager localBroadcastManager;

    // The loader and saver and downloader receivers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Name of the file being saved currently
    private String savingFilename;

    // Name of the file being loaded currently
    private String loadingFilename;

    /**
     * Maps filenames to cache maps.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * The filename of the current cache map
     */
    String currentFilename = "";

    /**
     * A cache filename waiting to be loaded; it is loaded once the running
     * save has finished.
     */
    private String queuedLoadFilename = "";

    /**
     * Register a cache map under a filename, or unregister the filename
     * when the map is null.
     */
    public static void registerCacheMap(String cacheFilename, AudioCacheMap cacheMap) {
        // Null or empty filenames are ignored, so the registry never holds an empty key.
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (sCacheMaps == null) {
                // The registry is static and concurrent, shared by all instances of the service
                // and by the saver and loader that read it.
                sCacheMaps = new ConcurrentHashMap<>();
            }
            if (sCacheMaps != null) {
                if (cacheMap != null) {
                    sCacheMaps.put(cacheFilename, cacheMap);
                } else {
                    sCacheMaps.remove(cacheFilename);
                }
            }
        }
    }

    /**
     * Remember in the shared preferences that a cache file was not found.
     * @param filename The cache filename to mark as not found
     */
    private static void markNotFound(Context context, String filename) {
        // The flag is stored under "notfound_" plus the filename in the "AudioCacheService"
        // preferences; apply() writes it asynchronously.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_" + filename, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * Find the cache map registered under a cache filename
     * @param filename The cache filename to search for
     * @return The associated cache map or null if not found
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Before anything is registered the registry is still null, so every lookup returns null.
        if (filename != null && filename.length() > 0 && sCacheMaps != null) {
            return sCacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Called by the cache map when it deleted an item's file, to broadcast
     * the deletion or the failure.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        // Deletions reported by the map use the same broadcasts as deleteItem, so listeners need
        // not tell the two apart.
        @Override
        public final void onDelete(String fileName, String path, boolean success) {
            if (success) {
                // Send a broadcast about this deletion
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Current cache map
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);

    /**
     * Broadcasts status changes of the cache map's items
     */
    private CacheStatusListener.Callback cacheListener = new CacheStatusListener.Callback() {
        /**
         * Callback when a cache item's status changes
         *
         * @param filename Logical filename
         * @param status New status assigned to the item
         */
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            // Note the time when the item was updated
            lastUpdateTime = System.currentTimeMillis();

            // Send a broadcast about the item's new status
            broadcastStatusChange(filename, status);

            // Let the registered listener know about the change, too
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    // Callback when status changes
    private CacheStatusListener.Callback statusListener;

    /**
     * Broadcast item status
     *
     * @param filename Name of filename whose status changed
     * @param status Newly-assigned status
     */
    private void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.zentatia.djminangremixoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zentatia.djminangremixoffline.extra.STATUS", status.name());
        intent.putExtra("com.zentatia.djminangremixoffline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast saying an item has been deleted
     *
     * @param fromUri The URI identifying the deleted item
     * @param toPath Path where the associated file was cached
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zentatia.djminangremixoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zentatia.djminangremixoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.zentatia.djminangremixoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast saying an item has been downloaded
     *
     * @param fromUri The URI identifying the item
     * @param toPath Path of the downloaded file
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zentatia.djminangremixoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zentatia.djminangremixoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.zentatia.djminangremixoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast saying an item is being downloaded
     *
     * @param fromUri The URI identifying the item
     * @param toPath Path the file is downloaded to
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zentatia.djminangremixoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zentatia.djminangremixoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.zentatia.djminangremixoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast saying an item's file is already in the cache
     *
     * @param fromUri The URI identifying the item
     * @param toPath Path of the cached file
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zentatia.djminangremixoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zentatia.djminangremixoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.zentatia.djminangremixoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // ********* Notification stuff, in case something's downloading

    // The notification channel ID to use
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // The notification manager
    private NotificationManager notificationManager;

    // Number of simultaneous downloads going on
    private int activeDownloads;

    // Builder for notifications
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs of the downloads we are working on
     */
    private Set<String> pendingDownloads;

    // ********************************************************
    // ********************************************************
    // Public interface
    // ********************************************************
    // ********************************************************

    /**
     * Set file persisted
     *
     * @param filename Cache item's logical name that changed
     * @param persisted New persistence setting for the item
     */
    public final void setItemPersisted(String filename, boolean persisted) {
        if (cacheMap != null) {
            cacheMap.setPersisted(filename, persisted);
        }
    }

    /**
     * Set a cache status by key name
     *
     * @param filename The filename to set status on
     * @param status The new status value for this filename
     */
    public final void setItemStatus(String filename, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, status);
        }
    }

    /**
     * Set an item's size
     *
     * @param filename Name of the item to set
     * @param size Size of the item
     */
    public final void setItemSize(String filename, int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(filename, size);
        }
    }

    /**
     * Set an item's status at an index
     *
     * @param filename Name of the item to set
     * @param index Index to set the status at
     * @param status The status to set
     */
    public final void setItemStatusAt(String filename, int index, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatusAt(filename, index, status);
        }
    }

    /**
     * Broadcast that the loader finished
     *
     * @param filename Name of the file that the loader loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zentatia.djminangremixoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zentatia.djminangremixoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that an error happened, without details
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zentatia.djminangremixoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zentatia.djminangremixoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast specific error message
     *
     * @param filename Name of the file with the error
     * @param errorMessage Error message to show to the user
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zentatia.djminangremixoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zentatia.djminangremixoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zentatia.djminangremixoffline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a save or load was cancelled
     *
     * @param filename Name of the cache file
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zentatia.djminangremixoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zentatia.djminangremixoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Count another download and show the foreground notification
     *
     * @param notification Notification to show
     */
    private void showForegroundNotification(Notification notification) {
        // Just got another one
        ++activeDownloads;

        // Fire it up!
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * When another part of the app binds to this service, bind it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder holding this service, so clients call its methods
        // directly on this instance.
        return new LocalBinder<>(this);
    }

    /**
     * Return true so onRebind() is called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * Set up the notification channel, the cache map and the receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set up the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Find the notification manager and set up the notification channel
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; older versions use the builder's
        // channel ID as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String descriptionText = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    descriptionText,
                    importance);
            // Low importance, no lockscreen, badge, lights or vibration, so progress updates stay
            // quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Make sure we have a usable cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
        }
        // The status callback must be attached before any item changes, or changes would be
        // neither broadcast nor counted as unsaved.
        cacheMap.statusCallback = cacheListener;

        // Start the receiver for file downloads, if it doesn't exist
        if (downloaderReceiver == null) {

            // We want to receive any broadcast about the downloader's progress,
            // results or errors
            IntentFilter downloaderFilter = new IntentFilter("com.zentatia.djminangremixoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zentatia.djminangremixoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zentatia.djminangremixoffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zentatia.djminangremixoffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zentatia.djminangremixoffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Now we need a listener for file downloads
            downloaderReceiver = new FileDownloaderReceiver();

            // Start listening!
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    downloaderReceiver,
                    downloaderFilter
                );
            }
        }

        // Start the receiver for file saves, if it doesn't exist
        if (saverReceiver == null) {

            // We want to receive any broadcast that the saver has
            // finished saving or encountered an error
            IntentFilter saverFilter = new IntentFilter("com.zentatia.djminangremixoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zentatia.djminangremixoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zentatia.djminangremixoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Now we need a listener for cache file saves
            saverReceiver = new AudioCacheSaverReceiver();

            // Start listening!
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                    saverReceiver,
                    saverFilter
                );

                // Default to nothing saving
                savingFilename = "";
            }
        }

        // Start the receiver for file loads, if it doesn't exist
        if (loaderReceiver == null) {

            // We want to receive any broadcast that the loader has
            // finished loading or encountered an error
            IntentFilter loaderFilter = new IntentFilter("com.zentatia.djminangremixoffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zentatia.djminangremixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zentatia.djminangremixoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zentatia.djminangremixoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Now we need a listener for cache file loads
            loaderReceiver = new AudioCacheLoaderReceiver();

            // Start listening!
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    loaderReceiver,
                    loaderFilter
                );

                // Default to nothing loading
                loadingFilename = "";
            }
        }

        // Start the receiver for cache updates, if it doesn't exist
        if (updaterReceiver == null) {

            // We want to receive any broadcast that the updater has
            // finished saving or encountered an error
            IntentFilter updaterFilter = new IntentFilter("com.zentatia.djminangremixoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.zentatia.djminangremixoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.zentatia.djminangremixoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Now we need a listener for cache updates
            updaterReceiver = new AudioCacheUpdaterReceiver();

            // Start listening!
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                    updaterReceiver,
                    updaterFilter
                );
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Service is being destroyed, unregister from the broadcast manager
     */
    @Override
    public void onDestroy() {
        // Stop listening for broadcast of running services' results
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                downloaderReceiver
            );
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                saverReceiver
            );
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                loaderReceiver
            );
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                updaterReceiver
            );
            updaterReceiver = null;
        }

        // Just in case we've done updates since the last save
        saveCurrentCache();

        // Stop holding any callbacks
        if (cacheMap != null) {
            // The callbacks are cleared so the map, which stays in the static registry, no longer
            // refers to this destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    // Last time we updated or read the audio cache map
    private long lastUpdateTime;

    // Last time we saved the audio cache map
    private long lastSavedTime;

    // When the running save started; changes made after it count as unsaved
    private long savingStartTime;

    /**
     * @return True if the cache map changed since it was last saved
     */
    private boolean hasUnsavedChanges() {
        // Both times come from System.currentTimeMillis(); a change made in the same millisecond
        // as the save started counts as saved.
        return (lastUpdateTime > lastSavedTime);
    }

    /**
     * Start saving to disk if we have an unsaved change
     */
    private void saveCurrentCache() {
        // With an empty currentFilename startSaver does nothing even when there are unsaved
        // changes.
        if (hasUnsavedChanges()) {
            // Start saving
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Register the map under the filename and start the saver for it,
     * unless that file is already being saved.
     *
     * @param filename Cache filename to save to
     * @param map Cache map to save
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // A second request for the file already being saved is dropped, not queued, so changes
        // made meanwhile are saved only by a later request.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The saver looks the map up by its filename
            registerCacheMap(filename, map);
            intent.putExtra("com.zentatia.djminangremixoffline.extra.FILENAME", filename);

            // Note what filename we are saving, and when
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();

            // startForegroundService requires the started service to call startForeground soon
            // after; starting it as a plain service could be refused in the background on newer
            // Android versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Create the notification builder on first use and return it to the
     * caller to set and/or modify
     * @return NotificationCompat.Builder builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is reused for all notifications, so the progress and text set on it carry
        // over to the next build.
        if (notificationBuilder == null) {
            // Set the icon for the notification
            int downloadIcon = android.R.drawable.stat_sys_download;

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(downloadIcon)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);

        }
        return notificationBuilder;
    }

    // Add a pending download
    private void addPendingDownload(String item) {
        if (pendingDownloads == null) {
            // The set is created lazily and set back to null when it empties, so null and empty
            // both mean nothing pending.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(item);
    }

    // Start the loader to read the cache from disk
    final void startLoader(String filename) {
        // A load of the file being saved waits until the save has finished
        if (filename != null && filename.length() > 0 && filename.equals(savingFilename)) {
            queuedLoadFilename = filename;
            return;
        }
        // A load of the file already being loaded is ignored, so a repeated request does not start
        // a second loader.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // Instantiate the audio cache loader, to load the file
            // from disk:
            Intent intent = new Intent(this, AudioCacheLoader.class);

            // Set its filename
            intent.putExtra("com.zentatia.djminangremixoffline.extra.FILENAME", filename);

            // Note what filename we are trying to load
            loadingFilename = filename;

            // Start it up!
            startService(intent);

            // If this filename was queued for a load, clear it so we
            // don't load it twice
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * Save the current cache map.
     *
     * @param filename Cache filename to save to
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Makes the cache map of a filename the current one, creating and
     * loading it if it isn't registered yet.
     *
     * @param filename Cache filename to switch to
     * @param merge True to merge the current cache map into the registered one
     */
    final void switchCache(
            String filename,
            boolean merge
    ) {
        // Look up the cache for this filename
        AudioCacheMap requestedCacheMap = AudioCacheService.getCacheMap(filename);
        // An unknown filename gets a fresh empty map that is registered at once, so the loader and
        // other code find the same map by name while it fills in.
        if (requestedCacheMap == null) {
            // This is a new cache!  Instantiate cache callbacks
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
            cacheMap.statusCallback = cacheListener;

            // Register the new cache map
            registerCacheMap(filename, cacheMap);

            // Load this cache map
            startLoader(filename);
        } else {
            // Send the cache map a reference to the callbacks
            requestedCacheMap.deleteListener = deleteCallback;
            requestedCacheMap.statusCallback = cacheListener;

            if (merge) {
                // Merge the existing cache map with the requested one
                if (cacheMap != null && requestedCacheMap != cacheMap) {
                    requestedCacheMap.merge(cacheMap);
                }
            }

            // Save the requested cache map as the new current
            cacheMap = requestedCacheMap;
        }

        // Note the new current cache filename
        currentFilename = filename;
    }

    /**
     * Download an item, unless its file is already cached
     */
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Start downloading an item into the current cache
     *
     * @return True if the item is cached, pending or its download was started
     */
    public final boolean download(
        final String fromUri,
        final boolean overwrite,
        boolean autoplay,
        PendingIntent autoplayIntent
    ) {
        // Already downloading this one
        if (isPending(fromUri)) {
            return true;
        }

        // Don't attempt it unless we have instantiated the cache
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Unless it is to be overwritten, use the cached file if it is there
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // Determine the filename the results are stored in
                String toPath = cacheMap.getPath(fromUri);

                // Skip the download only if the file is *actually* there
                File f = new File(toPath);
                // The cache map may say an item is cached while its file is gone; then it is
                // downloaded again below.
                if (f.exists()) {
                    // Update the item, so other requests know we
                    // have it locally in ready state
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                    // Broadcast that we have an item according to the cache,
                    // and it's good to go
                    broadcastAlreadyInCache(fromUri, toPath);

                    // Done
                    return true;
                }
            }

            // Only download when the checker allows it
            if (NetworkChecker.isAvailable()) {
                // Show a notification to the system UI that we're downloading something
                Notification notification = getNotificationBuilder()
                        .setContentText("").build();
                showForegroundNotification(notification);

                // Update the item, so other requests know we
                // are working on it
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // It's fine to call this if the cache dir already
                // exists
                File directory = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists; the result is ignored on
                // purpose here.
                directory.mkdirs();

                // Create the item's path and store it in the cache right away
                String toPath = cacheMap.createPath(fromUri);
                // The path is stored before the download starts, so getItemPath answers during the
                // download too.
                cacheMap.setPath(fromUri, toPath);

                // Start the file downloader!
                Intent downloadIntent = new Intent(
                        this,
                        FileDownloader.class
                );
                downloadIntent.putExtra(
                        "com.zentatia.djminangremixoffline.extra.FROM_URI",
                        fromUri
                );
                downloadIntent.putExtra(
                    "com.zentatia.djminangremixoffline.extra.TO_PATH",
                    cacheMap.getPath(fromUri)
                );
                downloadIntent.putExtra(
                        "com.zentatia.djminangremixoffline.extra.ACCEPT_HEADER",
                        "audio/*"
                );

                // Set the autoplay flag
                downloadIntent.putExtra(
                        "com.zentatia.djminangremixoffline.extra.AUTOPLAY",
                        autoplay
                );
                // The cache filename goes with the download so the receiver can tell results of
                // the current cache from those of a cache switched away from meanwhile.
                downloadIntent.putExtra(
                        "com.zentatia.djminangremixoffline.extra.AUDIO_CACHE_FILENAME",
                        currentFilename
                );

                // When the download was requested
                downloadIntent.putExtra(
                    "com.zentatia.djminangremixoffline.extra.TIMESTAMP",
                    System.currentTimeMillis()
                );

                // Include the autoplay intent
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(
                            "com.zentatia.djminangremixoffline.extra.AUTOPLAY_INTENT",
                            autoplayIntent
                    );
                }

                // Never let the downloader overwrite an existing file
                downloadIntent.putExtra(
                    "com.zentatia.djminangremixoffline.extra.OVERWRITE",
                    false
                );

                // Save the HTML mime type to the unacceptable list
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.zentatia.djminangremixoffline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable
                );

                startService(downloadIntent);

                // Make sure we know we are working on this item
                addPendingDownload(fromUri);

                // All good
                return true;
            }
        }
        // False means there was no cache map, the URI was empty or the network check failed
        return false;
    }

    // Return TRUE if this item is pending download
    final boolean isPending(String toExamine) {
        // Null URIs are never pending.
        return (
            pendingDownloads != null &&
            toExamine != null &&
            pendingDownloads.contains(toExamine)
        );
    }

    // Return the path to the current cache
    public final String getCurrentCachePath() {
        // Without a cache map the path is the empty string, not null.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Deletes a cached item's file from disk, marks the item as not
     * persisted and ready, and broadcasts the deletion.
     * @return True if the item was cached and could be handled
     */
    public final boolean deleteItem(final String filename) {
        // True means the item was marked cached, even when it had no path or its file was already
        // gone.
        boolean deletable = false;

        // Don't attempt it unless we have instantiated the cache
        if (cacheMap != null &&
            filename != null && filename.length() > 0) {
            // Only proceed if the file is in the cache already
            if (cacheMap.isCached(filename)) {
                // Find the item's file, and keep the map: onDestroy may clear cacheMap first
                final String path = cacheMap.getPath(filename);
                final AudioCacheMap map = cacheMap;

                // Skip items without a path
                if (path != null && path.length() > 0) {
                    // Check if the file exists
                    if (new File(path).exists()) {
                        // The file is deleted off the calling thread; the callback then updates
                        // the map and broadcasts the result.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                            /**
                             * Called once the file has been deleted or failed to
                             */
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    // De-mark the item
                                    map.setPersisted(filename, false);
                                    map.setStatus(filename, CacheItem.Status.READY);

                                    // Send a broadcast about this deletion
                                    broadcastDeleted(filename, path);
                                } else {
                                    broadcastErrorMessage(
                                            filename,
                                            getString(R.string.unable_to_delete_file, path)
                                    );
                                }
                            }
                        });

                        // Go, go, go!
                        task.execute(path);
                    } else {
                        // De-mark the item without firing up another task
                        cacheMap.setPersisted(filename, false);
                        cacheMap.setStatus(filename, CacheItem.Status.READY);
                    }
                }
                deletable = true;
            }
        }
        return deletable;
    }

    /**
     * Get an existing item from the cache map
     *
     * @param filename Logical filename look up cache item for
     *
     * @return Corresponding item from the cache map
     */
    public final CacheItem getItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.getItem(filename);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Determine if an item exists in the cache
     *
     * @param filename Logical name to look up
     *
     * @return True if it is in the cache, whether or not it's been downloaded
     */
    public final boolean hasItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.hasItem(filename);
        } else {
            return false;
        }
    }

    /**
     * Is this item cached?
     *
     * @param filename Key to look up cache for
     * @return True if the cache map marks the item as cached
     */
    public final boolean isItemCached(String filename) {
        if ( cacheMap != null ) {
            return cacheMap.isCached(filename);
        } else {
            return false;
        }
    }

    /**
     * Retrieve the path of an item's cached file
     *
     * @param fromUri The file's logical name
     *
     * @return Path for the item, or the empty string without a cache map
     */
    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Retrieve the directory of an item
     *
     * @param fromUri The file's logical name
     *
     * @return Directory for the item, or the empty string without a cache map
     */
    public final String getItemDirectory(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemDirectory(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Handle a command sent to the service
     *
     * @param intent Intent with the action and its extras
     * @param flags Start flags
     * @param startId Start request id
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {

        // A null intent or action would throw here.
        String action = intent.getAction();

        if (action.equals("com.zentatia.djminangremixoffline.AudioCache.action.START")) {
            // Starting the service is all there is to do

        } else if (action.equals("com.zentatia.djminangremixoffline.AudioCache.action.SAVE_CACHE")) {
            // Use the current filename if interface didn't give us one
            String filename = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FILENAME");
            // The current filename is used only when the intent gives none; if both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null &&
                currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // Only save if we've changed, unless the interface tells
            // us to save no matter what
            boolean onlyIfChanged = intent.getBooleanExtra(
                "com.zentatia.djminangremixoffline.extra.ONLY_IF_CHANGED",
                false
            );

            // ONLY_IF_CHANGED defaults to false, so a save request without it always saves.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.zentatia.djminangremixoffline.AudioCache.action.LOAD_CACHE")) {
            // Use the current filename if interface didn't give us one
            String filename = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null &&
                currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // An empty filename is ignored by startLoader.
            startLoader(filename);
        } else if (action.equals("com.zentatia.djminangremixoffline.AudioCache.action.DELETE")) {
            // Request to delete the item's file from disk
            String fromUri = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FROM_URI");

            deleteItem(fromUri);

        } else if (action.equals("com.zentatia.djminangremixoffline.AudioCache.action.DOWNLOAD")) {
            // The URI to download
            String fromUri = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra(
                "com.zentatia.djminangremixoffline.extra.OVERWRITE",
                false
            );

            // Start playing when done?
            boolean autoplay = intent.getBooleanExtra(
                "com.zentatia.djminangremixoffline.extra.AUTOPLAY",
                false
            );
            // The pending intent goes to download() unchanged and is sent after the file arrives.
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                "com.zentatia.djminangremixoffline.extra.AUTOPLAY_INTENT"
            );

            // We should start download with accompanying broadcasts
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }

        // Non-sticky return value
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // The broadcast receiver for the results of the cache saver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Delegate according to the broadcast reason
         *
         * @param context Our context
         * @param intent Intent describing the results of the save, error or otherwise
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.zentatia.djminangremixoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FILENAME");
                // Results for any other file than the one being saved are ignored, so a late
                // broadcast from an older save cannot clear the current saving state.
                if (filename != null && filename.equals(savingFilename)) {
                    // Remember when we last saved out the audio cache
                    lastSavedTime = savingStartTime;

                    // Broadcast that the save's done
                    Intent bcast = new Intent();
                    bcast.setAction("com.zentatia.djminangremixoffline.AudioCache.broadcast.SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.zentatia.djminangremixoffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(bcast);

                    // No more saving in progress
                    savingFilename = "";

                    // If we have a load waiting, do it now
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // A load queued during the save starts once the save ends, so the load
                        // never races the save of the same map.
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.zentatia.djminangremixoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FILENAME");
                // As with SAVED, only the file being saved ends the saving state.
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast that the save was cancelled
                    broadcastCancelled(filename);

                    // No more saving now, either
                    savingFilename = "";

                    // If we have a load waiting, do it now
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.zentatia.djminangremixoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FILENAME");
                // The error broadcast carries no file name, only the empty FILE extra of
                // broadcastError.
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast that there was an error saving
                    broadcastError();

                    // No more saving now, either
                    savingFilename = "";

                    // If we have a load waiting, do it now
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    // The broadcast receiver for the file downloader's progress and results
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Delegate according to the broadcast reason
         * @param context Our context
         * @param intent Intent describing the state of the download
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // The cache filename the download was started for
            final String audiocacheFilename = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.AUDIO_CACHE_FILENAME");

            // If this download is for the current cache
            boolean isCurrentCache = (
                audiocacheFilename != null &&
                audiocacheFilename.equals(currentFilename)
            );

            if ("com.zentatia.djminangremixoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FROM_URI");
                // Downloads for another cache still update the current map when it already knows
                // the item, so its status stays in step.
                if (fromUri != null && fromUri.length() > 0 &&
                    (
                        isCurrentCache ||
                        cacheMap.hasItem(fromUri)
                    )) {
                    final String toPath = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.TO_PATH");

                    // Mark the item as downloading
                    cacheMap.setStatus(
                        fromUri,
                        CacheItem.Status.DOWNLOADING
                    );

                    // Make sure we know we are working on this item
                    addPendingDownload(fromUri);

                    // Broadcast that the download is starting...
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.zentatia.djminangremixoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // This is either for the current cache, or an item the
                    // current cache map knows
                    if (
                        isCurrentCache ||
                        cacheMap.hasItem(fromUri)
                    ) {
                        final String toPath = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.TO_PATH");

                        // Mark the item as persisted
                        cacheMap.setPersisted(
                                fromUri,
                                true
                        );

                        // Just got the file, we have it available on this device
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // See if this was supposed to start playing
                        boolean playWhenReady =
                                intent.getBooleanExtra(
                                    "com.zentatia.djminangremixoffline.extra.AUTOPLAY",
                                    false
                                );
                        if (playWhenReady) {
                            // Retrieve the autoplay intent
                            PendingIntent playIntent =
                                    intent.getParcelableExtra(
                                        "com.zentatia.djminangremixoffline.extra.AUTOPLAY_INTENT"
                                    );
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing to play then
                                }
                            }
                        }

                        // Only downloads of the current cache or ones we started
                        // count towards the notification
                        boolean inCurrentCache = (
                                isCurrentCache ||
                                isPending(fromUri)
                        );

                        if (pendingDownloads != null) {
                            // Remove the item from the download queue
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast the downloaded file's path so
                        // listeners can enable this item
                        broadcastDownloaded(fromUri, toPath);

                        // Update the notification, if necessary
                        if (inCurrentCache) {
                            // Only downloads of the current cache or pending ones decrement the
                            // counter, matching the increment done in download(); the clamp to
                            // zero keeps extra completion broadcasts from driving it negative.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The cache is saved before leaving the foreground, so the last
                                // status changes are written once nothing is downloading.
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the current map already handled the item above, so a
                    // download for another cache can be both recorded here and forwarded to the
                    // updater.
                    if (!isCurrentCache) {
                        // Download was for another cache file: let the updater
                        // record it in that cache
                        final String toPath = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.TO_PATH");
                        if (audiocacheFilename != null && !audiocacheFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {

                            // Only downloads tagged with another cache filename reach here; the
                            // current map is not updated, so the updater writes the item into that
                            // other saved cache, and its SAVED broadcast later settles the pending
                            // set and the download count.
                            Intent serviceIntent = new Intent(
                                "com.zentatia.djminangremixoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );

                            // Copy the original downloader extras, then clobber with our stuff
                            if (intent != null) {
                                // The downloader's extras are copied first so AUTOPLAY and
                                // AUTOPLAY_INTENT travel on to the updater; the three putExtra
                                // calls after this then overwrite any copied keys of the same
                                // name.
                                serviceIntent.putExtras(
                                    intent.getExtras()
                                );
                            }
                            serviceIntent.putExtra(
                                "com.zentatia.djminangremixoffline.extra.AUDIO_CACHE_FILENAME",
                                audiocacheFilename
                            );
                            serviceIntent.putExtra(
                                "com.zentatia.djminangremixoffline.extra.KEY",
                                fromUri
                            );
                            serviceIntent.putExtra(
                                "com.zentatia.djminangremixoffline.extra.PATH",
                                toPath
                            );

                            // Run it! The updater reports back with its own broadcasts
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.zentatia.djminangremixoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (
                        isCurrentCache ||
                        cacheMap.hasItem(fromUri)
                    )) {
                    // Handle progress bar display.  Load the progress
                    // and total values from the intent:
                    final long progress = intent.getLongExtra(
                            "com.zentatia.djminangremixoffline.extra.PROGRESS_BYTES",
                            0
                    );
                    final long total = intent.getLongExtra(
                            "com.zentatia.djminangremixoffline.extra.TOTAL_BYTES",
                            0
                    );

                    // Show the file name part of the destination path
                    String displayFilename = "";
                    final String toPath = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.TO_PATH");
                    if (toPath != null) {
                        // Both separators are tried, so a path like "a/b/c.mp3" shows "c.mp3" and
                        // a path without either separator is shown whole.
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = toPath.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            displayFilename = toPath.substring(lastSlash + 1);
                        } else {
                            displayFilename = toPath;
                        }
                    }

                    // Create the foreground notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayFilename)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Update it
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.zentatia.djminangremixoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // One fewer download being made
                final String fromUri = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (
                            isCurrentCache ||
                            cacheMap.hasItem(fromUri)
                        )) {
                    // Mark the item cancelled
                    cacheMap.setStatus(
                        fromUri,
                        CacheItem.Status.CANCELLED
                    );

                    // See if we are supposed to be working on this now
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            // Remove the item from the download queue
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Update the notification, if necessary
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zentatia.djminangremixoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download failed because of some sort of error
                final String fromUri = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0) &&
                    (
                            isCurrentCache ||
                            cacheMap.hasItem(fromUri)
                        )) {
                    // Mark the item as failed
                    cacheMap.setStatus(
                        fromUri,
                        CacheItem.Status.ERROR
                    );

                    // Pass on the downloader's error message, if any
                    String errorMessage = intent.getStringExtra(
                            "com.zentatia.djminangremixoffline.extra.ERROR_MESSAGE"
                    );
                    // With a message, the error broadcast carries the message in the FILE extra,
                    // not in ERROR_MESSAGE as broadcastErrorMessage does; receivers must read FILE
                    // for the text.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The message is sent as the error's file extra
                        Intent bcast = new Intent();
                        bcast.setAction("com.zentatia.djminangremixoffline.AudioCache.broadcast.ERROR");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra("com.zentatia.djminangremixoffline.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(bcast);
                    } else {
                        // Broadcast an error without details
                        broadcastError();
                    }

                    // See if we are supposed to be working on this now
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            // Remove the item from the download queue
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Update the notification, if necessary
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The broadcast receiver for the results of the cache updater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Delegate according to the broadcast reason
         *
         * @param context Our context
         * @param intent Intent describing the results of the update, error or otherwise
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zentatia.djminangremixoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Retrieve the key, which is the fromUri
                final String key = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.KEY");
                // Without a key there is no item to report or remove from the pending set, so the
                // broadcast is ignored.
                if (key == null || key.length() == 0) {
                    return;
                }
                final String path = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.PATH");

                // Run the autoplay pendingIntent, since we now have the file
                boolean autoplay = intent.getBooleanExtra(
                    "com.zentatia.djminangremixoffline.extra.AUTOPLAY",
                    false
                );
                if (autoplay) {
                    // Retrieve the pending intent
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                        "com.zentatia.djminangremixoffline.extra.AUTOPLAY_INTENT"
                    );

                    // Run it!
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Nothing to play then
                        }
                    }
                }

                // See if we are supposed to be working on this now
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        // Remove the item from the download queue
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Broadcast that the download is done
                    broadcastDownloaded(key, path);

                    // Update the notification, if necessary
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    // Not one of our downloads, but still report that the item
                    // was downloaded, so listeners can update
                    broadcastDownloaded(key, path);
                }
            } else if ("com.zentatia.djminangremixoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Retrieve the key, which is the fromUri
                final String key = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }

                // See if we are supposed to be working on this now
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        // Remove the item from the download queue
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Update the notification, if necessary
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.zentatia.djminangremixoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Retrieve the key, which is the fromUri
                final String key = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }

                // See if we are supposed to be working on this now
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        // Remove the item from the download queue
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Update the notification, if necessary
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // The broadcast receiver for the results of the cache loader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Delegate according to the broadcast reason
         * @param context Our context
         * @param intent Intent describing the results of the load, error or otherwise
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zentatia.djminangremixoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String newFilename = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FILENAME");
                if (newFilename != null && newFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.zentatia.djminangremixoffline.extra.MERGE_AND_DELETE",
                        false
                    );

                    // Merging to another cache?
                    boolean merged = false;

                    if (mergeAndDelete) {
                        // Merge the loaded map with the current one, unless it is the current one
                        if (newFilename.length() > 0 && !newFilename.equals(currentFilename)) {
                            AudioCacheMap loadedCache = getCacheMap(newFilename);
                            if (loadedCache != null) {
                                // Send the callbacks
                                loadedCache.deleteListener = deleteCallback;
                                loadedCache.statusCallback = cacheListener;

                                // Merge the current cache map into the loaded one,
                                // if we have one
                                if (loadedCache != cacheMap && cacheMap != null) {
                                    loadedCache.merge(cacheMap);
                                }

                                // Change the current map to the map we loaded
                                cacheMap = loadedCache;
                                // The loaded map is now stored under the current filename, and its
                                // own entry is removed below, so the saver and later lookups find
                                // it only under currentFilename.
                                registerCacheMap(currentFilename, cacheMap);

                                // Delete the loaded file and forget about it
                                File newFile = getFileStreamPath(newFilename);
                                final String oldPath = newFile.getAbsolutePath();
                                if (newFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        /**
                                         * Nothing to do once the old file is deleted
                                         *
                                         * @param success Set to true if the file was deleted
                                         */
                                        @Override
                                        public final void onComplete(boolean success) {}
                                    });

                                    // Go, go, go!
                                    deleteTask.execute(oldPath);
                                }
                                // The file is marked as not found even if it did not exist, so the
                                // merged-away cache is recorded as gone either way.
                                markNotFound(AudioCacheService.this, newFilename);
                                if (sCacheMaps != null) {
                                    sCacheMaps.remove(newFilename);
                                }

                                // Merge happened
                                merged = true;
                            }
                        }
                    } else if (newFilename.equals(currentFilename)) {
                        // Make the loaded map the current one, merging the old one into it
                        switchCache(newFilename, true);

                        // The queued load has happened, so erase it
                        if (newFilename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }

                        // Remember when we last loaded the audio cache
                        lastUpdateTime = System.currentTimeMillis();

                        // The load was real, broadcast that fact
                        broadcastLoaded(newFilename);

                        // We're done with the loading for this filename
                        loadingFilename = "";
                    }

                    // A merge load, or a load of a cache that is not current, is done too
                    if (newFilename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }

                    // Broadcast if merging caches happened
                    if (merged) {
                        // Remember when we last loaded the audio cache
                        lastUpdateTime = System.currentTimeMillis();

                        // The load was real, broadcast that fact for the old one
                        broadcastLoaded(newFilename);
                    }
                }
            } else if ("com.zentatia.djminangremixoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String newFilename = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FILENAME");
                if (newFilename != null && newFilename.equals(loadingFilename)) {
                    // Broadcast that the load was cancelled
                    broadcastCancelled(newFilename);

                    // No more loading now, either
                    loadingFilename = "";
                }
            } else if ("com.zentatia.djminangremixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String newFilename = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FILENAME");
                boolean merged = intent.getBooleanExtra(
                        "com.zentatia.djminangremixoffline.extra.MERGE_AND_DELETE",
                        false
                );
                // A missing file during a merge is only recorded; the error broadcast and the
                // reset of loadingFilename happen only for a plain load of the file being loaded.
                if (merged) {
                    // Remember that the file is gone
                    markNotFound(AudioCacheService.this, newFilename);
                } else if (newFilename != null && newFilename.equals(loadingFilename)) {
                    // Broadcast that there was a problem trying to load
                    broadcastError();

                    // No more loading now, either
                    loadingFilename = "";
                }
            } else if ("com.zentatia.djminangremixoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String newFilename = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.zentatia.djminangremixoffline.extra.MERGE_AND_DELETE",
                        false
                );
                // Errors during a merge load are not broadcast and leave loadingFilename as it is.
                if (!mergeAndDelete && newFilename != null && newFilename.equals(loadingFilename)) {
                    // Broadcast that there was an error loading
                    broadcastError();

                    // No more loading now, either
                    loadingFilename = "";
                }
            }
        }
    }
}
