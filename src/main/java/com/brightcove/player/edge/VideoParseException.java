package com.brightcove.player.edge;

/**
 * Thrown when a playback API answer cannot be turned into a model object.
 */
public class VideoParseException extends Exception {

    public VideoParseException(String message) {
        super(message);
    }
}
