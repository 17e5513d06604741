/*
 * Plain stand-in for the OM SDK (Open Measurement), which is not served: only the members the ad
 * plugin calls, with no measurement behind them.
 */
package com.iab.omid.library.brightcove.adsession;

/** Only the generic purpose, so an app has one to pass. */
public enum FriendlyObstructionPurpose {
    OTHER
}
