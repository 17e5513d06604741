package com.brightcove.player.pictureinpicture;

/**
 * Holds the picture-in-picture settings of the player, once they are set.
 */
public class PictureInPictureManager {

    private static final PictureInPictureManager INSTANCE = new PictureInPictureManager();

    private BrightcovePictureInPictureParams brightcovePictureInPictureParams;

    private PictureInPictureManager() {
    }

    public static PictureInPictureManager getInstance() {
        return INSTANCE;
    }

    public void setBrightcovePictureInPictureParams(BrightcovePictureInPictureParams params) {
        brightcovePictureInPictureParams = params;
    }

    /**
     * @throws PictureInPictureManagerException when no settings were set, that is when
     *                                          picture-in-picture is not enabled for the player
     */
    public BrightcovePictureInPictureParams getBrightcovePictureInPictureParams()
            throws PictureInPictureManagerException {
        if (brightcovePictureInPictureParams == null) {
            throw new PictureInPictureManagerException("Picture-in-picture is not set up");
        }
        return brightcovePictureInPictureParams;
    }
}
