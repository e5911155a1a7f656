/*
 * Robolectric tests of PlaylistManager that call onHandleIntent directly on the test thread, then
 * idle the main looper and read the local broadcasts caught by Broadcasts. setUp installs a
 * current playlist with one track, id list-1 and position 1234, so save, load and expand tests
 * start from known data. Playlist files are written and read by name in the app's files folder.
 * The status test listens to a preferences file to see each stored PlaylistStatus change in order.
 */
package com.rennoro.nineten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.rennoro.nineten.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A field, so JUnit's new test instance for each test gives every test its own receiver.
     */
    private final Broadcasts broadcasts = new Broadcasts(app, PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    private ServiceController<PlaylistManager> controller;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(PlaylistManager.class).create();
        Playlist playlist = new Playlist("list-1", "My list");
        playlist.tracks.add(new Playlist.Track("https://audio.example.com/first.mp3", "First", "The first", "audio/mpeg"));
        playlist.currentTrack = 0;
        playlist.trackPosition = 1234;
        // setCurrentPlaylist is static, so each test resets the shared current playlist before it
        // runs.
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    private Intent action(String name) {
        // An explicit intent for PlaylistManager, with no data Uri.
        return new Intent(PREFIX + "action." + name, null, app, PlaylistManager.class);
    }

    /** Handles the intent as the service's worker thread does, and gives the last broadcast. */
    private Intent handle(Intent intent) {
        // Clearing first makes the returned intent the last broadcast of this call only.
        broadcasts.received.clear();
        // onHandleIntent runs to completion on the test thread before the looper is idled.
        controller.get().onHandleIntent(intent);
        // Idling delivers the local broadcasts queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if the intent produced no broadcast.
        return broadcasts.received.get(broadcasts.received.size() - 1);
    }

    private Intent expandIntent() {
        // EXPAND names four string-array resources by id: files, titles, descriptions and track
        // types, read in parallel by index.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() {
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "load.json"));
        // Clearing the current playlist after saving means only the load can make it current
        // again.
        PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(PlaylistManager.createLoadIntent(app, "load.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("list-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("https://audio.example.com/first.mp3", current.tracks.get(0).file);
        assertEquals(1234, current.trackPosition);
        // The loaded playlist is the very object AudioService plays.
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void expandAddsTheArrayTracksThenSaves() throws Exception {
        // With SAVE_AFTER_EXPANDING, one intent gives two broadcasts in order: EXPANDED, then
        // SAVED.
        handle(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.received.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.received.get(1).getAction());
        Playlist current = PlaylistManager.getCurrentPlaylist();
        // Three tracks: the setUp track stays first, and the two array tracks are appended after
        // it.
        assertEquals(3, current.tracks.size());
        assertEquals("First", current.tracks.get(0).title);
        assertEquals("Morning", current.tracks.get(1).title);
        assertEquals("https://audio.example.com/tracks/evening.mp3", current.tracks.get(2).file);
        assertSame(current, AudioService.playlist);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "expanded.json");
        assertEquals(3, file.tracks.size());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Intent saved = handle(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals("saved.json", saved.getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "saved.json");
        assertEquals("list-1", file.id);
        assertEquals("My list", file.title);
        assertEquals("The first", file.tracks.get(0).description);
    }

    @Test
    public void cancelStopsTheLoadOrExpandThatFollows() {
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "cancel.json"));
        // CANCEL is sent through startCommand, not handle, so no broadcast is cleared or read for
        // it.
        controller.withIntent(action("CANCEL")).startCommand(0, 1);

        Intent load = handle(PlaylistManager.createLoadIntent(app, "cancel.json"));
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        Intent expand = handle(expandIntent());
        assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
        // Neither cancelled step changed the playlist; it still holds only the setUp track.
        assertEquals(1, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void fileAndExpanderStopWhenCancelledWhileRunning() throws Exception {
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "running.json"));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Setting CANCEL_INITIALIZING before load makes it stop without reading tracks and end in
        // CANCELLED.
        file.state = Playlist.PlaylistFile.PlaylistFileState.CANCEL_INITIALIZING;
        file.load(app, "running.json");
        assertEquals(Playlist.PlaylistFile.PlaylistFileState.CANCELLED, file.state);
        assertTrue(file.tracks.isEmpty());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-1", "My list");
        // After stopExpanding, addTracks adds nothing, so build gives an empty track list.
        expander.stopExpanding();
        expander.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {"a"}, new String[] {"audio/mpeg"});
        assertTrue(expander.isExpanding());
        assertTrue(expander.build().tracks.isEmpty());
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        final List<String> seen = new ArrayList<>();
        // Each preference change records the stored status and the three query results as one
        // string, in change order.
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                seen.add(PlaylistManager.readStatus(app) + " "
                        + PlaylistManager.isLoadingOrExpanding(app) + " "
                        + PlaylistManager.isExpanding(app) + " "
                        + PlaylistManager.isSavingOrExpanding(app));
            }
        };
        // Dropping the last character of PREFIX gives the name of the preferences file being
        // watched.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener);

        handle(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "status.json"));
        handle(PlaylistManager.createLoadIntent(app, "status.json"));

        // Expanding with a save gives EXPANDING, EXPANDED, SAVING and SAVED, and the load gives
        // LOADING and FRESH. isLoadingOrExpanding is true only at EXPANDING and LOADING,
        // isExpanding only at EXPANDING, and isSavingOrExpanding at EXPANDING and SAVING.
        assertEquals("[EXPANDING true true true, EXPANDED false false false, SAVING false false true, "
                + "SAVED false false false, LOADING true false false, FRESH false false false]", seen.toString());
    }

    @Test
    public void failuresAreBroadcastWithTheirStatus() {
        // A name with no file behind it gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
        Intent missing = handle(PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        assertEquals("ERROR_LOADING", handle(PlaylistManager.createLoadIntent(app, ""))
                .getStringExtra(EXTRA + "STATUS"));

        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // The file is backdated two days (2 × 86400000 ms) against a MAX_AGE_MILLISECS of one day,
        // so the load reports STALE.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Intent stale = handle(PlaylistManager.createLoadIntent(app, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // SAVE without FILENAME broadcasts ERROR with status ERROR_SAVING.
        Intent noFilename = handle(action("SAVE"));
        assertEquals(PREFIX + "broadcast.ERROR", noFilename.getAction());
        assertEquals("ERROR_SAVING", noFilename.getStringExtra(EXTRA + "STATUS"));

        PlaylistManager.setCurrentPlaylist(null);
        // Expanding with no current playlist ends in ERROR_EXPANDING, and the earlier failed load
        // never created missing.json.
        assertEquals("ERROR_EXPANDING", handle(expandIntent()).getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath("missing.json").exists());
    }
}
