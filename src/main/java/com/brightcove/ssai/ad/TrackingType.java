package com.brightcove.ssai.ad;

/**
 * The kinds of VAST tracking events an {@link Ad} carries, named as the parser's
 * {@link com.brightcove.iabparser.vast.Tracking.Type} names them.
 */
public enum TrackingType {
    CREATIVE_VIEW,
    START,
    FIRST_QUARTILE,
    MIDPOINT,
    THIRD_QUARTILE,
    COMPLETE,
    MUTE,
    UNMUTE,
    PAUSE,
    REWIND,
    RESUME,
    FULLSCREEN,
    EXIT_FULLSCREEN,
    EXPAND,
    COLLAPSE,
    ACCEPT_INVITATION,
    CLOSE,
    SKIP,
    PROGRESS
}
