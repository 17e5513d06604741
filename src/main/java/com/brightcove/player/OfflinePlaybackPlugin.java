/*
 * Keeps one process-wide instance, created when the class loads, that stores the offline playback
 * support passed to initialize. Because initialize is synchronized, each call replaces any earlier
 * value under the instance's lock.
 */
package com.brightcove.player;

import com.brightcove.player.offline.OfflinePlaybackSupport;

/**
 * Holds the offline playback support that the offline catalog initializes it with.
 */
public final class OfflinePlaybackPlugin {

    private static final OfflinePlaybackPlugin INSTANCE = new OfflinePlaybackPlugin();

    private OfflinePlaybackSupport offlinePlaybackSupport;

    private OfflinePlaybackPlugin() {
    }

    public static OfflinePlaybackPlugin getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(OfflinePlaybackSupport offlinePlaybackSupport) {
        this.offlinePlaybackSupport = offlinePlaybackSupport;
    }
}
