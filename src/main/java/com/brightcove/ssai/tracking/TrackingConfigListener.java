package com.brightcove.ssai.tracking;

/**
 * Told when the tracking settings of the stream change.
 */
public interface TrackingConfigListener {

    void onTrackingConfigChanged(TrackingConfig trackingConfig);
}
