package com.zentatia.djminangremixoffline;

/**
 * Stands in for the playback service, which is not part of this code. It only keeps the
 * playlist that playback is to use.
 */
class AudioService
{
    /**
     * Volatile, so a playlist set on a worker thread is seen by readers on other threads.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist value)
    {
        playlist = value;
    }

    static void onPlaylistExpanded(Playlist value)
    {
        playlist = value;
    }
}
