/*
 * Robolectric tests cover how AudioCacheService saves and loads its cache maps through the
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater IntentServices. The service only records
 * worker starts, so handNext plays the host: it consumes the next start, checks its class, runs
 * onHandleIntent and idles the main looper. The recorder collects the SAVED, LOADED, ERROR and
 * DOWNLOADED broadcasts, and got() filters them by action. Cache files live in app-private storage
 * and are written and read through AudioCacheMap.
 */
package com.zentatia.djminangremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest
{
    private static final String P = "com.zentatia.djminangremixoffline.";
    /**
     * Extra naming the cache file a command or worker acts on.
     */
    private static final String FILENAME = P + "extra.FILENAME";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp()
    {
        // Clears every cache name used here, so no map survives from an earlier test.
        for (String name : new String[] {"s", "a", "cur", "old", "other"})
        {
            AudioCacheService.registerCacheMap(name, null);
        }
        IntentFilter filter = new IntentFilter();
        // Required because the broadcasts carry CATEGORY_DEFAULT. A filter without it would match
        // none of them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"SAVED", "LOADED", "ERROR", "DOWNLOADED"})
        {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The service is created without a start intent. command() later calls onStartCommand
        // directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown()
    {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private List<Intent> got(String action)
    {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received)
        {
            // Actions are matched in full, so "SAVED" never matches another action that merely
            // ends the same way.
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
            {
                found.add(intent);
            }
        }
        return found;
    }

    private void command(String action, String filename, boolean onlyIfChanged)
    {
        // Start flags 0 and id 1 are passed. ONLY_IF_CHANGED is always set, true or false.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action)
            .putExtra(FILENAME, filename)
            .putExtra(P + "extra.ONLY_IF_CHANGED", onlyIfChanged), 0, 1);
    }

    // Hands the next recorded start to the worker it names, as the host would
    private Intent handNext(Class<? extends IntentService> cls)
    {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails the test if the service started its workers in another order than the test
        // expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        IntentService worker = Robolectric.buildService(cls, intent).create().get();
        // onHandleIntent is reached through the concrete type. Any worker that is neither saver
        // nor loader is cast to AudioCacheUpdater.
        if (worker instanceof AudioCacheSaver)
        {
            ((AudioCacheSaver) worker).onHandleIntent(intent);
        }
        else if (worker instanceof AudioCacheLoader)
        {
            ((AudioCacheLoader) worker).onHandleIntent(intent);
        }
        else
        {
            ((AudioCacheUpdater) worker).onHandleIntent(intent);
        }
        // Delivers the broadcasts the worker posted to the main looper before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private void writeFile(String filename, String key) throws Exception
    {
        // A fresh map of capacity 8 holding one DOWNLOADED item. Mode 0 on openFileOutput replaces
        // any earlier content of the file.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        try (OutputStream out = app.openFileOutput(filename, 0))
        {
            map.write(out);
        }
    }

    private CacheItem readItem(String filename, String key) throws Exception
    {
        try (FileInputStream in = app.openFileInput(filename))
        {
            // Reads the whole map back from the private file and returns the one item. A missing
            // file makes openFileInput throw.
            return AudioCacheMap.read(in).getItem(key);
        }
    }

    @Test
    public void saveWritesTheFileAndAnUnchangedCacheIsNotSavedAgain() throws Exception
    {
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        // An unconditional save always starts the saver.
        command("SAVE_CACHE", "s", false);
        handNext(AudioCacheSaver.class);
        assertEquals("s", got("SAVED").get(0).getStringExtra(FILENAME));
        assertEquals(CacheItem.Status.QUEUED, readItem("s", "k").getStatus());

        command("SAVE_CACHE", "s", true);
        // Nothing changed since the save, so an only-if-changed save starts no worker.
        assertNull(shadowOf(app).getNextStartedService());
        // Moves the clock on so the change below comes after the last save in time.
        SystemClock.sleep(1);
        service.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        command("SAVE_CACHE", "s", true);
        handNext(AudioCacheSaver.class);
        assertEquals(CacheItem.Status.DOWNLOADED, readItem("s", "k").getStatus());
    }

    @Test
    public void switchToAnUnknownCacheLoadsItsFileAndKeepsChangesMadeMeanwhile() throws Exception
    {
        writeFile("a", "saved");
        // "a" has no registered map, so switching to it starts a loader for its file.
        service.switchCache("a", true);
        // This change is made before the loader runs. The assertions below show it survives the
        // load.
        service.setItemStatus("meanwhile", CacheItem.Status.QUEUED);
        handNext(AudioCacheLoader.class);
        assertEquals("a", got("LOADED").get(0).getStringExtra(FILENAME));
        // After loading, the service's current map is the one now registered under "a".
        assertSame(AudioCacheService.getCacheMap("a"), service.cacheMap);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("saved").getStatus());
        assertEquals(CacheItem.Status.QUEUED, service.getItem("meanwhile").getStatus());

        // With no filename, LOAD_CACHE loads the current cache, which here is "a".
        command("LOAD_CACHE", null, false);
        assertEquals("a", handNext(AudioCacheLoader.class).getStringExtra(FILENAME));
    }

    @Test
    public void mergeAndDeleteAdoptsTheLoadedMapUnderTheCurrentName() throws Exception
    {
        service.switchCache("cur", false);
        // Discards the start made by the switch, so handNext sees only the loader started below.
        shadowOf(app).getNextStartedService();
        service.setItemStatus("mine", CacheItem.Status.QUEUED);
        writeFile("old", "theirs");
        // The file is deleted on the calling thread, its result still reported on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The loader is started directly, as another component would, with merge-and-delete on.
        app.startService(new Intent(app, AudioCacheLoader.class)
            .putExtra(FILENAME, "old")
            .putExtra(P + "extra.MERGE_AND_DELETE", true));
        handNext(AudioCacheLoader.class);

        assertEquals("old", got("LOADED").get(0).getStringExtra(FILENAME));
        AudioCacheMap current = AudioCacheService.getCacheMap("cur");
        assertSame(current, service.cacheMap);
        // Items from both sides survive. "old" is unregistered, its file is gone, and the
        // notfound_old flag is set in the service's preferences.
        assertTrue(current.hasItem("mine") && current.hasItem("theirs"));
        assertNull(AudioCacheService.getCacheMap("old"));
        assertFalse(app.getFileStreamPath("old").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFileThenAutoplayed() throws Exception
    {
        String key = "http://host/song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.switchCache("cur", false);
        shadowOf(app).getNextStartedService();
        // Imitates FileDownloader finishing a download for cache "other", which is not the current
        // cache "cur".
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(P + "extra.FROM_URI", key)
            .putExtra(P + "extra.TO_PATH", "/music/song.mp3")
            .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other")
            .putExtra(P + "extra.AUTOPLAY", true)
            .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        shadowOf(Looper.getMainLooper()).idle();
        // The service answers by starting the updater with SET_DOWNLOADED. The updater then writes
        // the item into the other cache's file.
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", handNext(AudioCacheUpdater.class).getAction());

        CacheItem item = readItem("other", key);
        assertEquals("/music/song.mp3", item.getPath());
        assertTrue(item.isPersisted());
        assertEquals(CacheItem.Status.DOWNLOADED, item.getStatus());
        assertEquals(key, got("DOWNLOADED").get(0).getStringExtra(P + "extra.FROM_URI"));
        // The autoplay PendingIntent fires once the download is recorded.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void saveWithoutMapAndLoadOfMissingFileBroadcastErrors()
    {
        command("SAVE_CACHE", "s", false);
        // Makes sure "s" has no map when the saver runs, so it can only report an error.
        AudioCacheService.registerCacheMap("s", null);
        handNext(AudioCacheSaver.class);
        // Each failed worker sends one ERROR broadcast, so a missing map and then a missing file
        // give counts of 1 and 2.
        assertEquals(1, got("ERROR").size());
        command("LOAD_CACHE", "missing", false);
        handNext(AudioCacheLoader.class);
        assertEquals(2, got("ERROR").size());

        // Earlier failures do not block later attempts. Both commands still record a worker start.
        command("SAVE_CACHE", "s", false);
        command("LOAD_CACHE", "missing", false);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
