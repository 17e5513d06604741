/*
 * Checks that the ad-level and linear-level start and end observers emit startAd, adStarted,
 * adCompleted and endAd in nesting order when they get the same playhead ticks over the static
 * pre-mid timeline. Each tick passes the previous and current positions to all four observers in a
 * fixed list. The listeners write each event, with its ad id, title or linear duration, into one
 * list, and the test checks that list's order and contents.
 */
package com.brightcove.ssai;

import static org.junit.Assert.assertEquals;

import com.brightcove.iabparser.vast.Ad;
import com.brightcove.iabparser.vast.Linear;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.ssai.timeline.StaticTimelineTest;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.timeline.ticker.TickerObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartEndAdEmitterTest {

    @Test
    public void ticksEmitStartAndEndOfEachAdWithTheVastAdAndLinear() throws Exception {
        Timeline timeline = StaticTimelineTest.createTimeline("http://stub");
        EventEmitter emitter = new EventEmitterImpl();
        List<String> emitted = new ArrayList<>();
        // Each listener turns its event into a string, so the final comparison checks payloads as
        // well as order: the id comes from vastAd, and the title and duration come from adTitle
        // and vastLinear.
        emitter.on("startAd", event -> emitted.add("startAd " + ((Ad) event.properties.get("vastAd")).getId()));
        emitter.on("endAd", event -> emitted.add("endAd " + ((Ad) event.properties.get("vastAd")).getId()));
        emitter.on("adStarted", event -> emitted.add("adStarted " + event.properties.get("adTitle") + " "
                + ((Linear) event.properties.get("vastLinear")).getDurationAsPosition()));
        emitter.on("adCompleted", event -> emitted.add("adCompleted"));
        StartEndAdEmitter ads = StartEndAdEmitter.create(emitter, timeline);
        StartEndLinearEmitter linears = StartEndLinearEmitter.create(emitter, timeline);
        // The order the component registers them in: starts outermost first, ends innermost first.
        List<TickerObserver> observers = Arrays.asList(ads.getStartAdTickerObserver(),
                linears.getStartLinearTickerObserver(), linears.getEndLinearTickerObserver(),
                ads.getEndAdTickerObserver());

        // last starts at 0, so the first tick is the zero-length span 0 to 0 at the start of the
        // first pre-roll ad.
        long last = 0;
        // Into the first pre-roll ad, on to the second one, then into content.
        for (long position : new long[] {0, 5000, 10000, 11000, 16000, 17000}) {
            for (TickerObserver observer : observers) {
                // Every observer sees the same (last, position) pair for a tick before the next
                // tick is sent.
                observer.onTick(last, position);
            }
            // Moving last forward makes the ticks cover adjoining spans: 0-5000, 5000-10000,
            // 10000-11000 and so on up to 17000.
            last = position;
        }

        // The 10000 and 5000 are the two linear durations from getDurationAsPosition; the ticks
        // stop at 17000, well short of the mid-roll pod at 45000, so only the two pre-roll ads
        // appear.
        assertEquals(Arrays.asList("startAd pre-1", "adStarted Pre 1 10000", "adCompleted", "endAd pre-1",
                "startAd pre-2", "adStarted Pre 2 5000", "adCompleted", "endAd pre-2"), emitted);
    }
}
