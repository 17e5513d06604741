package com.brightcove.player;

/**
 * Constants shared by the player.
 */
public final class C {

    private C() {
    }

    /**
     * The user agent of the player's media requests.
     */
    public static final String HTTP_USER_AGENT = Sdk.makeHttpUserAgent("Brightcove", null);
}
