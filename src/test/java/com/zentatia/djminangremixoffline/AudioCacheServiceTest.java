/*
 * Robolectric tests cover AudioCacheService's in-memory cache API: binder access, item paths and
 * statuses, the status-change broadcasts, file deletion and eviction when the map is full.
 * AsyncTask work goes to a paused executor, so background deletions run only when a test calls
 * background.runAll. The main looper is idled to deliver the STATUS_CHANGE, DELETED and ERROR
 * broadcasts the recorder collects. One test swaps in a shadow that reports no network.
 */
package com.zentatia.djminangremixoffline;

import static com.zentatia.djminangremixoffline.CacheItem.Status.DOWNLOADED;
import static com.zentatia.djminangremixoffline.CacheItem.Status.DOWNLOADING;
import static com.zentatia.djminangremixoffline.CacheItem.Status.ERROR;
import static com.zentatia.djminangremixoffline.CacheItem.Status.QUEUED;
import static com.zentatia.djminangremixoffline.CacheItem.Status.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.zentatia.djminangremixoffline.";
    /**
     * Key of the item most tests put in the cache.
     */
    private static final String URI = "http://host/a.mp3";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Queues background tasks without running them until runAll. Tests can therefore check state
     * before and after the background work.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private LocalBroadcastManager broadcasts;

    @Before
    public void setUp() {
        AudioCacheService.registerCacheMap("cache", null);
        AudioCacheService.registerCacheMap("small", null);
        // Routes AsyncTask execution to the paused executor for every test.
        ShadowPausedAsyncTask.overrideExecutor(background);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        broadcasts.unregisterReceiver(recorder);
        // Drops any queued task a test did not run.
        background.shutdownNow();
    }

    private static AudioCacheService createService() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            // Matches by suffix, so the short names used in setUp are enough.
            if (intent.getAction().endsWith(name)) {
                found.add(intent);
            }
        }
        return found;
    }

    private static void putCached(AudioCacheService service, File file) {
        // Gives the item a file path, marks it persisted and sets it DOWNLOADED, the state the
        // tests below treat as cached.
        service.cacheMap.setPath(URI, file.getPath());
        service.setItemPersisted(URI, true);
        service.setItemStatus(URI, DOWNLOADED);
    }

    @Test
    public void binderGivesTheServiceThatReadsAndChangesTheCurrentMap() throws Exception {
        AudioCacheService running = createService();
        // The binder hands back the very instance that was created.
        AudioCacheService service = ((LocalBinder<AudioCacheService>) running.onBind(new Intent())).getService();
        assertSame(running, service);

        String music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        // With no cache chosen, the current cache path is the public music directory, and so is
        // the directory of an item not yet in the map.
        assertEquals(music, service.getCurrentCachePath());
        assertEquals(music, service.getItemDirectory(URI));

        File file = tmp.newFile("a.mp3");
        putCached(service, file);
        // A size of 3 gives the item three per-part statuses. Setting part 1 to ERROR leaves
        // READY, ERROR, READY while the item stays DOWNLOADED.
        service.setItemSize(URI, 3);
        service.setItemStatusAt(URI, 1, ERROR);

        CacheItem item = service.getItem(URI);
        assertEquals(DOWNLOADED, item.getStatus());
        assertEquals(Arrays.asList(READY, ERROR, READY), item.getStatuses());
        assertTrue(service.hasItem(URI));
        assertTrue(service.isItemCached(URI));
        assertEquals(file.getPath(), service.getItemPath(URI));
        // Once the item has a path, its directory is that path's parent, the temporary folder.
        assertEquals(tmp.getRoot().getPath(), service.getItemDirectory(URI));
    }

    @Test
    public void statusChangeIsBroadcastOnceAndCountsAsUnsaved() {
        AudioCacheService service = createService();
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "cache")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // Nothing has changed yet, so an only-if-changed save starts no saver.
        service.onStartCommand(save, 0, 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        service.setItemStatus(URI, QUEUED);
        // Setting the same status again sends no second STATUS_CHANGE.
        service.setItemStatus(URI, QUEUED);
        idle();
        List<Intent> changes = received("STATUS_CHANGE");
        assertEquals(1, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(P + "extra.STATUS"));
        assertEquals(URI, changes.get(0).getStringExtra(P + "extra.FILE"));

        // The status change counts as unsaved, so the same save request now starts the saver for
        // "cache".
        service.onStartCommand(save, 0, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), started.getComponent().getClassName());
        assertEquals("cache", started.getStringExtra(P + "extra.FILENAME"));
    }

    @Implements(NetworkChecker.class)
    public static class ShadowOffline {
        @Implementation
        protected static boolean isAvailable() {
            return false;
        }
    }

    @Test
    @Config(shadows = ShadowOffline.class)
    public void deleteActionDeletesTheFileInTheBackgroundAndResetsTheItem() throws Exception {
        Intent delete = new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", URI);
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, delete).create();
        AudioCacheService service = controller.get();
        File file = tmp.newFile("a.mp3");
        putCached(service, file);

        controller.startCommand(0, 1);
        // Deletion runs in the background, so the file still exists right after the command.
        assertTrue(file.exists());
        background.runAll();
        idle();

        assertFalse(file.exists());
        assertFalse(service.isItemCached(URI));
        // After deletion the item is no longer cached and drops back to READY. The DELETED
        // broadcast names both the URI and the removed path.
        assertEquals(READY, service.getItem(URI).getStatus());
        Intent deleted = received("DELETED").get(0);
        assertEquals(URI, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void deleteFailuresChangeNothing() throws Exception {
        AudioCacheService service = createService();
        File folder = tmp.newFolder("full");
        // A non-empty folder cannot be removed by a plain file delete, so this item's deletion
        // fails in the background.
        new File(folder, "inside").createNewFile();
        putCached(service, folder);
        File kept = tmp.newFile("kept.mp3");
        service.cacheMap.setPath("kept", kept.getPath());
        service.setItemStatus("kept", DOWNLOADING);
        // Delivers and discards the status broadcasts caused by setup, leaving only what
        // deleteItem causes.
        idle();
        received.clear();

        // Returns true because the deletion is queued. The failure arrives later as the single
        // ERROR broadcast.
        assertTrue(service.deleteItem(URI));
        // An item still DOWNLOADING is refused at once, and its file and status are left alone.
        assertFalse(service.deleteItem("kept"));
        // An unknown key is refused and is not added to the map.
        assertFalse(service.deleteItem("absent"));
        background.runAll();
        idle();

        assertEquals(1, received.size());
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
                received("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isItemCached(URI));
        assertTrue(kept.exists());
        assertEquals(DOWNLOADING, service.getItem("kept").getStatus());
        assertFalse(service.hasItem("absent"));
    }

    @Test
    public void itemPastCapacityDropsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        AudioCacheService service = createService();
        // Registers a map of capacity 2 under "small", so a third item exceeds it.
        AudioCacheService.registerCacheMap("small", new AudioCacheMap(2, null));
        service.switchCache("small", false);
        File first = tmp.newFile("first.mp3");
        File second = tmp.newFile("second.mp3");
        service.cacheMap.setPath("first", first.getPath());
        service.cacheMap.setPath("second", second.getPath());
        // Used again, so second is the least recently used
        service.getItem("first");

        // Adding "third" makes three items in a map of capacity 2. The least recently used,
        // "second", is dropped, its file deleted and a DELETED broadcast sent.
        service.setItemStatus("third", QUEUED);
        idle();

        assertFalse(service.hasItem("second"));
        assertFalse(second.exists());
        assertTrue(first.exists());
        Intent deleted = received("DELETED").get(0);
        assertEquals("second", deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(second.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
    }
}
