/*
 * Plain stand-in for the OM SDK (Open Measurement), which is not served: only the members the ad
 * plugin calls, with no measurement behind them.
 */
package com.iab.omid.library.brightcove;

import android.content.Context;

public final class Omid {

    private Omid() {
    }

    public static boolean activate(Context context) {
        return true;
    }

    public static void updateLastActivity() {
    }
}
