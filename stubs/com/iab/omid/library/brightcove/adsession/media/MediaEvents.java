/*
 * Plain stand-in for the OM SDK (Open Measurement), which is not served: only the members the ad
 * plugin calls, with no measurement behind them.
 */
package com.iab.omid.library.brightcove.adsession.media;

import com.iab.omid.library.brightcove.adsession.AdSession;

public class MediaEvents {

    private MediaEvents() {
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        return new MediaEvents();
    }

    public void start(float duration, float mediaPlayerVolume) {
    }

    public void firstQuartile() {
    }

    public void midpoint() {
    }

    public void thirdQuartile() {
    }

    public void complete() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void bufferStart() {
    }

    public void bufferFinish() {
    }

    public void skipped() {
    }

    public void volumeChange(float mediaPlayerVolume) {
    }

    public void playerStateChange(PlayerState playerState) {
    }

    public void adUserInteraction(InteractionType interactionType) {
    }
}
