/*
 * Builds a static SSAI timeline from a bundled VMAP resource and checks how it places ad pods,
 * breaks and ads on the stitched stream and how it converts positions between stitched and content
 * time. createTimeline is shared with the other SSAI tests. It loads the VMAP, replaces its stub
 * host with the given base so the URLs point at whatever server a test runs, parses it, and wraps
 * it with a content video before passing it to TimelineFactory.
 */
package com.brightcove.ssai.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brightcove.iabparser.util.Utils;
import com.brightcove.iabparser.vmap.VMAP;
import com.brightcove.player.model.Video;
import com.brightcove.ssai.ad.Ad;
import com.brightcove.ssai.ad.AdBreak;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.ad.TrackingType;
import com.brightcove.ssai.data.model.SSAIWrapper;
import com.brightcove.ssai.tracking.TrackingEvent;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticTimelineTest {

    /** The timeline of pre-mid.vmap.xml: 60 s of content, a 15 s pre-roll, a 30 s mid-roll at 30 s. */
    public static Timeline createTimeline(String base) throws Exception {
        // The leading slash makes the resource path resolve from the classpath root rather than
        // from this class's package.
        String xml = Utils.getContent(StaticTimelineTest.class.getResourceAsStream("/com/brightcove/ssai/pre-mid.vmap.xml"));
        VMAP vmap = new VMAP(xml.replace("http://stub", base));
        vmap.parse();
        // The content video URL is also built from base, so it follows the same host as the
        // rewritten VMAP.
        return TimelineFactory.create(SSAIWrapper.createWithStaticTimeline(vmap, Video.createVideo(base + "/content/master.m3u8")));
    }

    @Test
    public void preAndMidRollVmapGivesPodsLengthsAndMarkers() throws Exception {
        Timeline timeline = createTimeline("http://stub");

        assertEquals(Timeline.Type.STATIC, timeline.getType());
        assertEquals(60000, timeline.getContentLength());
        // The total length is the content plus all ads: 60000 + 15000 + 30000 = 105000.
        assertEquals(105000, timeline.getTotalLength());
        List<AdPod> pods = timeline.getAdPods();
        assertEquals(2, pods.size());
        AdPod pre = pods.get(0), mid = pods.get(1);
        assertEquals(0, pre.getAbsoluteStartPosition());
        assertEquals(15000, pre.getDuration());
        // The two mid-roll breaks at 30 s join one pod, placed after the 15 s of pre-roll.
        assertEquals(30000, mid.getRelativeStartPosition());
        // The absolute start adds the 15000 of pre-roll in front of the pod (30000 + 15000 =
        // 45000), and the end adds the pod's 30000 duration (75000).
        assertEquals(45000, mid.getAbsoluteStartPosition());
        assertEquals(75000, mid.getAbsoluteEndPosition());
        assertEquals(2, mid.getAdBreakList().size());
        // Pods at 0 get no marker.
        assertEquals(Collections.singletonList(30000L), timeline.getAdMarkerPositions());

        // A lookup at the pod's exact start position returns that pod.
        assertSame(mid, timeline.getAdPodAt(45000));
        // The pod's end is exclusive: 74999 is still ad and 75000 is already content.
        assertTrue(timeline.isPlayingAd(74999));
        assertFalse(timeline.isPlayingAd(75000));
        // The last position, 105000, still falls in a content block, while anything past the total
        // length has no block.
        assertFalse(timeline.getTimelineBlockAt(105000).isAd());
        assertNull(timeline.getTimelineBlockAt(105001));
    }

    @Test
    public void positionsConvertBetweenStitchedAndContent() throws Exception {
        Timeline timeline = createTimeline("http://stub");

        // Stitched 20000 is content 5000; inside the mid-roll the relative position counts from the pod.
        assertEquals(5000, timeline.getRelativePlayheadPosition(20000));
        // Stitched 50000 is 5000 ms into the mid-roll that starts at 45000.
        assertEquals(5000, timeline.getRelativePlayheadPosition(50000));
        // While inside the mid-roll, the content position stays at the pod's content position of
        // 30000.
        assertEquals(30000, timeline.getContentPlayheadPosition(50000));
        // 80000 - 15000 of pre-roll - 30000 of mid-roll = 35000 of content.
        assertEquals(35000, timeline.getContentPlayheadPosition(80000));
        assertEquals(80000, timeline.getAbsolutePlayheadPosition(35000));
        // A content position where a pod sits maps to just after the pod.
        assertEquals(75000, timeline.getAbsolutePlayheadPosition(30000));
        // Content 0 is where the pre-roll sits, so it maps past the pre-roll to 15000.
        assertEquals(15000, timeline.getAbsolutePlayheadPosition(0));
    }

    @Test
    public void adBreakLaysItsAdsOneAfterAnother() throws Exception {
        List<AdPod> pods = createTimeline("http://stub").getAdPods();
        AdBreak pre = pods.get(0).getAdBreakList().get(0);
        Ad<?> first = pre.getAdList().get(0), second = pre.getAdList().get(1);

        assertEquals("pre-1", first.getId());
        // pre-1 runs from 0 to 10000, so the second ad starts at 10000 and the break ends at
        // 15000.
        assertEquals(10000, first.getAbsoluteEndPosition());
        assertEquals(10000, second.getAbsoluteStartPosition());
        assertEquals(15000, pre.getAbsoluteEndPosition());
        // A position on a boundary belongs to the following ad, and the break's end position 15000
        // still returns its last ad.
        assertSame(second, pre.getAdAt(10000));
        assertSame(second, pre.getAdAt(15000));
        // The second mid-roll break starts where the first ends.
        assertEquals(65000, pods.get(1).getAdBreakList().get(1).getAbsoluteStartPosition());

        // The skip offset is in milliseconds; the second ad's value is negative.
        assertEquals(5000, first.getSkipOffset());
        assertTrue(second.getSkipOffset() < 0);
        TrackingEvent progress = first.getCreativeTrackingEvents(TrackingType.PROGRESS, Ad.Type.LINEAR).get(0);
        // The progress event carries its offset in milliseconds, 2500 into the ad.
        assertEquals(2500, progress.getOffset());
        TrackingEvent start = first.getCreativeTrackingEvents(TrackingType.START, Ad.Type.LINEAR).get(0);
        // A start event carries no offset and reports INVALID_OFFSET.
        assertEquals(TrackingEvent.INVALID_OFFSET, start.getOffset());
        assertEquals("http://stub/track?e=start", start.getUri().toString());
        // Only the first ad has a start tracking event.
        assertTrue(second.getCreativeTrackingEvents(TrackingType.START, Ad.Type.LINEAR).isEmpty());
    }
}
