package com.brightcove.player.pictureinpicture;

/**
 * The picture-in-picture settings of the player.
 */
public class BrightcovePictureInPictureParams {

    private final boolean onUserLeaveEnabled;

    /**
     * @param onUserLeaveEnabled whether the player enters picture-in-picture when the user leaves
     *                           the app
     */
    public BrightcovePictureInPictureParams(boolean onUserLeaveEnabled) {
        this.onUserLeaveEnabled = onUserLeaveEnabled;
    }

    public boolean isOnUserLeaveEnabled() {
        return onUserLeaveEnabled;
    }
}
