package com.brightcove.player.drm;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.Map;
import java.util.UUID;

/**
 * Sends Widevine key requests to the license URL of a video, with the video's Widevine headers.
 * Provisioning requests go to the URL the platform gives.
 */
public class WidevineMediaDrmCallback implements MediaDrmCallback {

    /**
     * A callback without a license URL: key requests go to the URL the request carries, if any.
     */
    public static final WidevineMediaDrmCallback EMPTY = new WidevineMediaDrmCallback(null, null);

    private final HttpMediaDrmCallback delegate;

    private WidevineMediaDrmCallback(@Nullable String licenseUrl, @Nullable Map<String, String> headers) {
        // A license URL of the video replaces the one the key request carries.
        delegate = new HttpMediaDrmCallback(licenseUrl, licenseUrl != null, new DefaultHttpDataSource.Factory());
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                delegate.setKeyRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    /**
     * The license URL is the {@code license_url} of the source's {@code key_systems} entry for
     * {@code com.widevine.alpha}, or else the video's {@code defaultUrl}. The headers are the
     * video's {@code widevineHeaders}.
     */
    public static WidevineMediaDrmCallback create(Map<String, Object> videoProperties, Map<String, Object> sourceProperties) {
        String licenseUrl = null;
        Object keySystems = sourceProperties.get("key_systems");
        if (keySystems instanceof Map) {
            Object widevine = ((Map<?, ?>) keySystems).get("com.widevine.alpha");
            if (widevine instanceof Map && ((Map<?, ?>) widevine).get("license_url") != null) {
                licenseUrl = ((Map<?, ?>) widevine).get("license_url").toString();
            }
        }
        if (licenseUrl == null && videoProperties.get("defaultUrl") != null) {
            licenseUrl = videoProperties.get("defaultUrl").toString();
        }
        @SuppressWarnings("unchecked")
        Map<String, String> headers = (Map<String, String>) videoProperties.get("widevineHeaders");
        return new WidevineMediaDrmCallback(licenseUrl, headers);
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        return delegate.executeProvisionRequest(uuid, request);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        return delegate.executeKeyRequest(uuid, request);
    }
}
