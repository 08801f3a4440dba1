/*
 * Holds a playlist's tracks and playback position, and moves them between memory and a private
 * JSON file. PlaylistLoader parses a file into a Playlist, which the Playlist(PlaylistLoader,
 * Context) constructor then copies out; it also writes one back with a fresh timeStamp.
 * PlaylistExpander collects tracks from parallel string arrays and builds a Playlist from them.
 * Both keep a volatile state, and their setState never lets RUNNING or FINISHED replace CANCELLED.
 */
package com.zentatia.djminangremixoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist with its playback position. PlaylistLoader reads and writes it as JSON, and
 * PlaylistExpander builds one from string arrays.
 */
class Playlist
{
    String id;
    String title;
    /**
     * Playback position fields are saved and loaded as they are, with no range check against
     * tracks.
     */
    int currentTrack;
    long playedTime;
    long trackPosition;
    long playedTimeStamp;
    List<Track> tracks;

    static class Track
    {
        String file;
        String title;
        String description;
        String type;

        Track(String file, String title, String description, String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Needs loader.playlist to be set, either by a successful load or by the one-argument loader
     * constructor. The track list is copied, but the Track objects are shared.
     */
    Playlist(PlaylistLoader loader, Context context)
    {
        this(loader.playlist.id, loader.playlist.title, loader.playlist.tracks);
        currentTrack = loader.playlist.currentTrack;
        playedTime = loader.playlist.playedTime;
        trackPosition = loader.playlist.trackPosition;
        playedTimeStamp = loader.playlist.playedTimeStamp;
    }

    /**
     * The list is copied, so tracks an expander adds after build do not reach the built playlist.
     */
    private Playlist(String id, String title, List<Track> tracks)
    {
        this.id = id;
        this.title = title;
        this.tracks = new ArrayList<Track>(tracks);
    }

    static class PlaylistLoader
    {
        enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * The field is package-visible and volatile, so a state written from another thread is
         * seen by isCancelled.
         */
        volatile State state = State.PENDING;
        /**
         * Wall-clock milliseconds from the last save, or the value read by the last load.
         */
        long timeStamp;
        private Playlist playlist;

        PlaylistLoader()
        {
        }

        PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return (state == State.CANCELLED);
        }

        // A cancel from another thread is kept: only FAILED replaces it.
        private void setState(State value)
        {
            if (!isCancelled() || (value == State.FAILED))
            {
                state = value;
            }
        }

        void load(Context context, String filename) throws IOException
        {
            // A cancelled loader still loads; its state stays CANCELLED unless the load fails.
            setState(State.RUNNING);
            try
            {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                    {
                        bytes.write(buffer, 0, count);
                    }
                }
                finally
                {
                    in.close();
                }
                // Decoding waits until all bytes are in, so a UTF-8 character split across two
                // reads stays whole.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("tracks");
                List<Track> list = new ArrayList<Track>();
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject track = array.getJSONObject(i);
                    // Missing track fields become ""; a missing id or title becomes null.
                    list.add(new Track(track.optString("file", ""), track.optString("title", ""),
                        track.optString("description", ""), track.optString("type", "")));
                }
                Playlist result = new Playlist(json.optString("id", null), json.optString("title", null), list);
                // These five fields are required: a missing one throws JSONException, passed on as
                // IOException. The former playlist is kept, since playlist is assigned last.
                result.currentTrack = json.getInt("currentTrack");
                result.playedTime = json.getLong("playedTime");
                result.trackPosition = json.getLong("trackPosition");
                result.playedTimeStamp = json.getLong("playedTimeStamp");
                timeStamp = json.getLong("timeStamp");
                playlist = result;
            }
            catch (IOException e)
            {
                setState(State.FAILED);
                throw e;
            }
            catch (JSONException e)
            {
                setState(State.FAILED);
                throw new IOException(e);
            }
            setState(State.FINISHED);
        }

        void save(Context context, String filename) throws IOException
        {
            setState(State.RUNNING);
            try
            {
                // Set before writing, so it changes even when the write then fails.
                timeStamp = System.currentTimeMillis();
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks)
                {
                    // org.json drops a key put with a null value, so a null track field is saved
                    // without its key and loads back as "", while a null id or title loads back as
                    // null.
                    array.put(new JSONObject()
                        .put("file", track.file)
                        .put("title", track.title)
                        .put("description", track.description)
                        .put("type", track.type));
                }
                JSONObject json = new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("currentTrack", playlist.currentTrack)
                    .put("playedTime", playlist.playedTime)
                    .put("trackPosition", playlist.trackPosition)
                    .put("playedTimeStamp", playlist.playedTimeStamp)
                    .put("timeStamp", timeStamp)
                    .put("tracks", array);
                // MODE_PRIVATE replaces the whole content of the file.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                setState(State.FAILED);
                throw e;
            }
            catch (JSONException e)
            {
                setState(State.FAILED);
                throw new IOException(e);
            }
            setState(State.FINISHED);
        }
    }

    static class PlaylistExpander
    {
        enum State {PENDING, RUNNING, FINISHED, CANCELLED}

        /**
         * Read without the lock by isCancelled; writes go through the synchronized cancel and
         * setState.
         */
        volatile State state = State.PENDING;
        /**
         * The caller sets these position fields directly before build, which copies them into the
         * playlist.
         */
        int currentTrack;
        long playedTime;
        long trackPosition;
        long playedTimeStamp;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<Track>();

        PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        synchronized void cancel()
        {
            state = State.CANCELLED;
        }

        // A cancel from another thread is kept.
        private synchronized void setState(State value)
        {
            if (!isCancelled())
            {
                state = value;
            }
        }

        boolean isCancelled()
        {
            return (state == State.CANCELLED);
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            setState(State.RUNNING);
            // Checking for a cancel on each pass lets cancel() from another thread stop a long
            // array partway; the tracks already added stay.
            for (int i = 0; (i < files.length) && !isCancelled(); i++)
            {
                tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            return this;
        }

        // A shorter array leaves the missing entries empty.
        private static String entry(String[] values, int index)
        {
            // For example, three files with two titles give the third track the title ""; entries
            // past files.length are ignored.
            return (index < values.length)? values[index]: "";
        }

        Playlist build()
        {
            // Null means there is nothing to play: the expander was cancelled or no track was
            // added.
            if (isCancelled() || tracks.isEmpty())
            {
                return null;
            }
            Playlist result = new Playlist(id, title, tracks);
            result.currentTrack = currentTrack;
            result.playedTime = playedTime;
            result.trackPosition = trackPosition;
            result.playedTimeStamp = playedTimeStamp;
            // FINISHED is set only after a playlist is built; a cancelled expander keeps
            // CANCELLED.
            setState(State.FINISHED);
            return result;
        }
    }
}
