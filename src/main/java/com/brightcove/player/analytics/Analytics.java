package com.brightcove.player.analytics;

import android.content.Context;

import com.brightcove.player.event.EventEmitter;

/**
 * The playback's analytics state, bound to the playback's event emitter.
 */
public class Analytics {

    /**
     * The device type for the user agent, such as "Mobile"; null until the analytics set-up
     * records one.
     */
    private static String userAgentDeviceType;

    private final EventEmitter eventEmitter;
    private final Context context;
    private boolean isPlaybackForegrounded;

    public Analytics(EventEmitter eventEmitter, Context context) {
        this.eventEmitter = eventEmitter;
        this.context = context;
    }

    /**
     * Returns new analytics bound to another emitter that keep the state of the given ones.
     */
    public static Analytics copy(Analytics analytics, EventEmitter eventEmitter, Context context) {
        Analytics copy = new Analytics(eventEmitter, context);
        copy.isPlaybackForegrounded = analytics.isPlaybackForegrounded;
        return copy;
    }

    /**
     * Records whether playback goes on in the foreground, that is with its notification shown.
     */
    public void setIsPlaybackForegrounded(boolean isPlaybackForegrounded) {
        this.isPlaybackForegrounded = isPlaybackForegrounded;
    }

    public static String getUserAgentDeviceType() {
        return userAgentDeviceType;
    }
}
