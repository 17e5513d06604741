package com.brightcove.player.edge;

import com.brightcove.player.model.Video;

/**
 * Receives the video that a Catalog lookup found, or the errors of a failed one.
 */
public abstract class VideoListener extends ErrorListener {

    /**
     * Called on the main thread with the video that was found.
     */
    public abstract void onVideo(Video video);
}
