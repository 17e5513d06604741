package com.brightcove.ssai.timeline;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.view.BaseVideoView;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.ad.AdBreak;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.ad.AdPodListener;
import com.brightcove.ssai.player.PlaybackListener;
import com.brightcove.ssai.seek.LastAdSeekStrategy;
import com.brightcove.ssai.seek.NoAdSeekStrategy;
import com.brightcove.ssai.seek.SeekListener;
import com.brightcove.ssai.timeline.ticker.TickerObserver;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Timeline visor able to update our representation of the the playback position in terms of the
 * {@linkplain TimelineBlock}.
 * <p>
 * Interact with SeekBar. Attach to the SeekBar/Ads to handle the events properly.
 */
@Emits(events = "seekTo")
@ListensFor(events = "skipAd")
public class TimelineManager extends AbstractComponent implements TickerObserver, PlaybackListener {

    private static final long NON_STARTED_POSITION = -1L;

    private final BaseVideoView mBaseVideoView;

    private final Timeline mTimeline;

    /** Current absolute playhead position (the position in respect of the complete asset). */
    private long mAbsolutePlayheadPositionMs;

    /**
     * Set only by ticks, never by seeks issued here, so it keeps the last position actually played
     * while mAbsolutePlayheadPositionMs follows seek targets.
     */
    private long mPivoteStartPositionForSeeking;

    /** The current duration (relative to the current {@link TimelineBlock} type. */
    private long mCurrentRelativeDuration;

    /** Current relative playhead position (relative to the current {@link TimelineBlock} type. */
    private long mCurrentRelativePlayheadPosition;

    /** Flag indicating that the MediaPlayer is playing an ad block. */
    private boolean mIsPlayingAd;
    /**
     * When true, onAdPodEnded jumps to the saved seek target once the pod finishes.
     */
    private boolean mResumeVideoAfterPlayAd = false;

    /**
     * Insertion order gives notification order; duplicates are ignored.
     */
    private Set<AdPodListener> mAdPodListeners = new LinkedHashSet<>();
    private AdPod mSavedAdPod;

    /**
     * Seek target in content terms, reused to resume after a pod.
     */
    private long mRelativePositionOnDetectedSeekEvent = 0;
    /**
     * Pod crossed by a seek made while paused; it is played on the next onPlay.
     */
    private AdPod mAdPodCrossedBySeeking = null;

    private SeekListener seekListener = new SeekListener() {
        @Override
        public void onSeekTo(long relativeEndSeekPosition) {
            mRelativePositionOnDetectedSeekEvent = relativeEndSeekPosition;
            // With ads disabled, no pod is looked up and every seek goes straight through.
            AdPod adPod = mBaseVideoView.getPlaybackController().isAdsDisabled() ? null : getAdPodOnDetectedSeekEvent(relativeEndSeekPosition);

            // Playing and a pod was crossed: jump to the pod start and resume at the target after
            // it ends.
            if (mBaseVideoView.isPlaying() && adPod != null) {
                //play Ad case If video is playing and the seek crossed an Ad
                playAdPod(adPod.getAbsoluteStartPosition(), relativeEndSeekPosition);
            } else if (mBaseVideoView.isPlaying() && adPod == null) {
                //forward seeking case: If video is playing and the seek did NOT crossed an Ad - clear the Ad
                triggerSeekEvent(relativeEndSeekPosition);
                // A pending pod is dropped only when the seek lands before it. A later seek still
                // past it keeps it pending.
                if (mAdPodCrossedBySeeking != null && relativeEndSeekPosition < mAdPodCrossedBySeeking.getRelativeStartPosition()) {
                    mAdPodCrossedBySeeking = null;
                }
            } else if (!mBaseVideoView.isPlaying() && adPod != null) {

                //Video is on Pause, the seek crossed an Ad
                // Set the flag to signal we were on Ad playing before the seek
                mAdPodCrossedBySeeking = adPod;
                // While paused, the seek goes straight to the target and the crossed pod waits for
                // onPlay.
                triggerSeekEvent(relativeEndSeekPosition);
            } else if (!mBaseVideoView.isPlaying() && adPod == null) { // we stay on Pause and not first entering Ad
                triggerSeekEvent(relativeEndSeekPosition);
                if (mAdPodCrossedBySeeking != null && relativeEndSeekPosition < mAdPodCrossedBySeeking.getRelativeStartPosition()) {
                    mAdPodCrossedBySeeking = null;
                }
            }
        }

        @Override
        public void onSeekEnd() {
            //empty
        }
    };

    public TimelineManager(BaseVideoView baseVideoView, Timeline timeline) {
        super(baseVideoView.getEventEmitter(), TimelineManager.class);

        mBaseVideoView = baseVideoView;
        mTimeline = timeline;
        addListener("skipAd", new SkipAdHandler());
    }

    // --------------------------------------------------------------
    // Public getters

    /**
     * @return the current absolute playhead position (relative to the complete timeline).
     */
    public long getCurrentAbsolutePlayheadPosition() {
        return mAbsolutePlayheadPositionMs;
    }

    /**
     * @return the current duration (relative to the current {@link TimelineBlock} type.
     */
    public long getCurrentRelativeDuration() {
        return mCurrentRelativeDuration;
    }

    /**
     * @return current relative playhead position (relative to the current {@link TimelineBlock} type.
     */
    public long getCurrentRelativePlayheadPosition() {
        return mCurrentRelativePlayheadPosition;
    }

    /**
     * @return if the movie is playing an ad pod or not.
     */
    public boolean isPlayingAd() {
        return mIsPlayingAd;
    }

    public long getContentLength() {
        return mTimeline.getContentLength();
    }

    public long getTotalLength() {
        return mTimeline.getTotalLength();
    }

    /**
     * @return the related {@link AdPod} if there is one for the current playhead position. Null otherwise.
     */
    public AdPod getPlayingAdPod() {
        return mTimeline.getAdPodAt(mAbsolutePlayheadPositionMs);
    }

    /**
     * @return the related {@link Ad} if there is one for the current playhead position. Null otherwise.
     */
    public Ad getPlayingAd() {
        AdPod adPod = getPlayingAdPod();
        if (adPod != null) {
            AdBreak adBreak = adPod.getAdBreakAt(mAbsolutePlayheadPositionMs);
            if (adBreak != null) {
                return adBreak.getAdAt(mAbsolutePlayheadPositionMs);
            }
        }
        return null;
    }

    public Timeline getTimeline() {
        return mTimeline;
    }

    public SeekListener getSeekListener() {
        return seekListener;
    }

    // --------------------------------------------------------------
    // TickerObserver methods

    @Override
    public void onTick(long lastPlayheadPositionMillis, long currentPlayheadPositionMillis) {
        // Ticks past the total length are ignored, leaving the last state in place.
        if (currentPlayheadPositionMillis > mTimeline.getTotalLength()) { //if we are already after the end of the video, stay there
            return;
        }
        mPivoteStartPositionForSeeking = currentPlayheadPositionMillis;

        mAbsolutePlayheadPositionMs = currentPlayheadPositionMillis;
        if (mAbsolutePlayheadPositionMs > mTimeline.getTotalLength()) {
            mAbsolutePlayheadPositionMs = mTimeline.getTotalLength() - 1;
        }
        // Check if there is an ad or content block playing
        boolean isPlayingAd = mTimeline.isPlayingAd(mAbsolutePlayheadPositionMs);

        // Update ad block related fields
        updateAdState(isPlayingAd);

        // Update related values according to the block type (ad/content)
        long durationMs;

        // An ad uses its pod duration, or 0 if no pod is found. Content uses the full content
        // length.
        if (isPlayingAd) {
            AdPod adPod = mTimeline.getAdPodAt(mAbsolutePlayheadPositionMs);
            durationMs = adPod != null ? adPod.getDuration() : 0;
        } else {
            durationMs = mTimeline.getContentLength();
        }

        long progressMs = mTimeline.getRelativePlayheadPosition(mAbsolutePlayheadPositionMs);
        mCurrentRelativeDuration = durationMs;
        mCurrentRelativePlayheadPosition = progressMs;
    }

    // --------------------------------------------------------------
    // Seek helpers

    private void playAdPod(long adPosition, long relativePosition) {
        // Playing the pod now clears any pending one. The flag makes onAdPodEnded resume at the
        // target.
        mAdPodCrossedBySeeking = null;
        mResumeVideoAfterPlayAd = true;
        mAbsolutePlayheadPositionMs = adPosition;
        jumpTo(adPosition, relativePosition);
    }

    private void triggerSeekEvent(long position) {
        mResumeVideoAfterPlayAd = false;
        // Stored before the emit so the next seek measures from this target.
        mAbsolutePlayheadPositionMs = mTimeline.getAbsolutePlayheadPosition(position);
        jumpTo(mAbsolutePlayheadPositionMs, position);
    }

    private void jumpTo(long seekAbsolutePosition, long seekRelativePosition) {
        Map<String, Object> properties = new HashMap<>();
        // Both int and long forms are sent. The int cast wraps above Integer.MAX_VALUE ms. The
        // originalSeekPosition keys make SeekManager pass this event through.
        properties.put("seekPosition", (int) seekAbsolutePosition);
        properties.put("seekPositionLong", seekAbsolutePosition);
        properties.put("originalSeekPosition", (int) seekRelativePosition);
        properties.put("originalSeekPositionLong", seekRelativePosition);
        mBaseVideoView.getEventEmitter().emit("seekTo", properties);
    }

    private AdPod getAdPodOnDetectedSeekEvent(long relativePosition) {
        long absoluteStartPosition = mAbsolutePlayheadPositionMs == NON_STARTED_POSITION ? 0 : mAbsolutePlayheadPositionMs;
        long absoluteEndPosition = mTimeline.getAbsolutePlayheadPosition(relativePosition);
        // A target equal to the current position counts as backward.
        boolean isBackwardSeek = absoluteEndPosition <= absoluteStartPosition;
        if (mBaseVideoView.isPlaying() && !isBackwardSeek) {
            return new LastAdSeekStrategy().selectAdPods(mTimeline, absoluteStartPosition, absoluteEndPosition).poll();
        } else if (!mBaseVideoView.isPlaying() && !isBackwardSeek) {
            // Paused forward seek: pods are considered only if the target is not behind the last
            // ticked position.
            if (mPivoteStartPositionForSeeking <= absoluteEndPosition) {
                return new LastAdSeekStrategy().selectAdPods(mTimeline, absoluteStartPosition, absoluteEndPosition).poll();
            }
        } else if (!mBaseVideoView.isPlaying() && isBackwardSeek) {
            if (mPivoteStartPositionForSeeking <= absoluteEndPosition) {
                // The span starts at the last ticked position. Tick at 10000, paused seek to
                // 50000, then to 30000: backward from 50000, but pods in 10000–30000 are checked.
                return new LastAdSeekStrategy().selectAdPods(mTimeline, mPivoteStartPositionForSeeking, absoluteEndPosition).poll();
            }
        }
        // All other cases select no pod, so null is returned.
        return new NoAdSeekStrategy().selectAdPods(mTimeline, absoluteStartPosition, absoluteEndPosition).poll();
    }

    // ---------------------------------------------------------------------------------------------
    // AdPodListener management section

    /**
     * Add a new {@linkplain AdPodListener}.
     *
     * @param adPodListener {@linkplain AdPodListener} to be added.
     * @return true if the add operation succeeded. False otherwise.
     */
    public boolean addAdPodListener(AdPodListener adPodListener) {
        return mAdPodListeners.add(adPodListener);
    }

    /**
     * Remove an {@link AdPodListener}.
     *
     * @param adPodListener {@link AdPodListener} to be removed.
     * @return true if the remove operation succeeded. False otherwise.
     */
    public boolean removeAdPodListener(AdPodListener adPodListener) {
        return mAdPodListeners.remove(adPodListener);
    }

    /**
     * Remove all the installed {@linkplain AdPodListener}s.
     */
    public void removeAllAdPodListeners() {
        mAdPodListeners.clear();
    }

    private void onAdPodStarted(AdPod adPod) {
        for (AdPodListener listener : mAdPodListeners) {
            listener.onAdPodStarted(adPod);
        }
    }

    private void onAdPodEnded(AdPod adPod) {
        for (AdPodListener listener : mAdPodListeners) {
            listener.onAdPodEnded(adPod);
        }
        // Resumes only when the pod was entered through playAdPod, then clears the flag so it
        // happens once.
        if (mResumeVideoAfterPlayAd) {
            jumpTo(mTimeline.getAbsolutePlayheadPosition(mRelativePositionOnDetectedSeekEvent), mRelativePositionOnDetectedSeekEvent);
            mResumeVideoAfterPlayAd = false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // PlaybackListener implementation

    @Override
    public void onPlay(long playheadPosition) {
        // Play the ad pod crossed by a seek made while the video was paused
        if (mAdPodCrossedBySeeking != null) {
            // Plays the pod crossed while paused, then resumes at the saved seek target.
            playAdPod(mAdPodCrossedBySeeking.getAbsoluteStartPosition(), mRelativePositionOnDetectedSeekEvent);
        }
    }

    @Override
    public void onPause(long playheadPosition) {

    }

    @Override
    public void onComplete(long duration) {
        // Forces the ad state off; onAdPodEnded fires only if an ad was in progress.
        updateAdState(false);
    }

    // ---------------------------------------------------------------------------------------------
    // Private updating methods

    /**
     * Update {@link #mIsPlayingAd} flag and the {@link #mSavedAdPod}. If the next state is
     * on AdBlock playing {@link #mSavedAdPod} is updated before notifying the listeners.
     * When on the content playback {@link #mSavedAdPod} is set to null.
     *
     * @param isPlayingAd the next playing ad state.
     */
    private void updateAdState(boolean isPlayingAd) {
        // Show/hide ads
        if (mIsPlayingAd != isPlayingAd) {
            mIsPlayingAd = isPlayingAd;

            if (isPlayingAd) {
                mSavedAdPod = mTimeline.getAdPodAt(mAbsolutePlayheadPositionMs);
                onAdPodStarted(mSavedAdPod);
            } else {
                // Listeners get the pod saved at start, since the playhead may already be outside
                // it.
                onAdPodEnded(mSavedAdPod);
                mSavedAdPod = null;
            }
        }
    }

    /**
     * Restore all fields of this {@link TimelineManager}.
     */
    public void reset() {
        mAbsolutePlayheadPositionMs = 0;
        mPivoteStartPositionForSeeking = 0;
        mIsPlayingAd = false;
        mResumeVideoAfterPlayAd = false;
        mCurrentRelativeDuration = 0;
        mCurrentRelativePlayheadPosition = 0;
        mSavedAdPod = null;
        mRelativePositionOnDetectedSeekEvent = 0;
        mAdPodCrossedBySeeking = null;
        // Ad pod listeners and the skipAd listener are removed as well; the seek listener object
        // is kept.
        removeAllAdPodListeners();
        removeListeners();
    }

    // ---------------------------------------------------------------------------------------------
    // Inner class
    private class SkipAdHandler implements EventListener {

        @Override
        public void processEvent(Event event) {
            // The long key is preferred; the int key is read only when it is absent.
            long seekPosition = event.getProperties().containsKey("seekPositionLong") ? event.getLongProperty("seekPositionLong") : event.getIntegerProperty("seekPosition");
            // -1 means no seek position, and the event is ignored.
            if (seekPosition != -1) {
                // The position is used as absolute, and its content position fills
                // originalSeekPosition.
                jumpTo(seekPosition, mTimeline.getContentPlayheadPosition(seekPosition));
            }
        }
    }
}
