package com.brightcove.player.model;

/**
 * How a source's media is delivered: progressive MP4, HLS or DASH. UNKNOWN covers anything else,
 * such as a raw resource.
 */
public enum DeliveryType {
    MP4,
    HLS,
    DASH,
    UNKNOWN
}
