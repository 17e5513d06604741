package com.brightcove.player.display;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.brightcove.player.config.LoadControlConfig;
import com.brightcove.player.drm.BrightcoveDrmSession;
import com.brightcove.player.drm.ExoPlayerDrmSessionManager;
import com.brightcove.player.drm.WidevineMediaDrmCallback;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.event.RegisteringEventEmitter;
import com.brightcove.player.metadata.TextInformationFrameListener;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;
import com.brightcove.player.playback.BrightcoveNotification;
import com.brightcove.player.playback.ExoMediaPlayback;
import com.brightcove.player.playback.PlaybackNotification;
import com.brightcove.player.render.SelectionOverrideCreator;
import com.brightcove.player.render.TrackSelectionOverrideCreator;
import com.brightcove.player.render.TrackSelectorHelper;
import com.brightcove.player.util.Objects;
import com.brightcove.player.view.BaseVideoView;
import com.brightcove.player.view.RenderView;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * An implementation of a {@link VideoDisplayComponent} which is displayed using the SDK's
 * {@link RenderView} and that uses ExoPlayer to decode media.
 */
@Emits(events = {
        "addAnalyticsBaseParams",
        "analyticsVideoEngagement",
        "audioTracks",
        "bufferingCompleted",
        "bufferingStarted",
        "caption",
        "captionsLanguages",
        "error",
        "toggleClosedCaptions",
        "seekToIncorrectTargetValue"
})
@ListensFor(events = {
        "selectAudioTrack",
        "selectClosedCaptionTrack",
        "on360FrameAvailable",
        "videoDurationChanged",
        "didSetAnalyticsBaseParams"
})
public class ExoPlayerVideoDisplayComponent extends VideoDisplayComponent {

    private static final String TAG = "ExoPlayer2VideoDisplay";

    private static final String RESOURCE = "BrightcoveExoPlayerMessages";

    // Assigned only by onCreatePlayback and then kept for the life of this component.
    private ExoMediaPlayback playback;

    /**
     * Stores a reference to the resource strings of this component.
     */
    public static ResourceBundle resourceBundle;
    
    /**
     * The Uri string used for captions that are contained in the manifest.
     */
    public static final String IN_MANIFEST_CC_URI_STR = "brightcove://in-manifest";
    
    /**
     * The key used for unknown captions.
     */
    public static final String UNKNOWN_CC = "unknownCC";
    
    public static final String BUFFERED_POSITION = "bufferedPosition";
    
    public static final String EXOPLAYER_FORMAT = "exoplayerFormat";

    public static final String RENDITION_CHANGED = "renditionChanged";

    /**
     * Represents the onCues (caption tracks) renderer type.
     */
    public static final int TYPE_TEXT = 3;

    /**
     * Represents the audio renderer type.
     */
    public static final int TYPE_AUDIO = 1;

    /**
     * Represents the video renderer type.
     */
    public static final int TYPE_VIDEO = 2;

    /**
     * Represents the embedded metadata renderer type.
     */
    public static final int TYPE_METADATA = 5;

    /**
     * The supported track renderer types.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackType {}
    
    static {
        // If the bundle cannot be loaded, the stack trace is printed and resourceBundle stays
        // null, so readers must handle null.
        try {
            resourceBundle = ResourceBundle.getBundle(RESOURCE);
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }

    /**
     * Creates the component.
     *
     * @param videoView The RenderView object that was created.
     * @param eventEmitter the application's internal EventEmitter
     */
    public ExoPlayerVideoDisplayComponent(RenderView videoView, EventEmitter eventEmitter) {
        super(videoView, eventEmitter);
        // Wraps the emitter passed to the superclass together with this class, so events go
        // through an emitter built for this component's @Emits and @ListensFor lists. Anything
        // created before this line holds the unwrapped emitter.
        this.eventEmitter = RegisteringEventEmitter.build(super.getEventEmitter(), getClass());
        // Makes surfaceDestroyed keep audio playing instead of pausing.
        setShouldPlayAudioOnlyInBackground(true);
        // The playback field is assigned only in onCreatePlayback, so that method must already
        // have run during the super constructor; otherwise getPlayback() returns null here and
        // this throws NullPointerException. mediaListener is a field initializer, so it is set
        // once super() returns and is non-null at this point.
        getPlayback().addListener(mediaListener);
    }

    /**
     * @deprecated Use {@link #getExoPlayerDrmSessionManager()} instead.
     */
    @Deprecated
    public BrightcoveDrmSession getBrightcoveDrmSession() {
        // Returns the same object as getExoPlayerDrmSessionManager, typed as BrightcoveDrmSession.
        return getPlayback().getExoPlayerDrmSessionManager();
    }

    public ExoPlayerDrmSessionManager getExoPlayerDrmSessionManager() {
        return getPlayback().getExoPlayerDrmSessionManager();
    }

    public WidevineMediaDrmCallback getWidevineMediaDrmCallback() {
        return getPlayback().getWidevineMediaDrmCallback();
    }

    @Override
    public ExoMediaPlayback onCreatePlayback() {
        // Creates the playback at most once; later calls return the same instance.
        if (playback == null) {
            playback = createPlayback();
        }
        return playback;
    }

    @Override
    public ExoMediaPlayback createPlayback() {
        // reuse the playback held by the notification service when it should be restored
        ExoMediaPlayback service = getPlaybackFromService();
        // A restored playback from the notification service is reused instead of building a new
        // ExoMediaPlayback.
        if (service != null) return service;
        return new ExoMediaPlayback(context, eventEmitter);
    }

    @Override
    public ExoMediaPlayback getPlayback() {
        return playback;
    }

    @Override
    public Video getCurrentVideo() {
        return getPlayback().getCurrentVideo();
    }

    @Override
    public Source getCurrentSource() {
        return getPlayback().getCurrentSource();
    }

    @Override
    protected void setVideoSource(Video video, Source source) {
        super.setVideoSource(video, source);
        // The superclass records the video and source first, then the playback receives them.
        getPlayback().setVideoSource(video, source);
    }

    /**
     * Gets the {@link DefaultTrackSelector} for the (current)
     * session.
     * <p>
     * Call {@link #setTrackSelector(DefaultTrackSelector)} to set the track selector
     * instance.
     * </p>
     *
     * @return the {@link DefaultTrackSelector} that can be used to manage tracks.
     */
    public DefaultTrackSelector getTrackSelector() {
        return getPlayback().getTrackSelector();
    }

    public TrackSelectorHelper getTrackSelectorHelper() {
        return getPlayback().getTrackSelectorHelper();
    }

    /**
     * Sets a {@link DefaultTrackSelector} for the (current) session.
     *
     * @param trackSelector the {@link DefaultTrackSelector} to use.
     */
    public void setTrackSelector(DefaultTrackSelector trackSelector) {
        getPlayback().setTrackSelector(trackSelector);
    }

    @Override
    protected void initializeListeners() {
        // Nothing to initialize here.
    }

    // Always throws UnsupportedOperationException; use getExoPlayer or getPlayback instead.
    @Override
    public MediaPlayer getMediaPlayer() {
        // There is no MediaPlayer when ExoPlayer is used.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasDvr() {
        return getPlayback().hasDvr();
    }

    @Override
    public boolean isLive() {
        return getPlayback().isLive();
    }

    @Override
    public boolean isInLiveEdge() {
        return getPlayback().isInLiveEdge();
    }

    @Override
    public long getPlayerCurrentPosition() {
        return getPlayback().getCurrentPosition();
    }

    @Override
    @Deprecated
    public int getLiveEdge() {
        // Narrowing a long to int wraps above Integer.MAX_VALUE. For example, 2,147,483,648 ms
        // (about 24.8 days) comes back as -2,147,483,648. Use getLiveEdgeLong for the full value.
        return Long.valueOf(getPlayback().getLiveEdge()).intValue();
    }

    // May return null before the player is initialized, which is why the surface callbacks and
    // isCurrentMediaAudioOnly check for null.
    public ExoPlayer getExoPlayer() {
        return getPlayback().getPlayer();
    }
    
    @Override
    public long getLiveEdgeLong() {
        return getPlayback().getLiveEdge();
    }
    
    public int getPlayerState() {
        return getPlayback().getPlayerState();
    }
    
    /**
     * Sets the {@link InfoListener} to be notified of player events.
     *
     * @param listener The {@link InfoListener} to notify.
     */
    public void setDebugListener(InfoListener listener) {
        getPlayback().setDebugListener(listener);
    }
    
    /**
     * Sets the {@link CaptionListener} to be notified of caption changes.
     *
     * @param listener The {@link CaptionListener} to notify.
     */
    public void setCaptionListener(CaptionListener listener) {
        getPlayback().setCaptionListener(listener);
    }

    /**
     * Sets the {@link MetadataListener} to be notified of in-band metadata.
     *
     * @param listener The {@link MetadataListener} to notify.
     */
    public void setMetadataListener(MetadataListener listener) {
        // Kept on this component rather than on the playback, unlike the caption and debug
        // listeners.
        this.metadataListener = listener;
    }

    public MetadataListener getMetadataListener() {
        return metadataListener;
    }

    public Id3MetadataListener getId3MetadataListener() {
        return id3MetadataListener;
    }

    /**
     * Sets the {@link Id3MetadataListener} to be notified of in-band metadata.
     *
     * @param listener The {@link Id3MetadataListener} to notify.
     */
    @Deprecated
    public void setMetadataListener(Id3MetadataListener listener) {
        // Stored separately from the MetadataListener; setting one does not clear the other.
        this.id3MetadataListener = listener;
    }
    
    public void setInternalErrorListener(InternalErrorListener listener) {
        getPlayback().setInternalErrorListener(listener);
    }

    @Override
    public void setTextInformationFrameListener(
            TextInformationFrameListener textInformationFrameListener)
    {
        // Null is rejected; pass TextInformationFrameListener.DISABLED, the default, to turn frame
        // reporting off.
        this.textInformationFrameListener = Objects.requireNonNull(textInformationFrameListener,
                "TextInformationFrameListener cannot be null");
    }

    TextInformationFrameListener getTextInformationFrameListener() {
        return textInformationFrameListener;
    }

    @Override
    protected void openVideo(Video video, Source source) {
        getPlayback().openVideo(video, source);
    }

    @Override
    protected void destroyPlayer() {
        Log.d(TAG, "destroyPlayer() called");
        getPlayback().destroyPlayer();
    }

    // Hands the render view's surface to the player, or null when no surface exists, which
    // detaches video output. Callers must ensure the player exists.
    private void pushSurface() {
        Surface surface = hasSurface ? renderView.getSurface() : null;
        Log.v(TAG, "pushSurface: surface = " + surface);
        getPlayback().getPlayer().setVideoSurface(surface);
    }

    public Looper getPlaybackLooper() {
        // Requires an initialized player; with none this throws NullPointerException.
        return getPlayback().getPlayer().getPlaybackLooper();
    }

    public Handler getMainHandler() {
        return getPlayback().getMainHandler();
    }

    public Format getVideoFormat() {
        return getPlayback().getVideoFormat();
    }

    public int getPeakBitrate() {
        return getPlayback().getPeakBitrate();
    }

    public void setPeakBitrate(int peakBitrate) {
        getPlayback().setPeakBitrate(peakBitrate);
    }

    /**
     * Sets the new override behavior. Use to override the selection mode provided by default.
     *
     * @param overrideCreator the overridden selection mode.
     */
    @Deprecated
    public void setVideoSelectionOverrideCreator(
            SelectionOverrideCreator overrideCreator) {
        getPlayback().setVideoSelectionOverrideCreator(overrideCreator);
    }

    /**
     * Sets the new override behavior. Use to set how to decide selection overrides.
     *
     * @param overrideCreator the overridden selection mode.
     */
    public void setVideoTrackSelectionOverrideCreator(
            TrackSelectionOverrideCreator overrideCreator) {
        getPlayback().setTrackSelectionOverrideCreator(overrideCreator);
    }

    public BandwidthMeter getBandwidthMeter() {
        return getPlayback().getBandwidthMeter();
    }

    public void setBandwidthMeter(BandwidthMeter bandwidthMeter) {
        getPlayback().setBandwidthMeter(bandwidthMeter);
    }

    /**
     * Returns the factory used to create HTTP data sources.
     *
     * @return The factory used to create HTTP data sources.
     */
    public HttpDataSource.Factory getDataSourceFactory() {
        return getPlayback().getDataSourceFactory();
    }

    /**
     * Sets the HTTP data source factory.
     *
     * @param dataSourceFactory The HTTP data source factory.
     */
    public void setDataSourceFactory(
            HttpDataSource.Factory dataSourceFactory) {
        getPlayback().setDataSourceFactory(dataSourceFactory);
    }

    @Deprecated
    public long getMinBufferDurationToSwitchUp() {
        return getPlayback().getMinBufferDurationToSwitchUp();
    }

    @Deprecated
    public void setMinBufferDurationToSwitchUp(long minBufferMs) {
        getPlayback().setMinBufferDurationToSwitchUp(minBufferMs);
    }

    @Deprecated
    public long getMaxBufferDurationToSwitchDown() {
        return getPlayback().getMaxBufferDurationToSwitchDown();
    }

    @Deprecated
    public void setMaxBufferDurationToSwitchDown(long minBufferMs) {
        getPlayback().setMaxBufferDurationToSwitchDown(minBufferMs);
    }

    @Deprecated
    public int getMinBufferMs() {
        return getPlayback().getMinBufferMs();
    }

    @Deprecated
    public void setMinBufferMs(int minBufferMs) {
        getPlayback().setMinBufferMs(minBufferMs);
    }

    @Deprecated
    public int getMinRebufferMs() {
        return getPlayback().getMinRebufferMs();
    }

    @Deprecated
    public void setMinRebufferMs(int minRebufferMs) {
        getPlayback().setMinRebufferMs(minRebufferMs);
    }

    public LoadControlConfig getLoadControlConfig() {
        return getPlayback().getLoadControlConfig();
    }

    /**
     * Set the parameters of LoadControl explicitly. Use {@link LoadControlConfig.Builder} class.
     *
     * @param config custom load control config
     */
    public void setLoadControlConfig(LoadControlConfig config) {
        getPlayback().setLoadControlConfig(config);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // Registered here as well as in the constructor, each time a surface is created.
        getPlayback().addListener(mediaListener);
        hasSurface = true;
        // Before the player exists the surface is only recorded in hasSurface; onConfigureSurface
        // pushes it once the player is ready.
        if (playback.getPlayer() != null) {
            pushSurface();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "surfaceChanged: w = " + w + ", h = " + h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // Cleared before pushSurface so the player is given null rather than a surface that is
        // being destroyed.
        hasSurface = false;
        if (playback.getPlayer() != null) {
            pushSurface();
            // With audio-only background playback enabled, as the constructor sets it, audio keeps
            // playing after the video surface is gone. Otherwise playback is paused.
            if (shouldPlayAudioOnlyInBackground()) return;
            getPlayback().pause();
        }
    }

    private final ExoMediaPlayback.Listener mediaListener = new ExoMediaPlayback.Listener() {

        @Override
        public void onSetProjectionFormat() {
            Video video = getPlayback().getCurrentVideo();
            if (video != null) {
                getRenderView().setProjectionFormat(video.getProjectionFormat());
            }
        }

        @Override
        public void onPlayerReleased() {
            RenderView renderView = getRenderView();
            // Releases the render view and detaches the metadata output that onPlayerInitialized
            // attached, so a later player does not keep receiving callbacks on the old listener.
            renderView.release();
            getExoPlayer().removeListener(metadataRendererListener);
        }

        @Override
        public void onHideRenderView() {
            RenderView renderView = getRenderView();
            renderView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onShowRenderView() {
            RenderView renderView = getRenderView();
            renderView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            // Zero or negative sizes are ignored. videoSizeKnown is emitted only when the size
            // differs from the render view's current size, so repeated reports of 1280x720 emit it
            // once.
            if (width > 0 && height > 0) {
                if (width != renderView.getVideoWidth() || height != renderView.getVideoHeight()) {
                    renderView.setVideoSize(width, height);
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("width", width);
                    properties.put("height", height);
                    eventEmitter.emit("videoSizeKnown", properties);
                }
            }
        }

        @Override
        public void onPlayerInitialized() {
            // Paired with the removal in onPlayerReleased; each initialized player gets the
            // metadata output attached once.
            getExoPlayer().addListener(metadataRendererListener);
        }

        @Override
        public void onConfigureSurface() {
            pushSurface();
        }
    };

    @Override
    public boolean isCurrentMediaAudioOnly() {
        ExoPlayer player = getExoPlayer();
        Format videoFormat = player != null ? player.getVideoFormat() : null;
        Format audioFormat = player != null ? player.getAudioFormat() : null;
        // Audio-only means an audio format with no video format. With no player, or with neither
        // format known, the result is false.
        return videoFormat == null && audioFormat != null;
    }

    public Map<String, String> getVideoDisplayProperties() {
        return getPlayback().getVideoDisplayProperties();
    }

    public void setVideoDisplayProperties(Map<String, String> properties) {
        getPlayback().setVideoDisplayProperties(properties);
    }

    public boolean getAllowHlsChunklessPreparation() {
        return getPlayback().getAllowHlsChunklessPreparation();
    }

    /**
     * Sets whether chunkless preparation is allowed for HLS playlists.
     *
     * @param allowChunklessPreparation The chunkless preparation flag.
     */
    public void setAllowHlsChunklessPreparation(boolean allowChunklessPreparation) {
        getPlayback().setAllowHlsChunklessPreparation(allowChunklessPreparation);
    }

    public DefaultRenderersFactory getDefaultRenderersFactory() {
        return getPlayback().getDefaultRenderersFactory();
    }

    public void setDefaultRenderersFactory(
            DefaultRenderersFactory renderersFactory) {
        getPlayback().setDefaultRenderersFactory(renderersFactory);
    }

    // Unwraps ContextWrapper layers until an Activity is found. A context with no Activity
    // underneath, such as the application context, ends in IllegalStateException. That exception
    // escapes through getPlaybackFromService and createPlayback.
    private static Activity getActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }
        throw new IllegalStateException();
    }

    // Returns a playback held by the notification only when the Activity implements
    // OnRestorePlaybackHandler and agrees to restore it. In every other case it returns null and a
    // fresh playback is created.
    private ExoMediaPlayback getPlaybackFromService() {
        Activity activity = getActivity(context);
        if (!(activity instanceof PlaybackNotification.OnRestorePlaybackHandler)) {
            return null;
        }
        // Assumes the RenderView's parent is a BaseVideoView; any other parent throws
        // ClassCastException.
        final BaseVideoView videoView = (BaseVideoView) renderView.getParent();
        final BrightcoveNotification notification = BrightcoveNotification.getInstance(context);
        PlaybackNotification.OnRestorePlaybackHandler handler = (PlaybackNotification.OnRestorePlaybackHandler) activity;
        // The inner if is the whole body of this unbraced if. Null is returned when restoring is
        // declined or when the notification's playback is not an ExoMediaPlayback.
        if (handler.shouldRestorePlayback(videoView, notification))
            if (notification.getPlayback() instanceof ExoMediaPlayback) {
                ExoMediaPlayback playback = (ExoMediaPlayback) notification.getPlayback();
                // The restored playback was created for an earlier component, so it is pointed at
                // this component's emitter before reuse.
                playback.setEventEmitter(eventEmitter);
                // Toggles the media controls 10 ms later rather than during construction. Any
                // exception from the toggle is ignored.
                videoView.postDelayed(() -> {
                    try {
                        videoView.toggleMediaControlsVisibility();
                    } catch (Exception ignore) {}
                }, 10);
                return playback;
            }
        return null;
    }

    // A single metadata output bound to this component, attached to and detached from each player
    // by mediaListener.
    private final BrightcoveMetadataOutput metadataRendererListener = new BrightcoveMetadataOutput(this);
    private MetadataListener metadataListener;
    private Id3MetadataListener id3MetadataListener;
    // Never null: the default is DISABLED and the setter rejects null.
    private TextInformationFrameListener textInformationFrameListener = TextInformationFrameListener.DISABLED;

    /** Listener of captions track events. */
    public interface CaptionListener {

        /**
         * Called when there is a change in the caption track.
         *
         * @param cues The cues for display.
         */
        void onCues(List<Cue> cues);

    }

    /** Listener of extracted video metadata. */
    public interface MetadataListener {

      /**
       * Called when there is metadata that can be handled.
       *
       * @param metadata The metadata that has been extracted.
       */
      void onMetadata(Metadata metadata);

    }

    /** Listener of id3 metadata events. */
    @Deprecated
    public interface Id3MetadataListener {

        /**
         * Called when there is ID3 metadata.
         *
         * @param id3Frames The ID3 metadata.
         */
        void onId3Metadata(List<Id3Frame> id3Frames);
    }

    /** Listener notified when an error occurs. */
    public interface InternalErrorListener {

        /**
         * Called when any type of exception occurs or thrown through ExoPlayer's
         * API.
         *
         * @param error The original exception.
         */
        void onPlayerError(Exception error);

        /**
         * Called when the DRM session manager is in an error state.
         *
         * @param error The corresponding exception.
         */
        void onDrmSessionManagerError(Exception error);

        /**
         * Called when loading data fails.
         *
         * @param dataType One of the {@link com.google.android.exoplayer2.C} {@code DATA_TYPE_*} constants indicating the type of data
         *          that failed to load.
         * @param error the error
         */
        void onLoadError(int dataType, IOException error);

        /**
         * Called if the track is underrun.
         *
         * @param bufferSize Size of the audio buffer.
         * @param bufferSizeMs Size of the audio buffer in milliseconds, if it can be calculated.
         *     {@link com.google.android.exoplayer2.C#TIME_UNSET} otherwise.
         * @param elapsedSinceLastFeedMs Elapsed time since the last audio buffer fed to track.
         * @deprecated Use {@link #onAudioTrackUnderrun(AnalyticsListener.EventTime, int, long, long)}.
         */
        @Deprecated
        void onAudioTrackUnderrun(
                int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);


        /**
         * Called if the track is underrun.
         *
         * @param eventTime The event time.
         * @param bufferSize Size of the audio buffer.
         * @param bufferSizeMs Size of the audio buffer in milliseconds, if it can be
         *     calculated. {@link com.google.android.exoplayer2.C#TIME_UNSET} otherwise.
         * @param elapsedSinceLastFeedMs Elapsed time since the last audio buffer fed to
         *     track.
         */
        void onAudioTrackUnderrun(
                AnalyticsListener.EventTime eventTime,
                int bufferSize,
                long bufferSizeMs,
                long elapsedSinceLastFeedMs);
    }

    // Debug callbacks installed through setDebugListener.
    public interface InfoListener {

        void onVideoFormatEnabled(Format format, int trackSelectionReason, long mediaTimeMs);

        void onAudioFormatEnabled(Format format, int trackSelectionReason, long mediaTimeMs);

        /**
         * Deprecated callbacks have empty defaults, so implementers only need to override the
         * current ones.
         */
        @Deprecated
        default void onDecoderInitialized(String decoderName,
              long initializedTimestampMs,
              long initializationDurationMs) {}

        /** Use {@link #onVideoDecoderInitialized} or {@link #onAudioDecoderInitialized}. */
        @Deprecated
        default void onDecoderInitialized(AnalyticsListener.EventTime eventTime,
                      int trackType,
                      String decoderName,
                      long initializationDurationMs) {}

        /** Called when a video decoder is initialized. */
        void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime,
                      String decoderName,
                      long initializationDurationMs);

        /** Called when a audio decoder is initialized. */
        void onAudioDecoderInitialized(AnalyticsListener.EventTime eventTime,
                      String decoderName,
                      long initializationDurationMs);

        void onLoadStarted(int dataType,
                      int trackType,
                      int trackSelectionReason,
                      Format trackFormat,
                      long mediaStartTimeMs,
                      long mediaEndTimeMs);

        void onLoadCompleted(int dataType,
                      long loadTaskId,
                      int bytesLoaded,
                      int trackType,
                      Format trackFormat,
                      long mediaStartTimeMs,
                      long mediaEndTimeMs,
                      long elapsedRealtimeMs,
                      long loadDurationMs);

        /**
         * Called with a bandwidth sample.
         *
         * @param timeToLoadBytesMs The time taken to load the previous {@code mediaBytesLoaded}
         *                          of media samples.
         * @param mediaBytesLoaded The number of media bytes loaded.
         * @param bitrateEstimate The current bandwidth estimate, in bits per second.
         */
        void onBandwidthSample(int timeToLoadBytesMs,
                      long mediaBytesLoaded,
                      long bitrateEstimate);

        /**
         * Deprecated overload kept alongside the EventTime version; implementers must provide
         * both.
         */
        @Deprecated
        void onDroppedFrames(int count, long elapsedMs);

        /**
         * Called when frames are dropped.
         *
         * @param eventTime  The event time.
         * @param count  The number of dropped frames since the previous call to this method.
         * @param elapsedMs The duration in milliseconds over which the frames were dropped.
         */
        void onDroppedFrames(AnalyticsListener.EventTime eventTime, int count, long elapsedMs);
    }

}
