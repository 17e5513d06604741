/*
 * Runs a TimedTracker over the first pre-roll ad of the static timeline, with a local StubServer
 * answering the tracking URLs. It checks both the order of the emitted tracking events and the
 * order in which beacon requests reach the server. The timeline is built with the server's own URL
 * as its base, so the VMAP's tracking URLs hit /track on this server, and each request's e query
 * parameter names its beacon.
 */
package com.brightcove.ssai.tracking.timed;

import static org.junit.Assert.assertEquals;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.network.HttpService;
import com.brightcove.ssai.timeline.StaticTimelineTest;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.ssai.tracking.RemoteTrackerDatasource;
import com.brightcove.stubs.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimedTrackerTest {

    @Test
    public void ticksThroughAnAdSendImpressionStartQuartilesAndCompleteInOrder() throws Exception {
        // Port 0 lets the server choose a free port, and try-with-resources closes it even when an
        // assertion fails.
        try (StubServer server = new StubServer(0)
                .route("GET", "/track", request -> new StubServer.Response(200, "text/plain", new byte[0]))
                .start()) {
            Timeline timeline = StaticTimelineTest.createTimeline(server.url(""));
            EventEmitter emitter = new EventEmitterImpl();
            List<String> emitted = new ArrayList<>();
            // The tracking type is recorded through toString, which gives names such as START.
            emitter.on("sendTrackingBeacon", event -> emitted.add(event.properties.get("vastTrackingType").toString()));
            emitter.on("sendImpression", event -> emitted.add("IMPRESSION"));
            TimedTracker tracker = TimedTracker.create(timeline,
                    RemoteTrackerDatasource.create(new HttpService()), Triggers.create(emitter));

            // One-second ticks over the 10 s pre-roll ad, then a paused tick at its end.
            for (long position = 0; position <= 10000; position += 1000) {
                // Math.max keeps the first span at 0-0 instead of -1000-0; every later span is
                // 1000 wide.
                tracker.onTick(Math.max(0, position - 1000), position);
            }
            // A tick whose last and current positions are both 10000, the end of pre-1, as a
            // paused player would report.
            tracker.onTick(10000, 10000);

            assertEquals(Arrays.asList("IMPRESSION", "CREATIVE_VIEW", "START", "FIRST_QUARTILE", "PROGRESS",
                    "MIDPOINT", "THIRD_QUARTILE", "COMPLETE"), emitted);
            // The beacons reach the server in the same order; the unresolved complete URL is skipped.
            List<String> expected = Arrays.asList("impression", "start", "firstQuartile", "progress",
                    "midpoint", "thirdQuartile", "complete");
            // Requests can reach the server after onTick returns, so the test polls every 20 ms
            // for up to 10 s until seven requests have arrived.
            long deadline = System.currentTimeMillis() + 10000;
            while (server.getRequests().size() < expected.size() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            List<String> hits = new ArrayList<>();
            // Each hit is the e parameter of one request, in order of arrival.
            for (StubServer.Request request : server.getRequests()) {
                hits.add(request.queryParameters.get("e"));
            }
            assertEquals(expected, hits);
        }
    }
}
