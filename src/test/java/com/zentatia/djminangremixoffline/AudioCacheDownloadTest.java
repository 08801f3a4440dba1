/*
 * Robolectric tests run AudioCacheService's DOWNLOAD command against a local HttpServer that
 * serves the same random bytes for every path. The service only records the FileDownloader start,
 * so runDownloader plays the host: it takes that start, runs the worker's onHandleIntent directly,
 * then idles the main looper so the local broadcasts arrive. The recorder keeps the cache's own
 * broadcasts in order. On each downloader broadcast it instead captures the download notification
 * and the error message at that moment. Every test must call service(), because tearDown destroys
 * the controller that service() creates.
 */
package com.zentatia.djminangremixoffline;

import static org.junit.Assert.assertArrayEquals;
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest
{
    /**
     * Common prefix of the app's actions and extras. Every action and extra key below is built
     * from it.
     */
    private static final String P = "com.zentatia.djminangremixoffline.";
    /**
     * Prefix of the cache's broadcast actions. actions() strips it, so assertions can compare
     * short names such as "DOWNLOADED".
     */
    private static final String B = P + "AudioCache.broadcast.";
    /**
     * Holds both the body the server sends and the content expected on disk. Its 30000 bytes are
     * also the expected progress and progress maximum.
     */
    private static final byte[] SONG = new byte[30000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private Notification note;
    private String message;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;

    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Downloader broadcasts are never added to got. They only snapshot note and message,
            // so these fields hold the state as of the last PROGRESS or ERROR broadcast.
            if (intent.getAction().startsWith(P + "FileDownloader")) {
                // Runs after the service's own receiver
                note = shown();
                message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            } else {
                // got receives only the AudioCache broadcasts the filter admits, in delivery
                // order.
                got.add(intent);
            }
        }
    };

    /**
     * Returns the notification posted under audio_download_notification, as the shadow
     * NotificationManager holds it, or null if none was posted.
     */
    private Notification shown()
    {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(R.id.audio_download_notification);
    }

    @Before
    public void setUp() throws Exception
    {
        // The fixed seed refills SONG with the same bytes before every test.
        new Random(5).nextBytes(SONG);
        // Resets the name "cache" to no map, so items from an earlier test are not seen by the
        // service.
        AudioCacheService.registerCacheMap("cache", null);
        // Port 0 lets the system choose a free port. uri() reads the chosen port back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Only a path ending in page.mp3 is served as HTML. This lets a test trigger the
            // content-type refusal, while every other path is served as audio/mpeg.
            ex.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // gone.mp3 still gets the full body. Only its 404 status separates it from a good
            // download.
            ex.sendResponseHeaders(path.endsWith("gone.mp3") ? 404 : 200, SONG.length);
            ex.getResponseBody().write(SONG);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // controller is only set by service(), so a test that never calls it would fail here.
        controller.destroy();
    }

    private String uri(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    // On the cache "cache", its DOWNLOAD command yet to run
    private AudioCacheService service(String uri, PendingIntent autoplay)
    {
        // The command is handed to buildService, so the later startCommand delivers exactly this
        // intent. AUTOPLAY is true only when a PendingIntent is given.
        Intent command = new Intent(P + "AudioCache.action.DOWNLOAD")
            .putExtra(P + "extra.FROM_URI", uri)
            .putExtra(P + "extra.OVERWRITE", false)
            .putExtra(P + "extra.AUTOPLAY", autoplay != null)
            .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        controller = Robolectric.buildService(AudioCacheService.class, command).create();
        // Makes "cache" the current cache before the command runs, so item paths fall in its
        // directory.
        controller.get().switchCache("cache", false);
        // PROGRESS and ERROR from FileDownloader are admitted only so the recorder can snapshot
        // the notification and message.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(B + action);
        }
        // The broadcasts carry CATEGORY_DEFAULT. An IntentFilter matches only if it contains every
        // category the intent has, so without this line nothing would be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        return controller.get();
    }

    private Intent started(Class<?> cls)
    {
        // Each getNextStartedService call consumes one recorded start. Starts of other classes are
        // skipped and lost, and the method returns null once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    // Hands the recorded downloader request to FileDownloader, as the host would
    private void runDownloader()
    {
        Intent request = started(FileDownloader.class);
        // onHandleIntent runs synchronously on the test thread. The idle then delivers the
        // broadcasts it posted to the main looper.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : got) {
            // For example, B + "DOWNLOADED" becomes "DOWNLOADED".
            actions.add(intent.getAction().replace(B, ""));
        }
        return actions;
    }

    @Test
    public void downloadsIntoTheCacheThenSavesAndLeavesTheForeground() throws Exception
    {
        String uri = uri("song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent(P + "PLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = service(uri, play);
        // Only now does the DOWNLOAD command run. The item is queued and the downloader start
        // recorded, but no bytes are fetched yet.
        controller.startCommand(0, 1);

        String path = service.getItemPath(uri);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).getStatus());
        assertEquals(service.getCurrentCachePath(), new File(path).getParent());
        assertFalse(new File(path).exists());
        // The service runs in the foreground while a download is pending.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        runDownloader();
        // Exactly two cache broadcasts are expected. Both must carry the source URI and the target
        // path, as the loop checks.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
        for (Intent intent : got) {
            assertEquals(uri, intent.getStringExtra(P + "extra.FROM_URI"));
            assertEquals(path, intent.getStringExtra(P + "extra.TO_PATH"));
        }
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).getStatus());

        // note was captured at the last downloader broadcast. It shows the file name with progress
        // equal to its maximum, 30000 of 30000.
        assertEquals(new File(path).getName(), note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SONG.length, note.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, note.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The downloader start was already consumed, so the next matching start is the saver for
        // cache "cache".
        assertEquals("cache", started(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent was sent as a broadcast, so its action is the first broadcast
        // the shadow recorded.
        assertEquals(P + "PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedItemWithItsFileIsNotDownloadedAgain() throws Exception
    {
        String uri = uri("song.mp3");
        AudioCacheService service = service(uri, null);
        File file = new File(service.getCurrentCachePath(), "song.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        // The item is given a path to an existing file and marked persisted, which the service
        // treats as already cached.
        service.cacheMap.setPath(uri, file.getPath());
        service.setItemPersisted(uri, true);

        controller.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The only broadcast is ALREADY_IN_CACHE, and it carries the existing file's path.
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions());
        assertEquals(file.getPath(), got.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertNull(started(FileDownloader.class));
        // Nothing downloads, so no download notification is left up
        assertNull(shown());
    }

    @Test
    public void unacceptableTypeAndErrorStatusFailTheItemAndEmptyUriIsRefused()
    {
        AudioCacheService service = service(uri("page.mp3"), null);
        controller.startCommand(0, 1);
        runDownloader();
        // Kept because the second download's ERROR broadcast overwrites message.
        String pageMessage = message;
        // The second download goes through download() directly instead of a start command.
        service.download(uri("gone.mp3"), false, false, null);
        runDownloader();

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertTrue(pageMessage, pageMessage.contains("text/html"));
        // The cache's ERROR broadcast carries the downloader's message in extra FILE.
        assertEquals(pageMessage, got.get(1).getStringExtra(P + "extra.FILE"));
        assertEquals(message, got.get(3).getStringExtra(P + "extra.FILE"));
        for (String name : new String[] {"page.mp3", "gone.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri(name)).getStatus());
            // For both refusals the item ends in ERROR and no file is left at its path.
            assertFalse(new File(service.getItemPath(uri(name))).exists());
        }
        // An empty URI is refused with false.
        assertFalse(service.download("", false, false, null));
    }
}
