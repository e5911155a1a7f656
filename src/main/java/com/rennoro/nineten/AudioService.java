/*
 * Keeps one static playlist reference. Both callbacks from PlaylistManager simply replace it, so
 * the last loaded or expanded playlist wins.
 */
package com.rennoro.nineten;

/**
 * Holds the playlist that the player would play. Nothing in this app starts playback, so there is
 * no player here.
 */
public class AudioService
{

    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }
}
