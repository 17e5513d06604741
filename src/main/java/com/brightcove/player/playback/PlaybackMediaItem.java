/*
 * Builds an ExoPlayer MediaSource for one video source and bundles it with that video, source and
 * optional DRM manager. Factory.build starts by reading the source's delivery type. It applies any
 * per-video request headers to the playback's HTTP data source factory and creates a Widevine DRM
 * manager when the source looks encrypted. It then picks a DASH, HLS or progressive source
 * factory, attaches DRM and event listeners owned by the playback, and returns the item. Before
 * the DRM callback is created, a "multiSession" property is copied between the source and video
 * maps so both carry it.
 */
package com.brightcove.player.playback;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brightcove.player.Constants;
import com.brightcove.player.dash.BrightcoveDashManifestParser;
import com.brightcove.player.dash.OfflineDashManifestParser;
import com.brightcove.player.drm.DrmSession;
import com.brightcove.player.drm.ExoPlayerDrmSessionManager;
import com.brightcove.player.drm.WidevineMediaDrmCallback;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.util.HashMap;
import java.util.Map;

/**
 * This class associates a {@link Video}, {@link Source} {@link MediaSource} to identify a
 * DASH, HLS or progressive video.
 *
 */
class PlaybackMediaItem {
    final MediaSource mediaSource;
    final Video video;
    /**
     * Holds the ExoPlayerDrmSessionManager from Factory.createDrmSessionManager, or null when the
     * source has no Widevine key system and the video has no "defaultUrl" property.
     */
    final DrmSession drmSession;
    Source source;
    /**
     * Assigned by Factory.build right after construction from the factory's flag at that moment;
     * changing the factory later does not alter items already built.
     */
    boolean allowHlsChunklessPreparation;

    private PlaybackMediaItem(final Video video, final Source source,
            final MediaSource mediaSource, final DrmSession drmSession) {
        this.video = video;
        this.source = source;
        this.mediaSource = mediaSource;
        this.drmSession = drmSession;
    }

    /**
     * @return true if HLS chunk less preparation is allowed and is false otherwise.
     */
    protected boolean getAllowHlsChunklessPreparation() {
        return allowHlsChunklessPreparation;
    }

    /**
     * One Factory can build many items; its chunkless flag carries over between builds, so set it
     * before calling build.
     */
    protected static class Factory {
        private static final String RAW_RESOURCE_SCHEME = "rawresource";

        /**
         * The player instance to which the {@code PlaybackMediaItem} is associated to.
         */
        private final ExoMediaPlayback playback;

        /**
         * Indicates whether to allow chunkless preparation for the currently playing HLS media
         * item.
         */
        private boolean hlsChunklessPreparation;

        protected Factory(ExoMediaPlayback playback) {
            this.playback = playback;
        }

        protected Factory setAllowHlsChunklessPreparation(boolean hlsChunklessPreparation) {
            this.hlsChunklessPreparation = hlsChunklessPreparation;
            return this;
        }

        protected PlaybackMediaItem build(@NonNull Video video, @NonNull Source source) {

            DeliveryType deliveryType = source.getDeliveryType();
            HttpDataSource.Factory httpDataSourceFactory = playback.getDataSourceFactory();

            // Copies "multiSession" from source to video; createDrmSessionManager later copies it
            // the other way when only the video has it.
            if (source.getProperties().containsKey("multiSession")) {
                video.getProperties().put("multiSession", source.getProperties().get("multiSession"));
            }

            Map<String, String> headers = (Map<String, String>)video.getProperties().get("headers");

            // Headers are applied only when the map is present and non-empty, so an absent or
            // empty map leaves the factory's current request properties untouched.
            if (headers != null && !headers.isEmpty()) {
                httpDataSourceFactory.setDefaultRequestProperties(headers);
            }

            MediaSource.Factory mediaSourceFactory = null;
            // Created before the switch so the resulting provider can be attached to whichever
            // media source factory is chosen below.
            ExoPlayerDrmSessionManager drmSessionManager = createDrmSessionManager(
                    video, source);


            // Produces DataSource instances through which media data is loaded.
            DataSource.Factory dataSourceFactory =
                    playback.buildDataSourceFactory(httpDataSourceFactory, true);

            switch (deliveryType) {
                case DASH:
                    // Produces manifest DataSource instances.
                    DataSource.Factory manifestDataSourceFactory =
                            playback.buildDataSourceFactory(httpDataSourceFactory, false);
                    mediaSourceFactory = new DashMediaSource.Factory(
                            new DefaultDashChunkSource.Factory(dataSourceFactory), manifestDataSourceFactory)
                            .setManifestParser(createDashParser(source))
                            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy())
                            .setFallbackTargetLiveOffsetMs(DashMediaSource.DEFAULT_FALLBACK_TARGET_LIVE_OFFSET_MS);
                    break;
                case HLS:
                    mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);

                    // The library setting is only overridden to off; when the flag is true,
                    // HlsMediaSource keeps its own default.
                    if (!hlsChunklessPreparation) {
                        ((HlsMediaSource.Factory) mediaSourceFactory).setAllowChunklessPreparation(false);
                    }
                    break;
                case MP4:
                    mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
                    break;
                case UNKNOWN:
                    if (source.getUrl().startsWith(RAW_RESOURCE_SCHEME)) {
                        mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
                        break;
                    }
                default:
                    throw new IllegalStateException("Unsupported type: " + deliveryType);
            }
            // Without DRM the media source factory keeps its own default DRM session manager
            // provider.
            if (drmSessionManager != null) {
                mediaSourceFactory.setDrmSessionManagerProvider(drmSessionManager.getDrmSessionManagerProvider());
            }
            MediaSource mediaSource = mediaSourceFactory.createMediaSource(
                    MediaItem.fromUri(Uri.parse(source.getUrl())));
            // Both listeners are delivered on the playback's main handler, so callbacks run on
            // that handler's thread.
            mediaSource.addDrmEventListener(playback.mainHandler, playback.drmEventListener);
            mediaSource.addEventListener(playback.mainHandler, playback.adaptiveMediaSourceEventListener);

            PlaybackMediaItem playbackMediaItem = new PlaybackMediaItem(
                    video, source, mediaSource, drmSessionManager);
            // Records the flag actually used for this item, so callers can read it back through
            // getAllowHlsChunklessPreparation.
            playbackMediaItem.allowHlsChunklessPreparation = hlsChunklessPreparation;
            return playbackMediaItem;
        }

        private ParsingLoadable.Parser<? extends DashManifest> createDashParser(@NonNull Source source) {
            final BrightcoveDashManifestParser parser = new BrightcoveDashManifestParser();

            // For local sources the Brightcove parser is wrapped with the playback context; remote
            // sources use it directly.
            if (source.isLocal()) {
                return new OfflineDashManifestParser(parser, playback.context);
            } else {
                return parser;
            }
        }

        @Nullable
        private ExoPlayerDrmSessionManager createDrmSessionManager(
                @NonNull Video video,
                @NonNull Source source) {

            ExoPlayerDrmSessionManager drmSessionManager = null;
            // Media counts as encrypted if the source declares the Widevine key system or the
            // video carries a "defaultUrl" property; otherwise null is returned and no DRM is
            // attached.
            if (source.hasKeySystem("com.widevine.alpha") || video.getProperties().containsKey(
                    "defaultUrl")) {

                // We have encrypted media.
                byte[] offlinePlaybackLicenseKey = null;

                // Copies "multiSession" only when the source lacks it, so a value already on the
                // source is never overwritten.
                if (!source.getProperties().containsKey("multiSession")
                        && video.getProperties().containsKey("multiSession")) {
                    source.getProperties().put("multiSession",
                            video.getProperties().get("multiSession"));
                }

                // putAll runs after the conversion, so a display property with the same key as a
                // source property replaces it.
                Map<String, String> properties = toStringProperties(source.getProperties());
                properties.putAll(playback.getVideoDisplayProperties());

                WidevineMediaDrmCallback drmCallback =
                        WidevineMediaDrmCallback.create(
                                video.getProperties(),
                                source.getProperties()
                        );

                drmSessionManager = new ExoPlayerDrmSessionManager.Builder()
                        .setUuid(Constants.WIDEVINE_UUID)
                        .setMediaDrm(FrameworkMediaDrm.DEFAULT_PROVIDER)
                        .setCallback(drmCallback)
                        .setProperties(properties)
                        .setOptionalKeyRequestParameters(null)
                        .build();

                // A stored offline license switches the manager to MODE_PLAYBACK with that key;
                // without one the manager keeps its default mode.
                offlinePlaybackLicenseKey = video.getOfflinePlaybackLicenseKey();
                if (offlinePlaybackLicenseKey != null) {
                    // Playback mode with the stored offline license.
                    drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, offlinePlaybackLicenseKey);
                }
            }

            return drmSessionManager;
        }

        /**
         * Converts every value to a String, e.g. an Integer 3 becomes "3"; values must be non-null
         * because toString is called on each one.
         */
        private static Map<String, String> toStringProperties(final Map<String, Object> properties) {
            final Map<String, String> newProps = new HashMap<>();

            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                if (entry.getValue() instanceof String) {
                    newProps.put(entry.getKey(), (String) entry.getValue());
                } else {
                    newProps.put(entry.getKey(), entry.getValue().toString());
                }
            }
            return newProps;
        }
    }
}
