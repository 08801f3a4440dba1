/*
 * Runs playlist work on the IntentService worker thread: each queued intent loads a playlist file,
 * expands the current playlist with tracks from string-array resources, or saves it, while a
 * cancel intent is caught in onStartCommand on the main thread. Every step records a
 * PlaylistStatus through setStatus, which keeps it in a field and in shared preferences so the
 * static isLoading, isSaving and isExpanding checks can read it from any context. Results go out
 * as local broadcasts, and a loaded or expanded playlist becomes the static currentPlaylist that a
 * later expand or save works on. The volatile cancelled flag and task fields carry a cancel from
 * the main thread to the worker.
 */
package com.zentatia.djminangremixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
  * An {@link IntentService} subclass for handling asynchronous task requests in
  * a service on a separate handler thread.
  */
@SuppressWarnings("unused")
public class Audioplayer_1602607795_b43cc2acab_PlaylistManager extends IntentService
{
    /**
     * Each broadcast action is PREFIX followed by one of these suffixes, so receivers must
     * register for the full joined string.
     */
    public static final String BROADCAST_LOAD = ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_SAVE = ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EXPAND = ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ".broadcast.ERROR";

    /**
     * Intent extra keys shared by the request intents sent to this service and the broadcasts it
     * sends back.
     */
    public static final String EXTRA_FILENAME = "com.zentatia.djminangremixoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.zentatia.djminangremixoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zentatia.djminangremixoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zentatia.djminangremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zentatia.djminangremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zentatia.djminangremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.zentatia.djminangremixoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.zentatia.djminangremixoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zentatia.djminangremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day: 1000 * 3600 * 24 = 86,400,000 ms, used when a load intent carries no max-age extra.
     */
    static private final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 3600 * 24;

    static private final String PREFIX = "com.zentatia.djminangremixoffline.Audioplayer_1602607795_b43cc2acab.PlaylistManager";
    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";

    static private final String PREF_PREFIX = PREFIX;
    /**
     * Single preferences key holding the status as its enum name.
     */
    static private final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Static so it outlives each service instance; the loaded and expanded broadcasts set it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1602607795_b43cc2acab_PlaylistManager()
    {
        super("Audioplayer_1602607795_b43cc2acab_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602607795_b43cc2acab_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The prefix with a trailing dot, the same text that starts each ACTION_ string.
     */
    public static String getActionPrefix()
    {
        return PREFIX + ".";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Keeps a fresh PlaylistLoader in loadTask so a cancel can reach it, then turns I/O failures
     * into a null result: a missing file sets NOT_FOUND and any other IOException sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long timeToLive)
    {
        Playlist result = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null)
        {
            try
            {
                result = loadPlaylist(loadTask, this, filename, timeToLive);
            }
            catch (FileNotFoundException e)
            {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Loads the file, then accepts it only if the loader was neither cancelled nor failed and its
     * timestamp is recent enough; a cancelled load leaves the status at LOADING and returns null
     * for the caller to handle.
     */
    static private Playlist loadPlaylist(Playlist.PlaylistLoader loadTask, Audioplayer_1602607795_b43cc2acab_PlaylistManager service, String filename, long timeToLive) throws IOException
    {
        Playlist result = null;
        // Taken before load, so the age is measured from the start of this request, not from when
        // the read finished.
        long now = System.currentTimeMillis();
        loadTask.load(service, filename);
        if (!loadTask.isCancelled() && (loadTask.state != Playlist.PlaylistLoader.State.FAILED))
        {
            long age = now - loadTask.timeStamp;
            // A timeToLive of 0 or less accepts any age. Otherwise, with timeToLive 86,400,000 and
            // a timestamp 3,600,000 ms before now, age is 3,600,000 and the playlist is FRESH; a
            // timestamp after now gives a negative age and STALE.
            if ((timeToLive <= 0) || ((age >= 0) && (age <= timeToLive)))
            {
                result = new Playlist(loadTask, service);
                service.setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent broadcasts it and
                // sets currentPlaylist.
                AudioService.onPlaylistLoaded(result);
            }
            else
            {
                service.setStatus(PlaylistStatus.STALE);
            }
        }
        else if (loadTask.state == Playlist.PlaylistLoader.State.FAILED)
        {
            service.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS))
        {
            // Reads the status last written by saveStatus, so any component can see it without a
            // reference to the running service.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * An expand can end in a save, so EXPANDING counts both here and in isSaving.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // When status is SAVING, loadTask holds the saver built by savePlaylist and is left
        // running; otherwise a pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loadTask != null)
            && ((loadTask.state == Playlist.PlaylistLoader.State.PENDING) || (loadTask.state == Playlist.PlaylistLoader.State.RUNNING)))
        {
            loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // A pending or running expand is stopped through its own cancel method.
        if ((expandTask != null)
            && ((expandTask.state == Playlist.PlaylistExpander.State.PENDING) || (expandTask.state == Playlist.PlaylistExpander.State.RUNNING)))
        {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive here one at a time on the worker thread, in the order they were started.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; createLoadIntent always passes 0
                // instead.
                long timeToLive = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, timeToLive);
                    // A cancel from onStartCommand may have arrived during the load, so the flag
                    // and both task states are checked before any loaded or not-loaded broadcast.
                    if (!cancelled && ((loadTask == null) || !loadTask.isCancelled())
                        && ((expandTask == null) || !expandTask.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else
                        {
                            // A null result here means not found, stale or failed; the status
                            // extra of the broadcast tells which.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else
                    {
                        // A cancelled load reports CANCELLED_LOADING through the error broadcast
                        // instead.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String playlistId = null;
                Resources resources = null;
                // Copied to a local so the whole expand works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist originalPlaylist = currentPlaylist;
                boolean needToSave = false;
                String filename = "";
                if (originalPlaylist != null)
                {
                    playlistId = (originalPlaylist != null)? originalPlaylist.id: null;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the extra asks for it and the filename is not
                    // empty; a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    needToSave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the expand began ends it here, before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, (originalPlaylist != null)? originalPlaylist.id: null);
                        return;
                    }
                    else if (originalPlaylist != null)
                    {
                        resources = getResources();
                        if (resources != null)
                        {
                            expandTask = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expandTask != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded list keeps the original's current track, played
                                // time, track position and played timestamp.
                                expandTask.currentTrack = originalPlaylist.currentTrack;
                                expandTask.playedTime = originalPlaylist.playedTime;
                                expandTask.trackPosition = originalPlaylist.trackPosition;
                                expandTask.playedTimeStamp = originalPlaylist.playedTimeStamp;
                                playlist = expandTask
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while addTracks or build
                    // runs, so its state is checked after building.
                    if ((expandTask != null) && (expandTask.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService and, through the broadcast, the receivers get the
                            // expanded playlist. That broadcast also replaces currentPlaylist
                            // before any save.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null)
                            {
                                broadcastPlaylistExpanded(playlist);
                            }
                            // The save runs in this same worker call, after currentPlaylist
                            // already holds the expanded list.
                            if (needToSave)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // Expanding needs a current playlist; without one, the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds when this intent is handled; a null
                // playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Every status change goes through here, so the field used in broadcasts and the stored value
     * read by readStatus agree.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        saveStatus(PREF_STATUS, value);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // loadTask now holds this saver, and onDestroy checks for SAVING so that it does not
            // mark the saver cancelled.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) return;
            try
            {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException from save; only
        // a successful save returns early above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is in place when setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(PREFIX + BROADCAST_LOAD);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced here, before receivers are told.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PREFIX + BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why the load gave no playlist, such as NOT_FOUND, STALE or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(PREFIX + BROADCAST_EXPAND);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PREFIX + BROADCAST_SAVE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(PREFIX + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each caller sets the status first, so this extra carries the error or cancel reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Runs on the main thread as soon as the cancel is started, ahead of intents
                // queued for the worker, so the flag and task states reach a load or expand
                // already running.
                cancelled = true;
                if (loadTask != null)
                {
                    loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expandTask != null)
                {
                    expandTask.cancel();
                }
                // stopSelf ends the service, and onDestroy then repeats the task cancels.
                stopSelf();
            }
        }
        // The cancel intent is still queued to the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
