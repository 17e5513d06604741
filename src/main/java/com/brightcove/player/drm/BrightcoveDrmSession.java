package com.brightcove.player.drm;

/**
 * A DRM session of the player; {@link ExoPlayerDrmSessionManager} is the one implementation.
 */
public interface BrightcoveDrmSession extends DrmSession {
}
