/*
 * Drives the skip control over a playing ad: each call to updateSkipButton either hides the text,
 * counts down the seconds until the ad's skip point, or switches once to a focused skip-now state.
 * Clicking that state emits a skipAd event that seeks to the ad's end. The updateSkipButton flag
 * links successive calls so the skip-now setup runs only once per countdown, and it is set again
 * whenever time remains.
 */
package com.brightcove.ssai.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.ssai.R;
import com.brightcove.ssai.ad.Ad;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class SkipAdHandler {

    private final static float SHADOW_DEPTH = 1.5f;
    private final static float FOCUS_DEPTH = 6.5f;

    private final EventEmitter mEventEmitter;

    /**
     * True while the next call that finds no time left should install the skip-now text, focus and
     * listener; cleared afterwards so repeated progress updates don't redo that work.
     */
    private boolean updateSkipButton;
    private final TextView mSkipTextView;

    SkipAdHandler(View parent, EventEmitter eventEmitter) {
        this.mEventEmitter = eventEmitter;
        mSkipTextView = parent.findViewById(R.id.text_ad_skip);
        // make sure we reset focus to the original default state
        enableSkipButtonFocus(false);
        updateSkipButton = true;
    }

    void updateSkipButton(Ad runningAd, long playheadPosition) {
        long skipOffset = runningAd.getSkipOffset();
        // A negative skip offset hides the control.
        if (skipOffset >= 0) {
            mSkipTextView.setVisibility(View.VISIBLE);
            final long absoluteSkipPosition = runningAd.getAbsoluteStartPosition() + skipOffset;
            // Example: an ad starting at 10000 ms with a 5000 ms skip offset and the playhead at
            // 12300 ms leaves 2700 ms, which truncates to 2 seconds; under 1000 ms truncates to 0,
            // so skip-now shows before the exact skip point.
            int timeLeft = (int) TimeUnit.MILLISECONDS.toSeconds(absoluteSkipPosition - playheadPosition);
            if (timeLeft > 0) {
                updateSkipButton = true;
                showYouCanSkipInSecondsMessage(timeLeft);
            } else {
                if (updateSkipButton) {
                    updateSkipButton = false;
                    showSkipNowMessage();
                    setSkipOnClickListener(runningAd.getAbsoluteEndPosition());
                }
            }
        } else {
            mSkipTextView.setVisibility(View.GONE);
        }
    }

    private void setSkipOnClickListener(long seekPosition) {
        mSkipTextView.setOnClickListener(v -> {
            Map<String, Object> properties = new HashMap<>();
            properties.put("seekPosition", seekPosition);
            properties.put("seekPositionLong", seekPosition);

            // Signal skipping the current ad
            mEventEmitter.emit("skipAd", properties);

            // Hiding the text and removing the listener lets each listener fire only once.
            mSkipTextView.setVisibility(View.GONE);
            mSkipTextView.setOnClickListener(null);
        });
    }

    private void showYouCanSkipInSecondsMessage(int timeLeft) {
        if (mSkipTextView != null) {
            String youCanSkipMessage = mSkipTextView.getContext().getResources()
                    .getQuantityString(R.plurals.you_can_skip_text, timeLeft, timeLeft);
            mSkipTextView.setText(youCanSkipMessage);
        }
    }

    private void showSkipNowMessage() {
        if (mSkipTextView != null) {
            mSkipTextView.setText(R.string.skip_text);
            enableSkipButtonFocus(true);
        }
    }

    private void enableSkipButtonFocus(boolean enable) {
        if (mSkipTextView != null) {
            // Focus adds a larger white glow centered on the text; unfocus restores a small grey
            // shadow offset down-left.
            if (enable) {
                mSkipTextView.setFocusable(true);
                mSkipTextView.requestFocus();
                mSkipTextView.setShadowLayer(FOCUS_DEPTH, 0f, 0f, Color.WHITE);
                mSkipTextView.invalidate();

            } else {
                mSkipTextView.clearFocus();
                mSkipTextView.setShadowLayer(SHADOW_DEPTH, -1f, 1f, Color.LTGRAY);
                mSkipTextView.invalidate();
            }
        }
    }

}
