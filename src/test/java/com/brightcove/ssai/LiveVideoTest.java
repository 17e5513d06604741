package com.brightcove.ssai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.brightcove.iabparser.util.Utils;
import com.brightcove.player.display.MetadataOutputs;
import com.brightcove.player.event.Event;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.timeline.Timeline;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A live SSAI video through the plugin's entry point. Nothing serves or plays the live stream
 * here: the view reports a controlled playhead, and the duration changes and ID3 frames the
 * player would give are handed in as its display and metadata output do.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {

    private long playhead;
    private BrightcoveExoPlayerVideoView view;
    private final List<Event> started = new ArrayList<>();
    private Timeline timeline;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BrightcoveExoPlayerVideoView(activity) {
            @Override
            public long getCurrentPosition() {
                return playhead;
            }
        };
        activity.setContentView(view);
        view.getEventEmitter().on("adDataReady", event -> timeline = (Timeline) event.getProperty("vmapTimeline"));
        view.getEventEmitter().on("adBreakStarted", started::add);
        // No duration and an SSAI HLS URL: a live video.
        new SSAIComponent(activity, view).processVideo(Video.createVideo("http://127.0.0.1:9/live_ssaiA.m3u8?token=1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(timeline);
    }

    @After
    public void tearDown() {
        view.getPlayback().destroyPlayer();
    }

    @Test
    public void id3FramesGiveAPodAtTheirPositionWithTheirOverlay() throws Exception {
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
        tick();

        assertEquals(1, timeline.getAdPods().size());
        AdPod adPod = timeline.getAdPods().get(0);
        assertEquals(60000, adPod.getAbsoluteStartPosition());
        assertEquals(20000, adPod.getDuration());
        assertEquals(60000, adPod.getRelativeStartPosition());
        assertEquals("live-2", adPod.getAdAt(75000).getId());
        assertEquals(1, started.size());
        assertSame(adPod, started.get(0).properties.get("adPod"));
        // The ad controller shows what the frame's client options ask for: the ad's and the
        // break's remaining time, not the number of ads.
        View adView = view.getBrightcoveMediaController().getView();
        assertEquals(View.VISIBLE, adView.findViewById(R.id.text_single_ad_duration_countdown).getVisibility());
        assertEquals(View.VISIBLE, adView.findViewById(R.id.seek_bar).getVisibility());
        assertEquals(View.GONE, adView.findViewById(R.id.text_ad_number_countdown).getVisibility());
        // The seek bar's max leaves out the ad time ahead, under the long key as a long.
        List<Event> adProgress = new ArrayList<>();
        view.getEventEmitter().on("adProgress", adProgress::add);
        Map<String, Object> progress = new HashMap<>();
        progress.put("playheadPositionLong", playhead);
        progress.put("minPositionLong", 30000L);
        progress.put("maxPositionLong", 150000L);
        view.getEventEmitter().emit("progress", progress);
        assertEquals(130000L, adProgress.get(0).properties.get("maxPositionLong"));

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
