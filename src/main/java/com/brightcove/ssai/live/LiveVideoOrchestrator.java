package com.brightcove.ssai.live;

import android.util.Log;
import android.util.Pair;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.Video;
import com.brightcove.player.util.Objects;
import com.brightcove.player.view.BaseVideoView;
import com.brightcove.ssai.data.model.SSAIWrapper;
import com.brightcove.ssai.data.source.SSAICallback;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.timeline.TimelineFactory;
import com.brightcove.ssai.tracking.TrackingConfig;
import com.brightcove.ssai.tracking.TrackingConfigListener;
import com.brightcove.ssai.ui.AdOverlayConfig;
import com.brightcove.ssai.ui.AdOverlayConfigListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Orchestrator for a {@link com.brightcove.player.model.Video} that contains linear-based SSAI.
 * The <code>LiveVideoOrchestrator</code> will manage a dynamic {@link Timeline} and
 * parse ID3 Frame data, notifying registered listeners of that data.
 */
@Emits(events = {})
@ListensFor(events = {"videoDurationChanged", "stop"})
public class LiveVideoOrchestrator extends AbstractComponent {

    private static final String TAG = LiveVideoOrchestrator.class.getSimpleName();

    // These are hash sets, so a listener added twice is kept once and add returns false.
    // Notification order is not defined.
    private final Set<AdOverlayConfigListener> mAdOverlayConfigListeners = new HashSet<>();
    private final Set<TrackingConfigListener> mTrackingConfigListeners = new HashSet<>();

    private final Timeline mTimeline;

    /**
     * Creates a new <code>LiveVideoOrchestrator</code> object on the provided {@link BaseVideoView}
     * and provided {@link com.brightcove.player.model.Video} data.
     *
     * @param baseVideoView The {@link BaseVideoView} to register this <code>LiveVideoOrchestrator</code>
     *                      to so that it will listen for interesting events.
     * @param video The {@link com.brightcove.player.model.Video} to create a Timeline from
     * @param timelineCreatedCallback A callback that will be ran once the Timeline has been created
     */
    public LiveVideoOrchestrator(BaseVideoView baseVideoView, Video video,
                                 SSAICallback<Pair<SSAIWrapper, Timeline>> timelineCreatedCallback) throws Exception {
        super(baseVideoView.getEventEmitter(), LiveVideoOrchestrator.class);

        addListener("videoDurationChanged", event -> {
            if (event.properties.containsKey("durationLong")
                    && event.properties.containsKey("minPositionLong")) {

                // Prefer the long-valued properties when both durationLong and minPositionLong are
                // present. Otherwise fall back to the older duration, minPosition and
                // liveWindowDuration properties, where the last two are read as integers and
                // widened.
                updateTimeline(event.getLongProperty("durationLong"),
                        event.getLongProperty("minPositionLong"),
                        event.getLongProperty("liveWindowDurationLong"));
            } else {
                updateTimeline(event.getLongProperty("duration"),
                        event.getIntegerProperty("minPosition"),
                        event.getIntegerProperty("liveWindowDuration"));
            }
        });

        SSAIWrapper ssaiWrapper = SSAIWrapper.createWithDynamicTimeline(video);
        mTimeline = TimelineFactory.create(ssaiWrapper);
        // The mapper and the processor share this timeline, so pods found in ID3 data are reported
        // to the same instance that receives window updates. The mapper reads the view's playhead
        // when a frame arrives.
        TimedAdPodMapper timedAdPodMapper = new TimedAdPodMapper(mTimeline, baseVideoView);
        ID3AdMetadataProcessor id3AdMetadataProcessor =
                new ID3AdMetadataProcessor(timedAdPodMapper, mTimeline::notifyTimedAdPodFound,
                        adOverlayConfig -> onAdOverlayConfigChanged(adOverlayConfig),
                        trackingConfig -> onTrackingConfigChanged(trackingConfig));

        // ID3 text frames from the display feed the processor. Its overlay and tracking callbacks
        // fan out to the listener sets below.
        baseVideoView.getVideoDisplay().setTextInformationFrameListener(id3AdMetadataProcessor);

        // Deliver the wrapper and timeline on the view's thread.
        final Pair<SSAIWrapper, Timeline> ssaiWrapperAndTimelinePair =
                Pair.create(ssaiWrapper, mTimeline);
        // Posting means the callback runs only after this constructor has returned, so the caller
        // sees a fully built orchestrator and can register listeners first.
        baseVideoView.post(() -> timelineCreatedCallback.onSuccess(ssaiWrapperAndTimelinePair));

        // A stop clears the timeline's state, so a later session rebuilds it from fresh ID3 frames
        // and duration events.
        addListener("stop", event -> mTimeline.reset());
    }

    private void updateTimeline(long duration, long minPosition, long liveWindowDuration) {
        long maxPosition;
        String maxPositionLog;

        // A duration of -1 means it is unknown, so the window is derived from the live window.
        if (duration != -1L) {
            // A known duration pins the window to [0, duration] and ignores the reported
            // minPosition. For example, a duration of 60000 gives the window 0 to 60000.
            minPosition = 0;
            maxPosition = duration;
            maxPositionLog = String.format("duration: maxPosition: %s duration: %s", maxPosition, duration);
        } else {
            // Without a duration, the window slides. For example, a minPosition of 30000 and a
            // live window of 120000 give the window 30000 to 150000.
            maxPosition = minPosition + liveWindowDuration;
            maxPositionLog = String.format("minPosition + windowDuration: minPosition %s maxPosition %s windowDuration %s", minPosition, maxPosition, liveWindowDuration);
        }

        Log.d(TAG, String.format("updateTimeline - setting maxPosition to %s", maxPositionLog));
        mTimeline.updatePlayableWindow(minPosition, maxPosition);
    }

    /**
     * Adds an {@link AdOverlayConfigListener} to get callbacks whenever this plugin emits an
     * {@link AdOverlayConfig} object.
     *
     * @param adOverlayConfigListener The {@link AdOverlayConfigListener} to notify when an
     *                                {@link AdOverlayConfig} is emitted.
     * @return True if successfully added, and false otherwise.
     */
    public boolean addAdOverlayConfigListener(
            AdOverlayConfigListener adOverlayConfigListener) {
        // A null listener is rejected with an exception instead of being stored in the set.
        Objects.requireNonNull(adOverlayConfigListener, "AdOverlayConfigListener must not be null");

        return mAdOverlayConfigListeners.add(adOverlayConfigListener);
    }

    /**
     * Removes an {@link AdOverlayConfigListener} from get callbacks whenever this plugin emits an
     * {@link AdOverlayConfig} object.
     *
     * @param adOverlayConfigListener The {@link AdOverlayConfigListener} to stop notifying when an
     *                                {@link AdOverlayConfig} is emitted.
     * @return True if successfully removed, and false otherwise.
     */
    public boolean removeAdOverlayConfigListener(
            AdOverlayConfigListener adOverlayConfigListener) {
        Objects.requireNonNull(adOverlayConfigListener, "AdOverlayConfigListener must not be null");

        return mAdOverlayConfigListeners.remove(adOverlayConfigListener);
    }

    /**
     * Removes all {@link AdOverlayConfigListener}s from getting callbacks whenever this plugin
     * emits an {@link AdOverlayConfig} object.
     */
    public void removeAllAdOverlayConfigListeners() {
        mAdOverlayConfigListeners.clear();
    }

    private void onAdOverlayConfigChanged(AdOverlayConfig adOverlayConfig) {
        // This loop walks the live set. A listener that adds or removes overlay listeners from
        // inside its callback changes the set mid-iteration.
        for (AdOverlayConfigListener adOverlayConfigListener : mAdOverlayConfigListeners) {
            adOverlayConfigListener.onAdOverlayConfigChanged(adOverlayConfig);
        }
    }

    /**
     * Adds a {@link TrackingConfigListener} to get callbacks whenever this plugin emits a {@link
     * TrackingConfig} object.
     *
     * @param trackingConfigListener The {@link TrackingConfigListener} to notify when a {@link
     * TrackingConfig} is emitted.
     * @return True if successfully added, and false otherwise.
     */
    public boolean addTrackingConfigListener(
            TrackingConfigListener trackingConfigListener) {
        // A null listener is rejected with an exception instead of being stored in the set.
        Objects.requireNonNull(trackingConfigListener, "TrackingConfigListener must not be null");

        return mTrackingConfigListeners.add(trackingConfigListener);
    }

    /**
     * Removes a {@link TrackingConfigListener} from getting callbacks whenever this plugin emits a
     * {@link TrackingConfig} object.
     *
     * @param trackingConfigListener The {@link TrackingConfigListener} to stop notifying when a
     * {@link TrackingConfig} is emitted.
     * @return True if successfully removed, and false otherwise.
     */
    public boolean removeTrackingConfigListener(
            TrackingConfigListener trackingConfigListener) {
        Objects.requireNonNull(trackingConfigListener, "TrackingConfigListener must not be null");

        return mTrackingConfigListeners.remove(trackingConfigListener);
    }

    /**
     * Removes all {@link TrackingConfigListener}s from getting callbacks whenever this plugin emits
     * a {@link TrackingConfig} object.
     */
    public void removeAllTrackingConfigListeners() {
        mTrackingConfigListeners.clear();
    }

    private void onTrackingConfigChanged(TrackingConfig trackingConfig) {
        // This loop walks the live set. A listener that adds or removes tracking listeners from
        // inside its callback changes the set mid-iteration.
        for (TrackingConfigListener trackingConfigListener : mTrackingConfigListeners) {
            trackingConfigListener.onTrackingConfigChanged(trackingConfig);
        }
    }
}
