/*
 * Plain stand-in for the OM SDK (Open Measurement), which is not served: only the members the ad
 * plugin calls, with no measurement behind them. It keeps whether the session
 * was started or finished and the view registered with it.
 */
package com.iab.omid.library.brightcove.adsession;

import android.view.View;

import java.lang.ref.WeakReference;

public class AdSession {

    private boolean started;
    private boolean finished;
    private WeakReference<View> adView;

    private AdSession() {
    }

    public static AdSession createAdSession(AdSessionConfiguration adSessionConfiguration,
                                            AdSessionContext adSessionContext) {
        return new AdSession();
    }

    public void registerAdView(View view) {
        adView = new WeakReference<>(view);
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
    }

    /** A finished session is not started again. */
    public void start() {
        started = !finished;
    }

    public void finish() {
        started = false;
        finished = true;
        adView = null;
    }
}
