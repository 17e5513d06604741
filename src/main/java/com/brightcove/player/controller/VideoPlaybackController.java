package com.brightcove.player.controller;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.EventEmitter;

/**
 * The playback controller of a video view. Ads plugins ask it whether ads are disabled; they are
 * enabled until {@link #setAdsDisabled(boolean)} turns them off.
 */
public class VideoPlaybackController extends AbstractComponent {

    private boolean adsDisabled;

    public VideoPlaybackController(EventEmitter eventEmitter) {
        super(eventEmitter, VideoPlaybackController.class);
    }

    public boolean isAdsDisabled() {
        return adsDisabled;
    }

    public void setAdsDisabled(boolean adsDisabled) {
        this.adsDisabled = adsDisabled;
    }
}
