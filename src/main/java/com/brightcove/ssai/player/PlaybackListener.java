package com.brightcove.ssai.player;

/**
 * Told of the player's play, pause and completion; positions are in ms.
 */
public interface PlaybackListener {

    void onPlay(long playheadPosition);

    void onPause(long playheadPosition);

    void onComplete(long duration);
}
