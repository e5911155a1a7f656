/*
 * Plain playlist data with two builders: PlaylistFile reads and writes it as JSON in the app's
 * files folder, and PlaylistExpander appends tracks. Both keep their progress in volatile state
 * fields that another thread may change. The copy constructor shares the tracks list rather than
 * copying it.
 */
package com.rennoro.nineten;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and where playback stands in them.
 */
public class Playlist
{

    public String id;
    public String title;
    public List<Track> tracks = new ArrayList<>();
    public long trackPosition;
    public int currentTrack;
    public int playbackMode;

    Playlist()
    {
    }

    Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    /**
     * The tracks list is shared, so adding to it through either playlist shows in both.
     * PlaylistExpander.addTracks replaces its list with a copy before adding.
     */
    Playlist(Playlist playlist)
    {
        this(playlist.id, playlist.title);
        tracks = playlist.tracks;
        trackPosition = playlist.trackPosition;
        currentTrack = playlist.currentTrack;
        playbackMode = playlist.playbackMode;
    }

    /**
     * The context is not used; this only copies the file's fields.
     */
    public Playlist(PlaylistFile playlistFile, Context context)
    {
        this(playlistFile);
    }

    public static class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * A playlist as a JSON file in the app's files folder. Its timestamp is the time the file was
     * saved.
     */
    public static class PlaylistFile extends Playlist
    {
        public enum PlaylistFileState
        {
            INITIALIZING, INITIALIZED, STALE, CANCEL_INITIALIZING, CANCELLED
        }

        /**
         * Volatile because another thread may set CANCEL_INITIALIZING while load runs.
         */
        public volatile PlaylistFileState state = PlaylistFileState.INITIALIZING;
        public long timestamp;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            super(playlist);
            state = PlaylistFileState.INITIALIZED;
        }

        public boolean isInitializing()
        {
            return state == PlaylistFileState.INITIALIZING;
        }

        /**
         * Reads the file. A CANCEL_INITIALIZING state set meanwhile stops the reading as CANCELLED,
         * else the state is INITIALIZED once the reading has ended, or failed with an IOException.
         */
        public void load(Context context, String name) throws IOException
        {
            File file = context.getFileStreamPath(name);
            // The buffer is sized from the file's length before the file is opened. A missing file
            // makes the FileInputStream constructor throw FileNotFoundException.
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
            {
                in.readFully(data);
                timestamp = file.lastModified();
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                // A missing id or title reads as null, while a missing position, current track,
                // mode or tracks array throws JSONException, which is reported as IOException.
                id = json.optString("id", null);
                title = json.optString("title", null);
                trackPosition = json.getLong("trackPosition");
                currentTrack = json.getInt("currentTrack");
                playbackMode = json.getInt("playbackMode");
                JSONArray array = json.getJSONArray("tracks");
                // The cancel state is checked once per track, and tracks are appended to the
                // existing list. A stop keeps the tracks already read, and a second load on the
                // same object duplicates tracks.
                for (int i = 0; i < array.length() && state != PlaylistFileState.CANCEL_INITIALIZING; i++)
                {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            finally
            {
                // Runs on success, failure and cancel alike, so the state is never INITIALIZING
                // after load returns. A failed read ends as INITIALIZED too.
                state = state == PlaylistFileState.CANCEL_INITIALIZING ? PlaylistFileState.CANCELLED : PlaylistFileState.INITIALIZED;
            }
        }

        public void save(Context context, String name) throws IOException
        {
            JSONObject json = new JSONObject();
            try
            {
                JSONArray array = new JSONArray();
                for (Track track : tracks)
                {
                    // JSONObject.put with a null value leaves the key out, and load's optString
                    // reads the missing key back as null.
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("id", id).put("title", title).put("trackPosition", trackPosition)
                        .put("currentTrack", currentTrack).put("playbackMode", playbackMode).put("tracks", array);
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
            {
                out.write(json.toString().getBytes("UTF-8"));
            }
        }
    }

    /**
     * Builds a copy of a playlist with more tracks. Once stopExpanding is called, no more tracks are
     * added and isExpanding stays true.
     */
    public static class PlaylistExpander extends Playlist
    {
        public enum PlaylistExpanderState
        {
            INITIALIZING, EXPANDING, EXPANDED
        }

        public volatile PlaylistExpanderState state = PlaylistExpanderState.INITIALIZING;
        /**
         * Volatile because stopExpanding is called from another thread while addTracks loops.
         */
        private volatile boolean stopped;

        public PlaylistExpander(String id, String title)
        {
            super(id, title);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            state = PlaylistExpanderState.EXPANDING;
            // Copying first keeps the list shared with the source playlist unchanged.
            tracks = new ArrayList<>(tracks);
            for (int i = 0; i < files.length && !stopped; i++)
            {
                // The other arrays are indexed by the files array, so any array shorter than it
                // throws ArrayIndexOutOfBoundsException.
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            if (!stopped)
            {
                state = PlaylistExpanderState.EXPANDED;
            }
            return this;
        }

        public void stopExpanding()
        {
            stopped = true;
        }

        public boolean isExpanding()
        {
            return state == PlaylistExpanderState.EXPANDING;
        }

        /**
         * The result shares this expander's tracks list.
         */
        public Playlist build()
        {
            return new Playlist(this);
        }
    }
}
