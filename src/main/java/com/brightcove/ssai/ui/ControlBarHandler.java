package com.brightcove.ssai.ui;

import android.view.View;
import android.widget.TextView;

import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.mediacontroller.MediaControllerConfig;
import com.brightcove.player.mediacontroller.MediaControllerKeyDispatcher;
import com.brightcove.player.util.StringUtil;
import com.brightcove.ssai.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for the logic of changing the controls in the {@link MediaController}.
 * This class is handles checks to see if an ad is playing or not and configures the
 * {@link MediaController} to either show the ad duration or show the progress of the video when in normal playback.
 */
@Emits(events = {"setMediaControllerConfig",
        "restoreDefaultMediaController"})
@ListensFor(events = {
        // Not using this
})

class ControlBarHandler extends AbstractComponent implements AdOverlayConfigListener {

    // Starts from the builder's defaults so updateAdViews always has a config to read, even before
    // any onAdOverlayConfigChanged call.
    private AdOverlayConfig mAdOverlayConfig = new AdOverlayConfig.Builder().build();

    /**
     * The dispatcher for media controller KeyEvents.
     */
    private MediaControllerKeyDispatcher mMediaControllerKeyDispatcher;

    // Null until updateAdDurationCountdown binds the views. Every update checks for null, so
    // messages sent before binding are dropped.
    private TextView mTextAdNumberCountdown;

    private TextView mTextAdDurationCountdown;

    /**
     * Create an instance for {@link ControlBarHandler} with {@link MediaControllerKeyDispatcher} and
     * {@link EventEmitter}.
     *
     * @param mediaControllerKeyDispatcher the dispatcher for {@link MediaController} KeyEvents.
     * @param eventEmitter the event emitter
     */
    ControlBarHandler(MediaControllerKeyDispatcher mediaControllerKeyDispatcher,
                      EventEmitter eventEmitter) {
        super(eventEmitter, ControlBarHandler.class);
        mMediaControllerKeyDispatcher = mediaControllerKeyDispatcher;
    }

    /**
     * Callback to be invoked when the control bar is changed.
     * @param isPlayingAd is playing ad or not.
     * @param relativeDuration the total duration of the video.
     * @param relativePlayheadPosition the playhead position of the video.
     * @param shouldDisplayAdControllerUponCreation whether to show the ad controls.
     */
    void onControlBarChange(boolean isPlayingAd, long relativeDuration,
                            long relativePlayheadPosition,
                            boolean shouldDisplayAdControllerUponCreation) {
        // The same config goes with both events. Only the event name depends on isPlayingAd.
        MediaControllerConfig mediaControllerConfig =
                createMediaControllerConfig(isPlayingAd, relativeDuration,
                        relativePlayheadPosition,
                        shouldDisplayAdControllerUponCreation);
        Map<String, Object> properties = new HashMap<>();
        properties.put("mediaControllerConfig", mediaControllerConfig);

        // Ad playback gets the ad-specific config. Anything else asks for the default controller
        // back.
        if (isPlayingAd) {
            eventEmitter.emit("setMediaControllerConfig", properties);
        } else {
            eventEmitter.emit("restoreDefaultMediaController", properties);
        }
    }

    /**
     * Create a media controller config.
     * @param isAd is playing ad or not.
     * @param relativeDuration the total duration of the video.
     * @param relativePlayheadPosition the playhead position of the video.
     * @param shouldDisplayAdControllerUponCreation whether to show the ad controls.
     * @return the media controller config
     */
    private MediaControllerConfig createMediaControllerConfig(boolean isAd, long relativeDuration,
                long relativePlayheadPosition, boolean shouldDisplayAdControllerUponCreation) {
        MediaControllerConfig.Builder builder = new MediaControllerConfig.Builder()
                .setInitialDuration(relativeDuration)
                .setInitialPlayheadPosition(relativePlayheadPosition)
                .setShowControlsOnCreation(shouldDisplayAdControllerUponCreation)
                .setMediaControllerKeyDispatcher(mMediaControllerKeyDispatcher);
        // Only ads get the SSAI ad layout and keep the controls visible during the ad. Content
        // keeps the controller's default layout.
        if (isAd) {
            builder.setLayoutId(R.layout.default_ssai_ad_media_controller);
            builder.setShowControlsWhenAdIsPlaying(true);
        }
        return builder.build();
    }

    /**
     * Update the ad duration countdown views.
     * @param parentView the parent view where the ad duration is displayed
     */
    void updateAdDurationCountdown(View parentView) {
        // Views are looked up again on every call, replacing any held from an earlier parent. An
        // id missing from parentView leaves the field null, and later updates to it do nothing.
        mTextAdNumberCountdown = parentView.findViewById(R.id.text_ad_number_countdown);
        mTextAdDurationCountdown = parentView.findViewById(R.id.text_single_ad_duration_countdown);
        // Apply the current overlay config at once so freshly bound views match it.
        updateAdViews();
    }

    /**
     * Update the ad number countdown message.
     * @param currentAd the current ad number.
     * @param totalNumberOfAds the total number of ads.
     */
    void updateAdNumberCountdownMessage(int currentAd, int totalNumberOfAds) {
        if (mTextAdNumberCountdown != null) {
            // currentAd and totalNumberOfAds are passed as format arguments in that order.
            String finalAdNumberCountdownText = mTextAdNumberCountdown.getContext()
                    .getResources().getString(
                            R.string.ssai_message_ad_number_countdown,
                            currentAd, totalNumberOfAds);
            mTextAdNumberCountdown.setText(finalAdNumberCountdownText);
        }
    }

    /**
     * Update the ad duration countdown message.
     * @param adRemainingDurationMs Time remaining in milliseconds.
     */
    void updateAdDurationCountdownMessage(long adRemainingDurationMs) {
        if (mTextAdDurationCountdown != null) {
            String finalAdDurationCountdownText = mTextAdDurationCountdown.getContext()
                    .getResources().getString(R.string.ssai_message_ad_duration_countdown,
                            StringUtil.stringForTime(adRemainingDurationMs));
            mTextAdDurationCountdown.setText(finalAdDurationCountdownText);
        }
    }

    @Override
    public void onAdOverlayConfigChanged(AdOverlayConfig adOverlayConfig) {
        // Stored before updating so views bound later also pick up this config.
        mAdOverlayConfig = adOverlayConfig;
        updateAdViews();
    }

    // Sets visibility only; the text comes from the message methods. GONE also removes the view
    // from layout.
    private void updateAdViews() {
        if (mTextAdNumberCountdown != null) {
            int visibility = mAdOverlayConfig.isNumberOfRemainingAdsEnabled() ?
                    View.VISIBLE :
                    View.GONE;
            mTextAdNumberCountdown.setVisibility(visibility);
        }
        if (mTextAdDurationCountdown != null) {
            int visibility = mAdOverlayConfig.isRemainingAdDurationEnabled() ?
                    View.VISIBLE :
                    View.GONE;
            mTextAdDurationCountdown.setVisibility(visibility);
        }
    }
}
