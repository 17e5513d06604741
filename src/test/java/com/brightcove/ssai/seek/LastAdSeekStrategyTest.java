package com.brightcove.ssai.seek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brightcove.ssai.timeline.StaticTimelineTest;
import com.brightcove.ssai.timeline.Timeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LastAdSeekStrategyTest {

    @Test
    public void picksTheLastPodWhoseStartTheSeekCrosses() throws Exception {
        Timeline timeline = StaticTimelineTest.createTimeline("http://stub");
        LastAdSeekStrategy strategy = new LastAdSeekStrategy();

        // Both pods (at 0 and 45000) are crossed; only the mid-roll is kept.
        assertEquals(45000, strategy.selectAdPods(timeline, 0, 80000).poll().getAbsoluteStartPosition());
        // Bounds are inclusive.
        assertEquals(45000, strategy.selectAdPods(timeline, 20000, 45000).poll().getAbsoluteStartPosition());
        assertTrue(strategy.selectAdPods(timeline, 46000, 100000).isEmpty());
        // A seek ending past the timeline selects nothing.
        assertTrue(strategy.selectAdPods(timeline, 20000, 105001).isEmpty());
    }
}
