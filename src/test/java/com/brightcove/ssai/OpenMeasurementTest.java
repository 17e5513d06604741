/*
 * Replays one skippable pre-roll ad through the plugin's start/end emitter and timed triggers on a
 * real video view, and records every Open Measurement listener callback in order. A server serves
 * a plain MP4 so the player exists and has a volume, but the ad timeline comes from the static
 * test timeline, not from that stream. Ticks are fed by hand, a skip is emitted at the ad's end,
 * and then the tracker is stopped. The whole call sequence is compared only after the server block
 * ends.
 */
package com.brightcove.ssai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.omid.AdEventType;
import com.brightcove.ssai.omid.OpenMeasurementTracker;
import com.brightcove.ssai.timeline.StaticTimelineTest;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.tracking.timed.TimedTrackingTrigger;
import com.brightcove.ssai.tracking.timed.Triggers;
import com.brightcove.stubs.MediaFiles;
import com.brightcove.stubs.StubServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenMeasurementTest {

    /**
     * All three listener callbacks share this list, so lifecycle calls and ad events land in one
     * ordered sequence.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void trackerReportsTheAdSessionAndItsEventsUntilStopped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrightcoveExoPlayerVideoView view = new BrightcoveExoPlayerVideoView(activity);
        activity.setContentView(view);
        // The server is closed at the end of this block, also when a step inside throws.
        try (StubServer server = new StubServer(0)) {
            MediaFiles.register(server, "/media", Paths.get(getClass().getResource("/media").toURI()));
            server.start();
            // The player's volume goes into the session's start.
            view.add(Video.createVideo(server.url("/media/video.mp4")));
            shadowOf(Looper.getMainLooper()).idle();

            OpenMeasurementTracker tracker = new OpenMeasurementTracker.Factory("Partner", "1.0", view)
                    .with(new OpenMeasurementTracker.Config().withVerificationScript("http://127.0.0.1/verify.js"))
                    .listener(new OpenMeasurementTracker.Listener() {
                        @Override
                        public void onStartTracking() {
                            calls.add("startTracking");
                        }

                        @Override
                        public void onStoppedTracking() {
                            calls.add("stoppedTracking");
                        }

                        @Override
                        public void onEvent(AdEventType event) {
                            calls.add(event.name());
                        }
                    })
                    .create();
            tracker.start();

            // The pre-roll's first ad (10 s, skippable) played through the plugin's emitters.
            Timeline timeline = StaticTimelineTest.createTimeline("http://stub");
            StartEndAdEmitter adEmitter = StartEndAdEmitter.create(view.getEventEmitter(), timeline);
            List<TimedTrackingTrigger> triggers = Triggers.create(view.getEventEmitter());
            long last = 0;
            // Each pass hands the emitter and every trigger the step from last to position (0 to
            // 0, 0 to 1000, 1000 to 9000), so the start tick and the quartile crossings of the 10
            // s ad at 2500, 5000 and 7500 fall within these steps.
            for (long position : new long[] {0, 1000, 9000}) {
                adEmitter.getStartAdTickerObserver().onTick(last, position);
                for (TimedTrackingTrigger trigger : triggers) {
                    // The returned event is ignored; the test relies on what the trigger emits on
                    // the view's emitter.
                    trigger.getTriggeredTrackingEvent(timeline, last, position);
                }
                last = position;
            }
            // Position 9000 lies inside the first ad, so this picks that ad, and its end position
            // becomes the skip target.
            Ad<?> ad = timeline.getAdPodAt(9000).getAdAt(9000);
            Map<String, Object> skip = new HashMap<>();
            // The int-style key and the long key carry the same end position, so a listener
            // reading either form gets the same seek.
            skip.put("seekPosition", ad.getAbsoluteEndPosition());
            skip.put("seekPositionLong", ad.getAbsoluteEndPosition());
            view.getEventEmitter().emit("skipAd", skip);
            // Between ads nothing goes to the finished session.
            view.getEventEmitter().emit("adPaused");
            tracker.stop();
            view.getPlayback().destroyPlayer();
        }

        // Creative-view and progress beacons have no event of their own; a skip ends the session
        // before it is reported, and the pause after it is not.
        assertEquals(Arrays.asList("LOADED", "startTracking", "IMPRESSION", "START", "FIRST_QUARTILE",
                "MIDPOINT", "THIRD_QUARTILE", "stoppedTracking", "SKIPPED", "stoppedTracking"), calls);
    }
}
