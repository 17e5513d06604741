package com.brightcove.player.pictureinpicture;

/**
 * Thrown when picture-in-picture is asked about but was not set up for the player.
 */
public class PictureInPictureManagerException extends Exception {

    public PictureInPictureManagerException(String message) {
        super(message);
    }
}
