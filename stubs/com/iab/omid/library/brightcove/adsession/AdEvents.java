/*
 * Plain stand-in for the OM SDK (Open Measurement), which is not served: only the members the ad
 * plugin calls, with no measurement behind them.
 */
package com.iab.omid.library.brightcove.adsession;

public class AdEvents {

    private AdEvents() {
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        return new AdEvents();
    }

    public void loaded() {
    }

    public void impressionOccurred() {
    }
}
