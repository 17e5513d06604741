/*
 * Attaches server-side ad insertion to a video view. Each processVideo overload resets the
 * component, then hands its input to the video processor, or to a live orchestrator for live SSAI
 * streams. Both report back through the one shared ssaiProxyCallback. On success the callback
 * builds the timeline, UI, tracking and seek objects, registers them on the ticker, adds the
 * returned video to the view and emits "adDataReady". Failures become "error" events.
 * removeListeners tears the per-video objects down, and init must then re-register the ticker
 * event observer, which is why reset runs both in that order.
 */
package com.brightcove.ssai;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;

import com.brightcove.player.controller.SourceSelector;
import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.metadata.TextInformationFrameListener;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.HttpRequestConfig;
import com.brightcove.player.network.HttpService;
import com.brightcove.player.util.Convert;
import com.brightcove.player.util.VideoUtil;
import com.brightcove.player.view.BaseVideoView;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.ad.TrackingType;
import com.brightcove.ssai.controller.SSAISourceSelector;
import com.brightcove.ssai.data.model.SSAIWrapper;
import com.brightcove.ssai.data.source.SSAICallback;
import com.brightcove.ssai.live.LiveVideoOrchestrator;
import com.brightcove.ssai.seek.SeekManager;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.timeline.TimelineManager;
import com.brightcove.ssai.timeline.block.TimelineBlock;
import com.brightcove.ssai.timeline.ticker.Ticker;
import com.brightcove.ssai.timeline.ticker.TickerFactory;
import com.brightcove.ssai.tracking.RemoteTrackerDatasource;
import com.brightcove.ssai.tracking.TrackingEvent;
import com.brightcove.ssai.tracking.timed.TimedTracker;
import com.brightcove.ssai.tracking.timed.Triggers;
import com.brightcove.ssai.tracking.ui.UiTimedTracker;
import com.brightcove.ssai.ui.AdOverlayConfig;
import com.brightcove.ssai.ui.CompanionAdHandler;
import com.brightcove.ssai.ui.UIManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The annotations declare to the event framework which events the component handles and which it
 * may emit.
 */
@ListensFor(events = {
        "didSetSource",
        "didSelectSource" })
@Emits(events = {
        "adDataReady",
        "error" })
public class SSAIComponent extends AbstractComponent {

    private static final String TAG = SSAIComponent.class.getSimpleName();

    private BaseVideoView mBaseVideoView;
    private HttpService mHttpService;
    // One ticker is shared by every per-video observer; it lives as long as the component, while
    // the observers are replaced on each processVideo call.
    private Ticker mTicker;
    private TickerEventHandler mTickerEventHandler;
    private EventHandler mEventHandler;
    private StartEndAdBreakEmitter mStartEndAdBreakEmitter;
    private StartEndAdEmitter mStartEndAdEmitter;
    private StartEndLinearEmitter mStartEndLinearEmitter;
    private UiTimedTracker mUiTimedTracker;
    // The source selector is installed on the view only for non-dynamic timelines, just before the
    // SSAI video is added.
    private SSAISourceSelector mSSAISourceSelector;
    private SSAIVideoProcessor mSSAIVideoProcessor;
    private CompanionAdHandler mCompanionAdHandler;
    private TimelineManager mTimelineManager;
    private UIManager mUIManager;
    // This is non-null only while a live video is being handled; the success callback reads it to
    // choose between live-driven and fixed overlay and tracking configuration.
    private LiveVideoOrchestrator mLiveVideoOrchestrator;
    private SeekManager mSeekManager;

    // Uses the default HttpService timeouts. The "completed" listener is registered once for the
    // component's lifetime, not per video, so onCompleteEvent must cope with the per-video fields
    // being null.
    public SSAIComponent(Context context, BaseVideoView baseVideoView) {
        super(baseVideoView.getEventEmitter(), SSAIComponent.class);

        mBaseVideoView = baseVideoView;
        mHttpService = new HttpService();
        mTicker = TickerFactory.createTicker(baseVideoView);
        mTickerEventHandler = new TickerEventHandler(this.eventEmitter, mTicker);
        EventEmitter eventEmitter = baseVideoView.getEventEmitter();
        mSSAISourceSelector = new SSAISourceSelector();
        mSSAIVideoProcessor = new SSAIVideoProcessor();
        mCompanionAdHandler = new CompanionAdHandler(context, eventEmitter);

        mBaseVideoView.getEventEmitter().on("completed", this::onCompleteEvent);

        init();
    }

    // Same wiring as the other constructor, but the timeouts reach both the tracking HttpService
    // and the video processor.
    public SSAIComponent(Context context, BaseVideoView baseVideoView, int connectTimeout, int readTimeout) {
        super(baseVideoView.getEventEmitter(), SSAIComponent.class);

        mBaseVideoView = baseVideoView;
        mHttpService = new HttpService(connectTimeout, readTimeout);
        mTicker = TickerFactory.createTicker(baseVideoView);
        mTickerEventHandler = new TickerEventHandler(this.eventEmitter, mTicker);
        EventEmitter eventEmitter = baseVideoView.getEventEmitter();
        mSSAISourceSelector = new SSAISourceSelector();
        mSSAIVideoProcessor = new SSAIVideoProcessor(connectTimeout, readTimeout);
        mCompanionAdHandler = new CompanionAdHandler(context, eventEmitter);
        mBaseVideoView.getEventEmitter().on("completed", this::onCompleteEvent);
        init();
    }

    /**
     * Retrieves and translates an ad response into a timeline and saves the result to the callback.
     *
     * @param video the video to retrieve the ad response and translate it into a timeline
     */
    public void processVideo(Video video) {
        Objects.requireNonNull(video);

        // Resetting first drops observers and listeners left from a previous video, before any new
        // request can call back into the shared callback.
        reset();

        // The refresh is asynchronous and re-enters this method with updated sources; returning
        // here stops a request from going out with the stale manifest.
        if (!VideoUtil.isManifestTtlValid(video)) {
            // The manifest has probably expired, so try to refresh the manifest and set the new
            // one to the video. Then the processVideo method will again be called.
            attemptToRefreshVideo(video);
            return;
        }

        if (SSAILiveDetector.isLive(video)) {
            try {
                // The orchestrator is given the shared callback. It is assigned before that
                // callback fires, so onSuccess sees it non-null and subscribes the UI manager and
                // tracker to live config changes.
                mLiveVideoOrchestrator =
                        new LiveVideoOrchestrator(mBaseVideoView,
                                                  video,
                                                  ssaiProxyCallback);
                Log.v(TAG, "Ending SSAIComponent try for mLiveVideoOrchestrator in processVideo(video)");
            }
            catch (Exception e) {
                // A failed orchestrator construction leaves the field null, since reset already
                // cleared it, and is reported only as an "error" event.
                emitErrorEvent(e.getMessage(), e);
            }
        }
        else {
            Log.v(TAG, "Starting SSAIComponent mSSAIVideoProcessor requestSSAI call in processVideo(video)");
            mSSAIVideoProcessor.requestAdData(video, mSSAISourceSelector, ssaiProxyCallback);
            Log.v(TAG, "Ending SSAIComponent mSSAIVideoProcessor requestSSAI call in processVideo(video)");
        }
    }

    /**
     * Retrieves and translates an ad response into a timeline and saves the result to the callback.
     *
     * @param adData the ad data string to retrieve the ad response and translate it into a timeline
     */
    public void processVideo(String adData) {
        // Parsing decides the route: a string that URI.create accepts is fetched as a remote
        // ad-data URI. A string it rejects throws IllegalArgumentException, which the last catch
        // turns into a raw ad-data request with no license URL.
        try {
            reset();

            // We can simply check if this is a URI first
            if (URI.create(adData) != null) {
                // a Remote URL
                mSSAIVideoProcessor.requestAdData(new URI(adData), ssaiProxyCallback);
            }
            else {
                // not a URI, so pass the ad data on without a license URL
                processVideo(adData, null);
            }
        } catch (URISyntaxException e) {
            emitErrorEvent(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            // not a valid uri, continue on
            processVideo(adData, null);
        }
    }

    /**
     * Retrieves and translates an ad response into a timeline and saves the result to the callback.
     *
     * @param adData the ad data string to retrieve the ad response and translate it into a timeline
     * @param remoteLicenseUrl the url for the remote license file
     */
    public void processVideo(String adData, String remoteLicenseUrl) {
        // This overload resets too because it can be called directly, not only through the
        // single-string overload.
        reset();

        mSSAIVideoProcessor.requestAdData(adData, remoteLicenseUrl, ssaiProxyCallback);
    }

    /**
     * Attempts to refresh the video's manifest through the Catalog.
     *
     * @param videoToRefresh The Video object to refresh.
     */
    private void attemptToRefreshVideo(final Video videoToRefresh) {
        // The listener updates the original Video in place rather than swapping objects. It stamps
        // "manifestTimestamp" with the current time, replaces all source collections with the
        // refreshed ones, and then processes the video again.
        VideoListener videoListener = new VideoListener() {
            @Override
            public void onVideo(Video refreshedVideo) {
                videoToRefresh.getProperties().put("manifestTimestamp", System.currentTimeMillis());
                videoToRefresh.getSourceCollections().clear();
                videoToRefresh.getSourceCollections().putAll(refreshedVideo.getSourceCollections());
                if (videoToRefresh.getProperties().containsKey("preferredDeliveryType")) {
                    // The copied collections are unfiltered, so a stored preferred delivery type
                    // is applied again before reprocessing.
                    VideoUtil.filterSourcesOnDeliveryType(videoToRefresh, (DeliveryType) videoToRefresh.getProperties().get("preferredDeliveryType"));
                }

                processVideo(videoToRefresh);
            }
        };

        Catalog catalog = Catalog.getInstance();
        HttpRequestConfig httpRequestConfig = HttpRequestConfig.getInstance();
        // Without a Catalog no refresh is possible. An "error" is emitted, with "errorExtra" added
        // when the request config equals the empty one, and the video is not processed.
        if (catalog == null) {
            Log.e(TAG, "Catalog object is null. A non-null Catalog object is required.");
            Map<String, Object> properties = new HashMap<>();
            properties.put("errorMessage", "Catalog object is null. A non-null Catalog object is required.");
            if(httpRequestConfig.equals(HttpRequestConfig.empty())) {
                Log.i(TAG, "HttpRequestConfig object is empty.");
                properties.put("errorExtra", "HttpRequestConfig object is empty.");
            }
            eventEmitter.emit("error", properties);
            return;
        }
        // Lookup by video ID takes precedence. The reference ID is used only when the ID is empty,
        // and with neither one an "error" is emitted and nothing is processed.
        if (!TextUtils.isEmpty(videoToRefresh.getId())) {
            catalog.findVideoByID(videoToRefresh.getId(), httpRequestConfig, videoListener);
        } else if (!TextUtils.isEmpty(videoToRefresh.getReferenceId())) {
            catalog.findVideoByReferenceID(videoToRefresh.getReferenceId(), httpRequestConfig, videoListener);
        } else {
            Log.e(TAG, "Either a Video ID or Reference ID property is required.");
            Map<String, Object> properties = new HashMap<>();
            properties.put("errorMessage", "Either a Video ID or Reference ID property is required.");
            eventEmitter.emit("error", properties);
        }
    }

    /**
     * Updates the ad targeting values for the next ad request.
     *
     * @param adTargetingValues the ad targeting values for the next ad request.
     */
    public void updateAdTargetingValues(Map<String, String> adTargetingValues) {
        Objects.requireNonNull(adTargetingValues);

        // The values are only stored for the processor's next ad request; no request is made here.
        mSSAIVideoProcessor.updateAdTargetingValues(adTargetingValues);
    }

    // Shared by all processVideo paths and the live orchestrator. onSuccess relies on reset having
    // cleared the previous video's objects, because it overwrites every per-video field.
    private SSAICallback<Pair<SSAIWrapper, Timeline>> ssaiProxyCallback = new SSAICallback<Pair<SSAIWrapper, Timeline>>() {
        @Override
        public void onSuccess(Pair<SSAIWrapper, Timeline> ssaiTimelinePair) {
            SSAIWrapper ssaiWrapper = ssaiTimelinePair.first;
            Timeline timeline = ssaiTimelinePair.second;

            // A dynamic timeline keeps the view's current source selector; every other type
            // temporarily switches to the SSAI selector further down.
            boolean dynamic = ssaiWrapper.getTimelineType() == Timeline.Type.DYNAMIC;

            mTimelineManager = new TimelineManager(mBaseVideoView, timeline);
            mUIManager = new UIManager(mBaseVideoView, mTimelineManager);
            mEventHandler = new EventHandler(eventEmitter, mTimelineManager);
            mStartEndAdBreakEmitter = StartEndAdBreakEmitter.create(mBaseVideoView.getEventEmitter(), timeline);
            mStartEndAdEmitter = StartEndAdEmitter.create(mBaseVideoView.getEventEmitter(), timeline);
            mStartEndLinearEmitter = StartEndLinearEmitter.create(mBaseVideoView.getEventEmitter(), timeline);

            // Tracking beacons are sent through the component's HttpService, so the constructor
            // timeouts apply to them too.
            TimedTracker timedTracker = TimedTracker.create(timeline,
                    RemoteTrackerDatasource.create(mHttpService),
                    Triggers.create(mBaseVideoView.getEventEmitter()));
            mUiTimedTracker = UiTimedTracker.create(getEventEmitter(), timedTracker);

            // Start observers go in break, ad, linear order, then the timed tracker, then end
            // observers in the mirrored linear, ad, break order; new observers should keep this
            // nesting.
            mTicker.registerObserver(mStartEndAdBreakEmitter.getStartAdBreakTickerObserver());
            mTicker.registerObserver(mStartEndAdEmitter.getStartAdTickerObserver());
            mTicker.registerObserver(mStartEndLinearEmitter.getStartLinearTickerObserver());
            mTicker.registerObserver(mUiTimedTracker.getTimedTracker());
            mTicker.registerObserver(mStartEndLinearEmitter.getEndLinearTickerObserver());
            mTicker.registerObserver(mStartEndAdEmitter.getEndAdTickerObserver());
            mTicker.registerObserver(mStartEndAdBreakEmitter.getEndAdBreakTickerObserver());

            // For live streams the overlay and tracking settings arrive from the orchestrator over
            // time. For other streams a fixed config enabling all three remaining-ad displays is
            // applied once.
            if (mLiveVideoOrchestrator != null) {
                mLiveVideoOrchestrator.addAdOverlayConfigListener(mUIManager);
                mLiveVideoOrchestrator.addTrackingConfigListener(timedTracker);
            }
            else {
                AdOverlayConfig adOverlayConfig = new AdOverlayConfig.Builder()
                        .setRemainingAdBreakDurationEnabled(true)
                        .setNumberOfRemainingAdsEnabled(true)
                        .setRemainingAdDurationEnabled(true)
                        .build();
                mUIManager.onAdOverlayConfigChanged(adOverlayConfig);
            }

            // Seeks are checked against the timeline and forwarded to the timeline manager's
            // listener.
            mSeekManager = new SeekManager(mBaseVideoView.getEventEmitter(), timeline);
            mSeekManager.addSeekListener(mTimelineManager.getSeekListener());

            // The timeline manager and the event handler are wired both ways: pod changes reach
            // the UI and the event handler, and playback events reach the timeline manager.
            mTimelineManager.addAdPodListener(mUIManager);
            mTimelineManager.addAdPodListener(mEventHandler);
            mEventHandler.addPlaybackListener(mTimelineManager);

            if (!dynamic) {
                // we need to reset the source selector back to the default
                // after a didSelectSource event is fired
                SourceSelector defaultSourceSelector = mBaseVideoView.getSourceController().getSourceSelector();
                addOnceListener(
                        "didSelectSource",
                        event -> mBaseVideoView.getSourceController().setSourceSelector(defaultSourceSelector)
                );
            }

            mTicker.registerObserver(mTimelineManager);

            if (!dynamic) {
                // use the SSAI source selector for the next source selection
                mBaseVideoView.getSourceController().setSourceSelector(mSSAISourceSelector);
            }
            mBaseVideoView.add(ssaiWrapper.getVideo());
            mUIManager.addAdMarkers(timeline.getAdMarkerPositions());

            // Listeners of "adDataReady" receive both the raw VMAP response and the timeline built
            // from it.
            Map<String, Object> eventProperties = new HashMap<>();
            eventProperties.put("vmapResponse", ssaiWrapper.getVMAP());
            eventProperties.put("vmapTimeline", timeline);

            eventEmitter.emit("adDataReady", eventProperties);
        }

        @Override
        public void onError(Throwable throwable) {
            Map<String, Object> eventProperties = new HashMap<>();
            // The throwable's message is prefixed so the error can be told apart from other
            // "error" events; the throwable itself is attached under "error".
            eventProperties.put("errorMessage", "Error processing video " + throwable.getMessage());
            eventProperties.put("error", throwable);

            eventEmitter.emit("error", eventProperties);
        }
    };

    // Builds the same "errorMessage" and "error" property pair as the callback's onError, but
    // without the prefix.
    private void emitErrorEvent(String errorMessage, Throwable e) {
        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("errorMessage", errorMessage);
        eventProperties.put("error", e);
        eventEmitter.emit("error", eventProperties);
    }

    /**
     * Add a companion container
     * @param adContainer the view group that holds companion ads
     */
    public void addCompanionContainer(ViewGroup adContainer) {
        mCompanionAdHandler.addCompanionContainer(adContainer);
    }

    /**
     * Clear all companion containers
     */
    public void clearCompanionContainers() {
        mCompanionAdHandler.clearCompanionContainers();
    }

    @Override
    public void removeListeners() {
        // Resetting the ticker also drops the ticker event observer registered by init, so callers
        // that keep using the component must call init again, as reset does.
        mTicker.reset();

        // Each object is released and nulled only if present, so calling this before any success,
        // or twice, is harmless. Nulling mUiTimedTracker also makes onCompleteEvent a no-op.
        if (mUiTimedTracker != null) {
            mUiTimedTracker.removeListeners();
            mUiTimedTracker = null;
        }
        if (mStartEndLinearEmitter != null) {
            mStartEndLinearEmitter.removeListeners();
            mStartEndLinearEmitter = null;
        }
        if (mStartEndAdEmitter != null) {
            mStartEndAdEmitter.removeListeners();
            mStartEndAdEmitter = null;
        }
        if (mStartEndAdBreakEmitter != null) {
            mStartEndAdBreakEmitter.removeListeners();
            mStartEndAdBreakEmitter = null;
        }
        if (mTimelineManager != null) {
            mTimelineManager.reset();
            mTimelineManager = null;
        }
        if (mUIManager != null) {
            mUIManager.removeListeners();
            mUIManager = null;
        }
        if (mEventHandler != null) {
            mEventHandler.removeListeners();
            mEventHandler = null;
        }
        if (mSeekManager != null) {
            mSeekManager.removeListeners();
            mSeekManager = null;
        }

        // All config listeners are detached first, so the orchestrator holds no references to the
        // UI manager or tracker that were just released.
        if (mLiveVideoOrchestrator != null) {
            mLiveVideoOrchestrator.removeAllAdOverlayConfigListeners();
            mLiveVideoOrchestrator.removeAllTrackingConfigListeners();
            mLiveVideoOrchestrator.removeListeners();
            mLiveVideoOrchestrator = null;
        }
    }

    private void init() {
        mTicker.registerObserver(mTickerEventHandler.getTickerEventObserver());
    }

    private void reset() {
        // Text-information-frame handling on the display is switched off before teardown; this
        // runs for every new video.
        mBaseVideoView.getVideoDisplay().setTextInformationFrameListener(TextInformationFrameListener.DISABLED);
        removeListeners();
        init();
    }

    /**
     *  Check to make sure tracking COMPLETE event isn't missing for streams where video duration != ad duration
     */
    private void onCompleteEvent(Event event) {
        if (mUiTimedTracker != null) {
            TimedTracker timedTracker = (TimedTracker) mUiTimedTracker.getTimedTracker();
            if (timedTracker != null) {
                // Convert.toLong turns the completion event's "playheadPositionLong" property into
                // the position used for the timeline lookup.
                long playHeadPosition = Convert.toLong(event.properties.get("playheadPositionLong"));
                Timeline timeline = timedTracker.getTimeline();
                // A null block or a content block means playback did not end inside an ad, so
                // nothing is emitted.
                TimelineBlock timelineBlock = timeline.getTimelineBlockAt(playHeadPosition);
                if (timelineBlock != null && timelineBlock.isAd()) {
                    long absoluteAdPodEnd = timelineBlock.getAdPod().getAbsoluteEndPosition();
                    if (absoluteAdPodEnd > playHeadPosition) {
                        Log.w(TAG, "The absolute end position of the ad is longer than the actual video duration");
                        Ad<?> ad = timelineBlock.getAdPod().getAdAt(playHeadPosition);
                        if (ad != null) {
                            List<TrackingEvent> trackingEvents = ad.getCreativeTrackingEvents(TrackingType.COMPLETE, Ad.Type.LINEAR);
                            // Only linear-creative COMPLETE events of the ad at the final playhead
                            // are sent, through the same Triggers path the timed tracker uses.
                            Triggers.emitTrackingEvent(mBaseVideoView.getEventEmitter(), trackingEvents, ad, TrackingType.COMPLETE);
                            Map<String, Object> map = new HashMap<>();
                            map.put("vastAd", ad.getRawAd());
                            mBaseVideoView.getEventEmitter().emit("endAd", map);
                        }
                    }
                }
            }
        }
    }
}
