package com.zentatia.djminangremixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
    Reads a cache map from its private file and registers it under the
    filename, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
    filename and the request's MERGE_AND_DELETE flag.
*/
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Read a cache map from a file
     */
    static AudioCacheMap readMap(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zentatia.djminangremixoffline.extra.FILENAME");
        // getFileStreamPath resolves the name in the app's private files folder, the same place
        // AudioCacheSaver.writeMap writes to with openFileOutput.
        File file = getFileStreamPath(filename);

        String action;
        if (!file.exists()) {
            action = "com.zentatia.djminangremixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // Registered before LOADED, so receivers find the map by its filename
                AudioCacheService.registerCacheMap(filename, readMap(file));
                action = "com.zentatia.djminangremixoffline.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                action = "com.zentatia.djminangremixoffline.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent bcast = new Intent(action);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.zentatia.djminangremixoffline.extra.FILENAME", filename);
        // The flag is passed back unchanged, and is false when the request lacked it, so the
        // receiver decides what to do with the loaded map.
        bcast.putExtra(
            "com.zentatia.djminangremixoffline.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.zentatia.djminangremixoffline.extra.MERGE_AND_DELETE", false)
        );
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
