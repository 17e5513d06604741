package com.brightcove.ssai.seek;

/**
 * Told of the seeks the {@link SeekManager} intercepts.
 */
public interface SeekListener {

    /**
     * @param relativeEndSeekPosition the seek target as a content position, in ms
     */
    void onSeekTo(long relativeEndSeekPosition);

    /**
     * Called when a seek has completed.
     */
    void onSeekEnd();
}
