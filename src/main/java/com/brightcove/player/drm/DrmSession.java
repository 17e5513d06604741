package com.brightcove.player.drm;

/**
 * Marker for the DRM session object that a playback item holds.
 */
public interface DrmSession {
}
