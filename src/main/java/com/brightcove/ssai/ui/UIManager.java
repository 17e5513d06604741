package com.brightcove.ssai.ui;

import android.view.View;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.mediacontroller.BrightcoveMediaController;
import com.brightcove.player.util.NumberUtil;
import com.brightcove.player.view.BaseVideoView;
import com.brightcove.ssai.R;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.ad.AdBreak;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.ad.AdPodListener;
import com.brightcove.ssai.timeline.TimelineManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad UI of a video view: it owns the handlers that rewrite the progress for the seek bar
 * ({@link ProgressUIHandler}), switch the media controller to the ad layout during each ad pod
 * and back after it ({@link ControlBarHandler}), and drive the skip button
 * ({@link SkipAdHandler}); it puts the ad markers on the controller's seek bar.
 */
@Emits(events = {})
@ListensFor(events = {"adProgress"})
public class UIManager extends AbstractComponent implements AdOverlayConfigListener, AdPodListener {

    private final BaseVideoView mBaseVideoView;
    private final TimelineManager mTimelineManager;
    private final ProgressUIHandler mProgressUIHandler;
    private final ControlBarHandler mControlBarHandler;
    private AdOverlayConfig mAdOverlayConfig = new AdOverlayConfig.Builder().build();
    // Bound to the ad layout while a pod plays; null otherwise.
    private SkipAdHandler mSkipAdHandler;

    public UIManager(BaseVideoView baseVideoView, TimelineManager timelineManager) {
        super(baseVideoView.getEventEmitter(), UIManager.class);
        mBaseVideoView = baseVideoView;
        mTimelineManager = timelineManager;
        mProgressUIHandler = new ProgressUIHandler(baseVideoView.getEventEmitter(), timelineManager);
        // No key dispatcher: during ads the keys reach the ad layout's views (the skip button) as usual.
        mControlBarHandler = new ControlBarHandler(null, baseVideoView.getEventEmitter());
        addListener("adProgress", this::onAdProgress);
    }

    /**
     * Puts markers at the given content positions (ms) on the seek bar of the default controller.
     */
    public void addAdMarkers(List<Long> adMarkerPositions) {
        for (Long position : adMarkerPositions) {
            getMediaController().getBrightcoveSeekBar().addMarker(NumberUtil.safeLongToInt(position));
        }
    }

    @Override
    public void onAdOverlayConfigChanged(AdOverlayConfig adOverlayConfig) {
        mAdOverlayConfig = adOverlayConfig;
        mControlBarHandler.onAdOverlayConfigChanged(adOverlayConfig);
        updateAdBreakDurationViews();
    }

    @Override
    public void onAdPodStarted(AdPod adPod) {
        // The controller shows the ad layout at once; its countdown and skip views are then bound.
        mControlBarHandler.onControlBarChange(true, adPod.getDuration(),
                mTimelineManager.getCurrentAbsolutePlayheadPosition() - adPod.getAbsoluteStartPosition(), true);
        View adView = getMediaController().getView();
        mControlBarHandler.updateAdDurationCountdown(adView);
        mSkipAdHandler = new SkipAdHandler(adView, eventEmitter);
        updateAdBreakDurationViews();
        updateAdViews(mTimelineManager.getCurrentAbsolutePlayheadPosition());
    }

    @Override
    public void onAdPodEnded(AdPod adPod) {
        mSkipAdHandler = null;
        long position = mTimelineManager.getTimeline()
                .getRelativePlayheadPosition(mTimelineManager.getCurrentAbsolutePlayheadPosition());
        mControlBarHandler.onControlBarChange(false, mTimelineManager.getContentLength(), position, false);
    }

    @Override
    public void removeListeners() {
        super.removeListeners();
        mProgressUIHandler.removeListeners();
        mControlBarHandler.removeListeners();
        getMediaController().getBrightcoveSeekBar().clearMarkers();
    }

    // "adProgress" carries the stitched position under originalPlayheadPositionLong.
    private void onAdProgress(Event event) {
        updateAdViews(event.getLongProperty("originalPlayheadPositionLong"));
    }

    private void updateAdViews(long absolutePosition) {
        AdPod adPod = mTimelineManager.getTimeline().getAdPodAt(absolutePosition);
        Ad<?> ad = adPod == null ? null : adPod.getAdAt(absolutePosition);
        if (ad == null || mSkipAdHandler == null) {
            return;
        }
        List<Ad<?>> ads = new ArrayList<>();
        for (AdBreak adBreak : adPod.getAdBreakList()) {
            ads.addAll(adBreak.getAdList());
        }
        mControlBarHandler.updateAdNumberCountdownMessage(ads.indexOf(ad) + 1, ads.size());
        mControlBarHandler.updateAdDurationCountdownMessage(ad.getAbsoluteEndPosition() - absolutePosition);
        mSkipAdHandler.updateSkipButton(ad, absolutePosition);
    }

    // The ad layout's seek bar and times show the ad break's progress.
    private void updateAdBreakDurationViews() {
        if (mSkipAdHandler != null) {
            int visibility = mAdOverlayConfig.isRemainingAdBreakDurationEnabled() ? View.VISIBLE : View.GONE;
            View adView = getMediaController().getView();
            adView.findViewById(R.id.seek_bar).setVisibility(visibility);
            adView.findViewById(R.id.current_time).setVisibility(visibility);
            adView.findViewById(R.id.end_time).setVisibility(visibility);
        }
    }

    private BrightcoveMediaController getMediaController() {
        return mBaseVideoView.getBrightcoveMediaController();
    }
}
