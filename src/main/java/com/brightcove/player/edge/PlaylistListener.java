package com.brightcove.player.edge;

import com.brightcove.player.model.Playlist;

/**
 * Receives the playlist that a Catalog lookup found, or the errors of a failed one.
 */
public abstract class PlaylistListener extends ErrorListener {

    /**
     * Called on the main thread with the playlist that was found.
     */
    public abstract void onPlaylist(Playlist playlist);
}
