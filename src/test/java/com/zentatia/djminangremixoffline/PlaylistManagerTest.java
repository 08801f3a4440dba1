/*
 * Robolectric tests cover the playlist manager IntentService. Each intent is handled by a freshly
 * built service whose onHandleIntent is called directly, after which the main looper is idled.
 * run() turns the collected broadcasts into strings of the action's last segment, status, filename
 * and playlist id, then clears them. The current playlist and the playlist file are shared state,
 * reset in setUp. The cancel test instead reuses one instance, so a cancel seen through
 * onStartCommand affects the requests it handles afterwards.
 */
package com.zentatia.djminangremixoffline;

import static com.zentatia.djminangremixoffline.Audioplayer_1602607795_b43cc2acab_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String FILE = "playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<String>();

    @Before
    public void setUp()
    {
        // The current playlist is static state, so it and the file are cleared before every test.
        setCurrentPlaylist(null);
        app.deleteFile(FILE);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {BROADCAST_LOAD, BROADCAST_NOT_LOADED, BROADCAST_SAVE, BROADCAST_EXPAND, BROADCAST_ERROR})
        {
            // Each broadcast constant is appended to the action prefix without its first
            // character, giving the actions the service sends.
            filter.addAction(getActionPrefix() + name.substring(1));
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // Missing extras print as null. For example, a successful load gives
                // "PLAYLIST_LOADED null playlist.json p1".
                received.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA_STATUS)
                    + " " + intent.getStringExtra(EXTRA_FILENAME) + " " + intent.getStringExtra(EXTRA_PLAYLIST_ID));
            }
        }, filter);
    }

    private static Playlist playlist()
    {
        // Playlist p1 titled Mix with tracks a.mp3 and b.mp3, current track 1 at position 4200,
        // and no descriptions or types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Mix");
        expander.currentTrack = 1;
        expander.trackPosition = 4200;
        return expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[0], new String[0]).build();
    }

    private Intent intent(String action, String filename)
    {
        // Explicit intent addressed to the playlist manager, carrying the filename extra, which
        // may be null.
        return new Intent(action, null, app, Audioplayer_1602607795_b43cc2acab_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    private Intent loadIntent(long maxAge)
    {
        return intent(ACTION_LOAD, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private Intent expandIntent(boolean save)
    {
        // Expansion takes track files, titles, descriptions and types from four platform string
        // arrays, given by resource id.
        return intent(ACTION_EXPAND, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, save)
            .putExtra(EXTRA_FILES_RES_ID, android.R.array.organizationTypes)
            .putExtra(EXTRA_TITLES_RES_ID, android.R.array.emailAddressTypes)
            .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.imProtocols)
            .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.phoneTypes);
    }

    private static Audioplayer_1602607795_b43cc2acab_PlaylistManager service(Intent intent)
    {
        return Robolectric.buildService(Audioplayer_1602607795_b43cc2acab_PlaylistManager.class, intent).create().get();
    }

    private String run(Intent... intents)
    {
        for (Intent intent : intents)
        {
            // A new service instance per intent, so no state carries over between requests.
            service(intent).onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        String result = received.toString();
        received.clear();
        return result;
    }

    @Test
    public void loadBroadcastsAFreshPlaylistAndMakesItCurrent() throws Exception
    {
        new Playlist.PlaylistLoader(playlist()).save(app, FILE);
        // The file was just written, so a 60000 ms age limit finds it fresh. A successful load
        // carries no status extra.
        assertEquals("[PLAYLIST_LOADED null playlist.json p1]", run(loadIntent(60000)));
        assertEquals("p1", getCurrentPlaylist().id);
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void loadWithoutAFreshFileSaysWhy() throws Exception
    {
        // A missing file gives NOT_FOUND. An empty filename gives ERROR_LOADING, and the empty
        // name leaves a double space in the string.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND playlist.json null, ERROR ERROR_LOADING  null]",
            run(createLoadIntent(app, FILE), intent(ACTION_LOAD, "")));
        new Playlist.PlaylistLoader(playlist()).save(app, FILE);
        // After 5 ms a 1 ms age limit finds the file STALE, so nothing is loaded.
        Thread.sleep(5);
        assertEquals("[PLAYLIST_NOT_LOADED STALE playlist.json null]", run(loadIntent(1)));
    }

    @Test
    public void expandTurnsTheArraysIntoTracksKeepingThePosition()
    {
        setCurrentPlaylist(playlist());
        // Expanding with save on sends EXPANDED and then SAVED.
        assertEquals("[PLAYLIST_EXPANDED null null p1, PLAYLIST_SAVED null playlist.json null]", run(expandIntent(true)));
        Playlist expanded = getCurrentPlaylist();
        // The expanded playlist is also the one AudioService plays.
        assertSame(expanded, AudioService.playlist);
        assertEquals("Mix", expanded.title);
        // Track 1's fields come from the platform arrays, while title, current track and position
        // carry over from the original playlist.
        assertEquals(3, expanded.tracks.size());
        Playlist.Track track = expanded.tracks.get(1);
        assertEquals("Other Work Windows Live Mobile", track.file + " " + track.title + " " + track.description + " " + track.type);
        assertEquals(1, expanded.currentTrack);
        assertEquals(4200, expanded.trackPosition);
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void saveWritesAPlaylistThatLoadsBack()
    {
        setCurrentPlaylist(playlist());
        assertEquals("[PLAYLIST_SAVED null playlist.json null]", run(intent(ACTION_SAVE, FILE)));
        setCurrentPlaylist(null);
        // Loads back the file just saved, with the current playlist cleared first.
        run(createLoadIntent(app, FILE));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("b.mp3 B", loaded.tracks.get(1).file + " " + loaded.tracks.get(1).title);
        assertEquals(1, loaded.currentTrack);
        assertEquals(4200, loaded.trackPosition);
    }

    @Test
    public void expandAndSaveWithoutAPlaylistBroadcastErrors()
    {
        // With no current playlist, both expand and save fail with their own error statuses.
        assertEquals("[ERROR ERROR_EXPANDING null null, ERROR ERROR_SAVING playlist.json null]",
            run(expandIntent(true), intent(ACTION_SAVE, FILE)));
    }

    @Test
    public void cancelTurnsLoadAndExpandIntoCancelErrors() throws Exception
    {
        new Playlist.PlaylistLoader(playlist()).save(app, FILE);
        setCurrentPlaylist(playlist());
        Intent cancel = intent(ACTION_CANCEL, null);
        Audioplayer_1602607795_b43cc2acab_PlaylistManager service = service(cancel);
        // The cancel is delivered through onStartCommand on this instance. Its later load and
        // expand therefore end as cancel errors, and CANCELLED_EXPANDING is the stored status.
        service.onStartCommand(cancel, 0, 1);
        service.onHandleIntent(createLoadIntent(app, FILE));
        service.onHandleIntent(expandIntent(false));
        // Called with no intents, run() only idles and collects the broadcasts made above.
        assertEquals("[ERROR CANCELLED_LOADING playlist.json null, ERROR CANCELLED_EXPANDING null p1]", run());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    }

    @Test
    public void statusQueriesReportEachStoredStatus()
    {
        List<String> stored = new ArrayList<String>();
        // Records the stored status and the three query flags each time the service writes its
        // preferences.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> stored.add(readStatus(app)
            + (isLoading(app)? " loading": "") + (isSaving(app)? " saving": "") + (isExpanding(app)? " expanding": ""));
        // The service stores its status in the preferences named after its prefix
        SharedPreferences prefs = app.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        prefs.registerOnSharedPreferenceChangeListener(listener);
        setCurrentPlaylist(playlist());
        run(createLoadIntent(app, FILE), expandIntent(true));
        // The load finds no file, so it ends NOT_FOUND. While EXPANDING, all three queries report
        // true.
        assertEquals("[LOADING loading, NOT_FOUND, EXPANDING loading saving expanding, EXPANDED, SAVING saving, SAVED]", stored.toString());
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
