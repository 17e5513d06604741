package com.brightcove.ssai.omid;

import com.brightcove.ssai.ad.TrackingType;

/**
 * The ad and media events an {@link OpenMeasurementTracker} reports to its listeners.
 */
public enum AdEventType {
    LOADED,
    IMPRESSION,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE,
    PAUSE,
    RESUME,
    BUFFER_START,
    BUFFER_FINISH,
    SKIPPED,
    VOLUME_CHANGE,
    PLAYER_STATE_CHANGE,
    AD_USER_INTERACTION;

    /**
     * @return the event a VAST tracking beacon of the type reports, or null for a type that has
     * none (creativeView, rewind, close, progress)
     */
    public static AdEventType of(TrackingType trackingType) {
        switch (trackingType) {
            case START:
                return START;
            case FIRST_QUARTILE:
                return FIRST_QUARTILE;
            case MIDPOINT:
                return MIDPOINT;
            case THIRD_QUARTILE:
                return THIRD_QUARTILE;
            case COMPLETE:
                return COMPLETE;
            case PAUSE:
                return PAUSE;
            case RESUME:
                return RESUME;
            case SKIP:
                return SKIPPED;
            case MUTE:
            case UNMUTE:
                return VOLUME_CHANGE;
            case FULLSCREEN:
            case EXIT_FULLSCREEN:
            case EXPAND:
            case COLLAPSE:
                return PLAYER_STATE_CHANGE;
            case ACCEPT_INVITATION:
                return AD_USER_INTERACTION;
            default:
                return null;
        }
    }
}
