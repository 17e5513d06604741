package com.brightcove.ssai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;

import com.brightcove.iabparser.util.Utils;
import com.brightcove.player.display.MetadataOutputs;
import com.brightcove.player.event.Event;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.data.model.SSAIWrapper;
import com.brightcove.ssai.data.source.SSAICallback;
import com.brightcove.ssai.live.LiveVideoOrchestrator;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.timeline.TimelineManager;
import com.brightcove.ssai.timeline.ticker.TickerFactory;
import com.brightcove.ssai.tracking.TrackingConfig;
import com.brightcove.ssai.ui.AdOverlayConfig;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {

    // The player's live position: nothing plays here, so the view reports this one.
    private long playhead;
    private BrightcoveExoPlayerVideoView view;
    private LiveVideoOrchestrator orchestrator;
    private Timeline timeline;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BrightcoveExoPlayerVideoView(activity) {
            @Override
            public long getCurrentPosition() {
                return playhead;
            }
        };
        activity.setContentView(view);
        orchestrator = new LiveVideoOrchestrator(view, Video.createVideo("http://127.0.0.1/live_ssai1.m3u8"),
                new SSAICallback<Pair<SSAIWrapper, Timeline>>() {
                    @Override
                    public void onSuccess(Pair<SSAIWrapper, Timeline> pair) {
                        timeline = pair.second;
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throw new AssertionError(throwable);
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void id3FramesGiveAPodAtTheirPositionWithTheirOverlayAndTrackingConfig() throws Exception {
        List<AdOverlayConfig> overlays = new ArrayList<>();
        List<TrackingConfig> trackings = new ArrayList<>();
        orchestrator.addAdOverlayConfigListener(overlays::add);
        orchestrator.addTrackingConfigListener(trackings::add);
        // Wired as the ad plugin wires a timeline.
        TimelineManager timelineManager = new TimelineManager(view, timeline);
        timelineManager.addAdPodListener(new EventHandler(view.getEventEmitter(), timelineManager));
        TickerFactory.createTicker(view).registerObserver(timelineManager);
        List<Event> started = new ArrayList<>();
        view.getEventEmitter().on("adBreakStarted", started::add);
        durationChanged(-1, 30000, 120000);

        playhead = 59000;
        tick();
        // The first frame of the break comes when the playhead reaches it; frames that are no
        // VMAP or tell of a slate are passed over.
        playhead = 60000;
        deliver(frame("ad", 20000), new TextInformationFrame("TIT2", null, "Morning show"), frame("slate", 0));
        assertTrue(started.isEmpty());
        tick();
        // A later frame of the same break tells of the same pod.
        playhead = 65000;
        deliver(frame("ad", 15000));

        assertEquals(1, timeline.getAdPods().size());
        AdPod adPod = timeline.getAdPods().get(0);
        assertEquals(60000, adPod.getAbsoluteStartPosition());
        assertEquals(20000, adPod.getDuration());
        assertEquals(60000, adPod.getRelativeStartPosition());
        assertEquals("live-2", adPod.getAdAt(75000).getId());
        assertEquals(1, started.size());
        assertSame(adPod, started.get(0).properties.get("adPod"));
        AdOverlayConfig overlay = overlays.get(overlays.size() - 1);
        assertTrue(overlay.isRemainingAdDurationEnabled());
        assertTrue(overlay.isRemainingAdBreakDurationEnabled());
        assertFalse(overlay.isNumberOfRemainingAdsEnabled());
        // Client-only tracking off: the server sends the beacons.
        assertFalse(trackings.get(trackings.size() - 1).isTrackingEnabled());

        view.getEventEmitter().emit("stop");
        assertTrue(timeline.getAdPods().isEmpty());
    }

    @Test
    public void videoDurationChangedMovesThePlayableWindow() {
        // Unknown duration: the window slides from minPosition over the live window.
        durationChanged(-1, 30000, 120000);
        assertEquals(150000, timeline.getTotalLength());
        assertNull(timeline.getTimelineBlockAt(29999));
        assertNotNull(timeline.getTimelineBlockAt(30000));

        // A known duration pins the window to [0, duration]; here with the older int keys.
        Map<String, Object> properties = new HashMap<>();
        properties.put("duration", 60000);
        properties.put("minPosition", 5000);
        properties.put("liveWindowDuration", 10000);
        view.getEventEmitter().emit("videoDurationChanged", properties);
        assertEquals(60000, timeline.getTotalLength());
        assertNotNull(timeline.getTimelineBlockAt(0));
    }

    private void durationChanged(long duration, long minPosition, long liveWindowDuration) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("durationLong", duration);
        properties.put("minPositionLong", minPosition);
        properties.put("liveWindowDurationLong", liveWindowDuration);
        view.getEventEmitter().emit("videoDurationChanged", properties);
    }

    private TextInformationFrame frame(String segmentType, long adBreakRemainingMs) throws Exception {
        String xml = Utils.getContent(getClass().getResourceAsStream("/com/brightcove/ssai/live-frame.vmap.xml"));
        return new TextInformationFrame("TXXX", null,
                xml.replace("SEGMENT", segmentType).replace("REMAINING", String.valueOf(adBreakRemainingMs)));
    }

    private void deliver(TextInformationFrame... frames) {
        MetadataOutputs.deliver(view.getVideoDisplay(), frames);
    }

    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
