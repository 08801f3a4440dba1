package com.zentatia.djminangremixoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/*
    Writes the cache map registered under a filename to that private file,
    then broadcasts SAVED or ERROR with the filename.
*/
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * @return The notification shown while a cache file is written
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    /**
     * Write a cache map to the app's private file of that name
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * Started with startForegroundService, so go to the foreground at once
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon, or the
        // system stops the app. onHandleIntent runs later on the worker thread, so the call is
        // made here. AudioCacheUpdater uses the same notification id.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FILENAME");
        // A filename with no registered map writes nothing and reports ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        String action = "com.zentatia.djminangremixoffline.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                writeMap(this, filename, map);
                action = "com.zentatia.djminangremixoffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            }
        }

        Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.zentatia.djminangremixoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);

        // Runs for every handled intent, removing the notification (true) whatever the outcome.
        stopForeground(true);
    }
}
