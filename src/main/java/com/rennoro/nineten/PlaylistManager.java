/*
 * LOAD reads a JSON playlist file and checks its age. EXPAND appends tracks from string-array
 * resources to the current playlist and may then save it. SAVE writes the current playlist to a
 * file. Results go out as in-process broadcasts named from getActionPrefix, and the last loaded or
 * expanded playlist sits in a static field for receivers to fetch. CANCEL reaches a running job
 * through the volatile playlistFile and expander fields.
 */
package com.rennoro.nineten;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each step's
 * status is kept in a field for broadcast extras and in shared preferences so other components can
 * read it through readStatus.
 */
public class PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives any one service instance. broadcastLoaded and broadcastExpanded
     * replace it, and SAVE and EXPAND start from it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are written on the main thread by onStartCommand and onDestroy while the worker
     * thread reads them, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Keeps the last EXPAND's expander after that run ends. The LOAD cancel check and onDestroy
     * therefore also see an expander that an earlier EXPAND left stopped.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Starts as UNKNOWN in each new instance, while the copy stored in preferences persists, so
     * readStatus can return a status an earlier instance left.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, this stays true for the life of this service instance, so every later LOAD or
     * EXPAND handled by it is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager()
    {
        super("PlaylistManager");
    }

    /**
     * The same prefix names the actions this service accepts and the broadcasts it sends. Without
     * its trailing dot, it also names the preferences file holding the status.
     */
    public static String getActionPrefix()
    {
        return "com.rennoro.nineten.Audioplayer_1581129066_094fdf2467.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent, so it starts only this service.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, PlaylistManager.class);
        intent.putExtra("com.rennoro.nineten.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. If this extra is missing,
        // onHandleIntent uses one day (86400000 ms) instead.
        intent.putExtra("com.rennoro.nineten.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the stored status rather than asking a live service, so it works from any component.
     * For example, after SAVED it returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING)
        {
            return true;
        }
        return false;
    }

    /**
     * SAVING covers both the SAVE action and the save after EXPAND.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            return true;
        }
        return false;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // Preferences file name is the action prefix without its trailing dot
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        // A preferences file that was never written has no STATUS key, which reads as UNKNOWN.
        if (preferences != null && preferences.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        else
        {
            return PlaylistStatus.UNKNOWN;
        }
    }

    /**
     * The file name matches the one readStatus uses, so this writer and all readers share one
     * file.
     */
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes before returning, so a status set just before a broadcast is
                // already readable when receivers handle it.
                editor.commit();
            }
        }
    }

    /**
     * Receivers of PLAYLIST_LOADED and PLAYLIST_EXPANDED fetch the playlist here, since those
     * broadcasts carry only its ID.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * broadcastLoaded and broadcastExpanded call this from the worker thread. Any other caller
     * replaces the playlist that SAVE and EXPAND will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Runs on the main thread for every start, before super queues the intent for the
            // worker.
            final String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent runs intents one
            // after another. A cancel queued there would only run after the job it is meant to
            // stop.
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Set before the stop calls, so a job that checks after its loop ends also sees
                // it.
                cancelled = true;
                if (playlistFile != null)
                {
                    // load checks this state before each track, so it stops at the next one and
                    // finishes as CANCELLED.
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCEL_INITIALIZING;
                }
                if (expander != null)
                {
                    expander.stopExpanding();
                }
                // IntentService quits its worker looper in onDestroy, so intents queued behind the
                // running one are not handled. The running job returns on its own after it sees
                // the flags.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Actions are compared as full strings built from the prefix, so an unknown action
            // falls through every branch and does nothing.
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                // LOADING is stored before any reading, so isLoadingOrExpanding reports it during
                // the load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.rennoro.nineten.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.rennoro.nineten.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any file is touched. The error
                // broadcast then carries no FILENAME extra when the name is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // A file still initializing or an expander still expanding after loadPlaylist
                // returns counts as a cancelled load.
                if (cancelled || ((playlistFile != null && playlistFile.isInitializing()) || (expander != null && expander.isExpanding())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On null, the not-loaded broadcast carries the status loadPlaylist left. That is
                // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancelled file.
                if (playlist != null)
                {
                    // broadcastLoaded also makes this the current playlist that SAVE and EXPAND
                    // start from.
                    broadcastLoaded(playlist, filename);
                }
                else
                {
                    broadcastNotLoaded(filename);
                }

            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                // EXPANDING is stored first, so isExpanding and isSavingOrExpanding report it
                // while the arrays are read.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so later changes to the static field do not affect this
                // run.
                final Playlist originalPlaylist = currentPlaylist;
                // EXPAND needs a playlist already made current by an earlier LOAD or EXPAND, or by
                // setCurrentPlaylist.
                if (originalPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The ID is taken once, so both later error broadcasts name the playlist this run
                // started from.
                String playlistID = originalPlaylist.id;
                // All four resource IDs are needed. A missing extra reads as 0, and getStringArray
                // throws Resources.NotFoundException for an ID that does not exist.
                final int filesResID = intent.getIntExtra("com.rennoro.nineten.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResID = intent.getIntExtra("com.rennoro.nineten.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResID = intent.getIntExtra("com.rennoro.nineten.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResID = intent.getIntExtra("com.rennoro.nineten.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.rennoro.nineten.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off. A null filename passes this check and is
                // then turned down by savePlaylist with ERROR_SAVING.
                final boolean saveToFile = !"".equals(filename) && intent.getBooleanExtra("com.rennoro.nineten.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The new expander is published in the field before it runs, so CANCEL or
                        // onDestroy can stop it mid-loop.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null)
                        {
                            String[] filesArray = resources.getStringArray(filesResID);
                            String[] titlesArray = resources.getStringArray(titlesResID);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResID);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResID);
                            // The expanded playlist keeps the original's tracks, position, current
                            // track and playback mode, plus the tracks from the arrays.
                            expander.tracks = originalPlaylist.tracks;
                            expander.trackPosition = originalPlaylist.trackPosition;
                            expander.currentTrack = originalPlaylist.currentTrack;
                            expander.playbackMode = originalPlaylist.playbackMode;

                            // addTracks returns the expander itself, and build copies its fields
                            // into a plain Playlist.
                            expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
                // An expander still reporting expanding after build is treated as stopped by
                // CANCEL or onDestroy.
                if (expander != null && expander.isExpanding())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which the broadcast makes current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);
                    // Saving comes after the broadcast, so the status moves on from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveToFile)
                    {
                        // filename is the FILENAME extra, so the expanded playlist is saved under
                        // the same name given with EXPAND.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }

            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the current playlist is when this intent is handled. If it is
                // null, the result is ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.rennoro.nineten.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Unless a save is running, a file still INITIALIZING or STALE is marked for cancellation,
        // and a running expander is stopped before the service goes away.
        if (status != PlaylistStatus.SAVING && playlistFile != null)
        {
            if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.INITIALIZING ||
                    playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.STALE)
            {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCEL_INITIALIZING;
            }
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.INITIALIZING ||
                expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.EXPANDING))
        {
            expander.stopExpanding();
        }
        // super.onDestroy quits the worker looper. A job still inside onHandleIntent keeps running
        // until it returns, and it sees the flags set above.
        super.onDestroy();
    }

    /**
     * Returns the loaded playlist, or null with the reason left in status when the file is
     * missing, unreadable, stale or cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Stored in the field before reading, so a CANCEL or onDestroy during the read can mark
        // it.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null)
        {
            return null;
        }
        Playlist playlist = null;
        try
        {
            // The time is taken before reading, so the age is measured from when the load started.
            final long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isInitializing())
            {
                return null;
            }
            else if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.CANCELLED)
            {
                return null;
            }
            else
            {
                // For example, with a max age of 86400000 and a timestamp 90000000 ms old, the
                // file is STALE. A timestamp in the future (negative age) is stale too.
                final long playlistAge = now - playlistFile.timestamp;
                // A max age of 0 or less skips the check, so the 0 that createLoadIntent sets
                // accepts a file of any age.
                if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge))
                {
                    // On STALE, null is returned and the playlist is never handed to AudioService.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set and AudioService is told before broadcastLoaded makes this the
                // current playlist.
                playlist = new Playlist(playlistFile, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file lands here rather than in the IOException branch, because
            // FileNotFoundException is the subclass and is caught first.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist and reports SAVED or ERROR_SAVING. Both SAVE and an EXPAND with
     * SAVE_AFTER_EXPANDING end here.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {

        // A null playlist or a null or empty filename fails before any file is created.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVE has already set SAVING, but after EXPAND the status is EXPANDED until this line.
        setStatus(PlaylistStatus.SAVING);
        // The copy starts INITIALIZED and the status is SAVING, so onDestroy leaves this file
        // alone during the write.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null)
        {
            return;
        }
        try
        {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // SAVED is stored before the broadcast, so receivers that read the status see it.
            broadcastSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastNotLoaded(String filename)
    {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is the status field at sending time, such as STALE or NOT_FOUND.
        notLoadedIntent.putExtra("com.rennoro.nineten.PlaylistManager.extra.STATUS", status.name());
        notLoadedIntent.putExtra("com.rennoro.nineten.PlaylistManager.extra.FILENAME", filename);
        // Every broadcast here goes through LocalBroadcastManager, so only receivers in this
        // process get it.
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    /**
     * Does nothing for a null playlist; the null results of loadPlaylist go to broadcastNotLoaded
     * instead.
     */
    private void broadcastLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers calling getCurrentPlaylist
            // see the new one.
            setCurrentPlaylist(playlist);
            loadedIntent.putExtra("com.rennoro.nineten.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.rennoro.nineten.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, as in broadcastLoaded. This broadcast carries no filename.
            setCurrentPlaylist(playlist);
            expandedIntent.putExtra("com.rennoro.nineten.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent savedIntent = new Intent();
        // Carries only the filename the playlist was written to.
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.rennoro.nineten.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Used for every failure and cancellation of all three actions. Receivers tell them apart by
     * STATUS.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.rennoro.nineten.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            errorIntent.putExtra("com.rennoro.nineten.PlaylistManager.extra.FILENAME", filename);
        }
        // FILENAME and PLAYLIST_ID are added only when they are known. STATUS is always included.
        if (playlistID != null)
        {
            errorIntent.putExtra("com.rennoro.nineten.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The field and the stored value are changed together, so the broadcast extras and readStatus
     * agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }
}
