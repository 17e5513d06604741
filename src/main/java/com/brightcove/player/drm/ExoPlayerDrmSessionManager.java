package com.brightcove.player.drm;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Wraps an ExoPlayer {@link DefaultDrmSessionManager} built from a DRM scheme, a media DRM
 * provider and a {@link MediaDrmCallback}. The {@code multiSession} property turns on multi-session
 * mode.
 */
public class ExoPlayerDrmSessionManager implements BrightcoveDrmSession {

    private final DefaultDrmSessionManager drmSessionManager;
    private final MediaDrmCallback mediaDrmCallback;

    private ExoPlayerDrmSessionManager(DefaultDrmSessionManager drmSessionManager, MediaDrmCallback mediaDrmCallback) {
        this.drmSessionManager = drmSessionManager;
        this.mediaDrmCallback = mediaDrmCallback;
    }

    /**
     * Sets the mode of the wrapped manager, e.g. 0 (playback) with a stored offline license key
     * set id. Must be called before a session is acquired.
     */
    public void setMode(int mode, @Nullable byte[] offlineLicenseKeySetId) {
        drmSessionManager.setMode(mode, offlineLicenseKeySetId);
    }

    /**
     * @return a provider that returns the wrapped manager for every media item.
     */
    public DrmSessionManagerProvider getDrmSessionManagerProvider() {
        return mediaItem -> drmSessionManager;
    }

    public MediaDrmCallback getMediaDrmCallback() {
        return mediaDrmCallback;
    }

    public static class Builder {
        private UUID uuid;
        private ExoMediaDrm.Provider mediaDrmProvider;
        private MediaDrmCallback callback;
        private Map<String, String> properties = new HashMap<>();
        private Map<String, String> optionalKeyRequestParameters;

        public Builder setUuid(UUID uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setMediaDrm(ExoMediaDrm.Provider mediaDrmProvider) {
            this.mediaDrmProvider = mediaDrmProvider;
            return this;
        }

        public Builder setCallback(MediaDrmCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setProperties(Map<String, String> properties) {
            this.properties = properties;
            return this;
        }

        public Builder setOptionalKeyRequestParameters(@Nullable Map<String, String> optionalKeyRequestParameters) {
            this.optionalKeyRequestParameters = optionalKeyRequestParameters;
            return this;
        }

        public ExoPlayerDrmSessionManager build() {
            DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(uuid, mediaDrmProvider)
                    .setKeyRequestParameters(optionalKeyRequestParameters)
                    .setMultiSession(Boolean.parseBoolean(properties.get("multiSession")))
                    .build(callback);
            return new ExoPlayerDrmSessionManager(drmSessionManager, callback);
        }
    }
}
