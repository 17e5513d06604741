package com.brightcove.player.offline;

import dagger.Component;

/**
 * The dependency graph of offline playback; Dagger generates {@code DaggerOfflinePlaybackSupport}
 * from it.
 */
@Component
public interface OfflinePlaybackSupport {
}
