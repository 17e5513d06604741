package com.brightcove.player.analytics;

public class Analytics {

    /**
     * The device type for the user agent, such as "Mobile"; null until the analytics set-up
     * records one.
     */
    private static String userAgentDeviceType;

    public static String getUserAgentDeviceType() {
        return userAgentDeviceType;
    }
}
