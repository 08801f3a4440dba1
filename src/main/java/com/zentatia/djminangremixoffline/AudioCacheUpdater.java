package com.zentatia.djminangremixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/*
    Records a finished download in a cache map other than the current one:
    the item is marked persisted and downloaded at its path, and the map is
    written back to its file. Broadcasts SAVED or ERROR with the request's
    extras.
*/
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so go to the foreground at once
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions send no broadcast but still leave the foreground below.
        if ("com.zentatia.djminangremixoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.KEY");

            String action = "com.zentatia.djminangremixoffline.AudioCacheUpdater.broadcast.ERROR";
            try {
                // A registered map is changed in place, so its users and its status callback see
                // the change. Otherwise the map comes from the file, with no listeners.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    File file = getFileStreamPath(filename);
                    // An empty map when the cache has no file yet
                    map = file.exists() ? AudioCacheLoader.readMap(file)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // setPath runs first and adds the item through obtain() if it is missing. A
                // missing PATH extra stores a null path.
                map.setPath(key, intent.getStringExtra("com.zentatia.djminangremixoffline.extra.PATH"));
                map.setPersisted(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);

                // The map is written even when it is the registered one, so the file matches
                // memory.
                AudioCacheSaver.writeMap(this, filename, map);
                action = "com.zentatia.djminangremixoffline.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            }

            // Both carry the request's extras: KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...
            Intent bcast = new Intent(action);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
        }
        // Runs for every intent, whatever the action or result.
        stopForeground(true);
    }
}
