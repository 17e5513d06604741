/*
 * Checks the HTTP user agent from Sdk.makeHttpUserAgent: the given name plus "/8.1.0", then an
 * Android part built from Build.VERSION.RELEASE and Build.MODEL, then the app part after a space,
 * added only when it is not null.
 */
package com.brightcove.player;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    @Test
    public void userAgentNamesPlayerSdkAndroidAndTheAppPart() {
        String android = "(Linux;Android " + Build.VERSION.RELEASE + " " + Build.MODEL + " )";
        assertEquals("Player/8.1.0 " + android + " App/2", Sdk.makeHttpUserAgent("Player", "App/2"));
        assertEquals("Player/8.1.0 " + android, Sdk.makeHttpUserAgent("Player", null));
    }
}
