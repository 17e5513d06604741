package com.brightcove.ssai.ui;

/**
 * Told when the ad overlay settings of the stream change.
 */
public interface AdOverlayConfigListener {

    void onAdOverlayConfigChanged(AdOverlayConfig adOverlayConfig);
}
