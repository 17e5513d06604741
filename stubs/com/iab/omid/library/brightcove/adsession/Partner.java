/*
 * Plain stand-in for the OM SDK (Open Measurement), which is not served: only the members the ad
 * plugin calls, with no measurement behind them.
 */
package com.iab.omid.library.brightcove.adsession;

public class Partner {

    private Partner() {
    }

    public static Partner createPartner(String name, String version) {
        return new Partner();
    }
}
