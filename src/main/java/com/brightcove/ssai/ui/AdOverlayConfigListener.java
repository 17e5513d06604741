package com.brightcove.ssai.ui;

/**
 * Told when the items the ad overlay shows change.
 */
public interface AdOverlayConfigListener {

    void onAdOverlayConfigChanged(AdOverlayConfig adOverlayConfig);
}
