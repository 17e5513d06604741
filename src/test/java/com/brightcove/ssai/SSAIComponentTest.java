/*
 * Drives the SSAI component on a real video view from end to end. Each test hands it a video whose
 * sources carry a vmap property, or a VMAP URL or XML string, then advances the main looper until
 * the events it needs appear. Every event from the view's emitter is recorded in order, and the
 * helpers filter that record by type to await, count and list ad events. The servers start once
 * for the whole class; each test gets a fresh activity, view and component and releases its player
 * afterwards.
 */
package com.brightcove.ssai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brightcove.player.event.Event;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.exception.InvalidVMAPException;
import com.brightcove.ssai.exception.NoVMAPSourceFoundException;
import com.brightcove.ssai.omid.AdEventType;
import com.brightcove.ssai.omid.OpenMeasurementTracker;
import com.brightcove.ssai.timeline.Timeline;
import com.brightcove.stubs.AdServer;
import com.brightcove.stubs.MediaFiles;
import com.brightcove.stubs.StubServer;
import com.npaw.youbora.lib6.brightcove.BrightcoveAdsAdapter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugin on a real video view: the VMAP, the stitched HLS stream (pre-mid.xml: a 3 s pre-roll
 * of two ads, 2 s of content, a 2 s mid-roll, 1 s of content) and the beacons go through the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SSAIComponentTest {

    /**
     * Started once in startServer and closed in stopServer, so all tests share it; server.url
     * builds every address the tests hand to the player.
     */
    private static StubServer server;
    private static AdServer adServer;
    private static Path vmapDir;
    /**
     * Copy-on-write, so the helpers can iterate the record while new events are appended without a
     * ConcurrentModificationException.
     */
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private BrightcoveExoPlayerVideoView view;
    private SSAIComponent ssai;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(0);
        vmapDir = Paths.get(SSAIComponentTest.class.getResource("vmap").toURI());
        MediaFiles.register(server, "/media", Paths.get(SSAIComponentTest.class.getResource("/media").toURI()));
        // Serves the VMAP files under /ads and records the beacon requests that getBeacons
        // returns.
        adServer = AdServer.register(server, "/ads", vmapDir);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BrightcoveExoPlayerVideoView(activity);
        activity.setContentView(view);
        // The wildcard listener records every event type, so awaits and counts also see events
        // emitted before they are called.
        view.getEventEmitter().on("*", events::add);
        ssai = new SSAIComponent(activity, view);
    }

    @After
    public void tearDown() {
        // Releases the player this test created so that its playback does not carry into the next
        // test.
        view.getPlayback().destroyPlayer();
    }

    @Test
    public void playsTheStitchedStreamWithAdEventsBeaconsAdControlsAndCompanions() throws Exception {
        FrameLayout companionContainer = new FrameLayout(view.getContext());
        ssai.addCompanionContainer(companionContainer);
        ssai.processVideo(videoWithVmap("pre-mid.xml"));

        Timeline timeline = (Timeline) await("adDataReady", 1).getProperty("vmapTimeline");
        // These are absolute stream positions: the 3 s pre-roll plus 2 s of content put the
        // mid-roll at 5000.
        assertEquals(Arrays.asList(0L, 5000L), startsOf(timeline.getAdPods()));
        // The player is given the stitched stream, not the video's own index.m3u8.
        Source source = (Source) await("didSetSource", 1).getProperty("source");
        assertEquals(server.url("/media/ssai/stitched.m3u8"), source.getUrl());

        // While playing: the ad controller's "Ad x of y" texts, and the last ad event whenever a companion shows.
        Set<String> adNumbers = new LinkedHashSet<>();
        Set<String> companionsShown = new LinkedHashSet<>();
        view.start();
        // Polled after each looper step; the set keeps each distinct ad number text once, in
        // first-seen order.
        playUntil(() -> {
            TextView adNumber = view.getBrightcoveMediaController().getView().findViewById(R.id.text_ad_number_countdown);
            if (adNumber != null) {
                adNumbers.add(adNumber.getText().toString());
            }
            if (companionContainer.getChildCount() > 0) {
                List<String> adEvents = adEvents();
                adEvents.removeIf(type -> type.startsWith("adBreak"));
                // Break events are removed so that the last entry is the startAd or endAd current
                // when the companion appeared.
                companionsShown.add(adEvents.get(adEvents.size() - 1));
            }
            return count("completed") > 0;
        });

        assertEquals(Arrays.asList("startAd pre-1", "adBreakStarted", "endAd pre-1", "startAd pre-2", "endAd pre-2",
                "adBreakCompleted", "startAd mid-1", "adBreakStarted", "endAd mid-1", "adBreakCompleted"), adEvents());
        assertEquals(Arrays.asList("Ad 1 of 2", "Ad 2 of 2", "Ad 1 of 1"), new ArrayList<>(adNumbers));
        assertSame(view.getBrightcoveMediaController().getView().findViewById(R.id.seek_bar),
                view.getBrightcoveMediaController().getBrightcoveSeekBar());
        // The single marker is the mid-roll at content time 2000, which is its absolute start of
        // 5000 minus the 3000 pre-roll.
        assertEquals(Arrays.asList(2000), view.getBrightcoveMediaController().getBrightcoveSeekBar().getMarkers());
        assertEquals(Arrays.asList("startAd pre-1"), new ArrayList<>(companionsShown));
        assertEquals(0, companionContainer.getChildCount());
        List<String> expected = Arrays.asList("pre-1-impression", "pre-1-start", "pre-1-firstQuartile", "pre-1-midpoint",
                "pre-1-thirdQuartile", "pre-1-complete", "pre-2-start", "pre-2-complete", "mid-1-start", "mid-1-complete");
        // Beacons reach the ad server over HTTP on their own time, so the list is polled for up to
        // 10 s until it is as long as expected.
        long deadline = System.currentTimeMillis() + 10000;
        while (adServer.getBeacons().size() < expected.size() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        List<String> beacons = new ArrayList<>();
        for (Map<String, String> beacon : adServer.getBeacons()) {
            // Only each beacon's e parameter, which carries the ad and tracking event, is
            // compared.
            beacons.add(beacon.get("e"));
        }
        assertEquals(expected, beacons);
    }

    @Test
    public void seekOverTheMidRollPlaysItFirstThenLandsOnTheTarget() throws Exception {
        ssai.processVideo(videoWithVmap("pre-mid.xml"));
        await("adDataReady", 1);
        view.start();
        // 3500 is past the pre-roll (0 to 3000) and before the mid-roll at 5000.
        playUntil(() -> view.getCurrentPosition() >= 3500);

        // Content time 2500 lies past the mid-roll at content 2000, so the seek is split: first to
        // the mid-roll's start at 5000, then to 2500 + 3000 + 2000 = 7500.
        view.seekTo(2500);

        assertEquals(5000L, await("didSeekTo", 1).getLongProperty("seekPositionLong"));
        assertEquals(7500L, await("didSeekTo", 2).getLongProperty("seekPositionLong"));
        // The pre-roll, then the mid-roll between the two seeks.
        assertEquals(Arrays.asList("adBreakStarted", "adBreakCompleted", "didSeekTo", "adBreakStarted",
                "adBreakCompleted", "didSeekTo"), types("adBreakStarted", "adBreakCompleted", "didSeekTo"));
    }

    @Test
    public void skipAfterTheSkipOffsetSeeksToTheEndOfTheAd() throws Exception {
        ssai.processVideo(videoWithVmap("pre-mid.xml"));
        await("adDataReady", 1);
        view.start();
        // 1200 ms is inside the first pre-roll ad, after the point at which its skip control is
        // offered.
        playUntil(() -> view.getCurrentPosition() >= 1200);

        TextView skip = view.getBrightcoveMediaController().getView().findViewById(R.id.text_ad_skip);
        assertEquals("Skip Ad", skip.getText().toString());
        skip.performClick();

        // The seek target of 2000 is the end of the first ad, 2 s into the pre-roll.
        assertEquals(2000L, await("didSeekTo", 1).getLongProperty("seekPositionLong"));
    }

    @Test
    public void theConstructorWithTimeoutsEndsAnAdCutByTheEndOfTheStream() throws Exception {
        // The component from setUp is replaced by one built with the two timeout arguments.
        ssai = new SSAIComponent(view.getContext(), view, 10000, 10000);
        ssai.processVideo(videoWithVmap("pre-mid.xml"));
        await("adDataReady", 1);
        // The stream ends 1 s into the pre-roll's first ad.
        view.getEventEmitter().emit("completed", Map.of("playheadPositionLong", 1000L));

        // A count of one shows the cut ad ends once, and the second pre-roll ad, never reached,
        // gets no endAd.
        assertEquals(1, count("endAd"));
    }

    @Test
    public void aSkipAfterASecondVideoSeeksOnce() throws Exception {
        ssai.processVideo(videoWithVmap("pre-mid.xml"));
        await("adDataReady", 1);
        // A second video on the same component before the skip; the count below checks that the
        // skip is not answered twice.
        ssai.processVideo(videoWithVmap("pre-mid.xml"));
        await("adDataReady", 2);
        view.getEventEmitter().emit("skipAd", Map.of("seekPositionLong", 2000L));

        assertEquals(1, count("seekTo"));
    }

    @Test
    public void openMeasurementStartsEachAdOfAPodInItsOwnSession() throws Exception {
        List<String> calls = new ArrayList<>();
        new OpenMeasurementTracker.Factory("Partner", "1.0", view).listener(new OpenMeasurementTracker.Listener() {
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
                // The player's own buffering and play state aside.
                if (!event.name().matches("BUFFER_.*|PAUSE|RESUME")) calls.add(event.name());
            }
        }).create().start();
        ssai.processVideo(videoWithVmap("pre-mid.xml"));
        await("adDataReady", 1);
        view.start();
        // Stops after the first break, the two-ad pre-roll, so the calls hold exactly two
        // sessions.
        playUntil(() -> count("adBreakCompleted") > 0);

        List<String> ad = Arrays.asList("LOADED", "startTracking", "IMPRESSION", "START", "FIRST_QUARTILE", "MIDPOINT",
                "THIRD_QUARTILE", "COMPLETE", "stoppedTracking");
        List<String> twoAds = new ArrayList<>(ad);
        twoAds.addAll(ad);
        assertEquals(twoAds, calls);
    }

    @Test
    public void theAnalyticsAdapterReportsEveryAd() throws Exception {
        BrightcoveAdsAdapter adapter = new BrightcoveAdsAdapter(view);
        List<String> fired = new ArrayList<>();
        adapter.setEventListener((event, params) -> {
            // Keeps only start, join and stop, each paired with the adapter's title at that
            // moment, which follows the current ad.
            if (event.matches("start|join|stop")) fired.add(event + " " + adapter.getTitle());
        });
        ssai.processVideo(videoWithVmap("pre-mid.xml"));
        await("adDataReady", 1);
        view.start();
        playUntil(() -> count("completed") > 0);
        // Listeners are removed before asserting so that no further events change the list.
        adapter.unregisterListeners();

        assertEquals(Arrays.asList("start Pre 1", "join Pre 1", "stop Pre 1", "start Pre 2", "join Pre 2", "stop Pre 2",
                "start Mid 1", "join Mid 1", "stop Mid 1"), fired);
    }

    @Test
    public void vmapUrlAndVmapXmlBuildTheSameTimeline() throws Exception {
        ssai.processVideo(server.url("/ads/vmap/pre-mid.xml"));
        Timeline fromUrl = (Timeline) await("adDataReady", 1).getProperty("vmapTimeline");
        // The file is read from disk with its placeholder replaced by the server's base address,
        // so it points at the same media as the served copy.
        String xml = new String(Files.readAllBytes(vmapDir.resolve("pre-mid.xml")), StandardCharsets.UTF_8)
                .replace(AdServer.PLACEHOLDER, server.url(""));
        ssai.processVideo(xml);
        Timeline fromXml = (Timeline) await("adDataReady", 2).getProperty("vmapTimeline");

        assertEquals(describe(fromUrl), describe(fromXml));
        // 3000 of content (2 s + 1 s) out of 8000 in total; pods print as absolute start +
        // duration at content position, and the mid-roll's content position 2000 is the only
        // marker.
        assertEquals("3000/8000 [0+3000 at 0, 5000+2000 at 2000] markers [2000]", describe(fromXml));
    }

    @Test
    public void aVmapWithoutContentUriOrAVideoWithoutVmapEndsInAnError() throws Exception {
        // Both cases report through an error event rather than a throw, so the second call still
        // runs and is awaited as the second error.
        ssai.processVideo(videoWithVmap("no-content-uri.xml"));
        assertTrue(await("error", 1).getProperty("error") instanceof InvalidVMAPException);

        ssai.processVideo(Video.createVideo(server.url("/media/hls/index.m3u8")));
        assertTrue(await("error", 2).getProperty("error") instanceof NoVMAPSourceFoundException);
    }

    private Video videoWithVmap(String name) {
        // Every source in every collection gets the vmap property, so whichever source the
        // component picks carries the VMAP URL.
        Video video = Video.createVideo(server.url("/media/hls/index.m3u8"));
        for (SourceCollection collection : video.getSourceCollections().values()) {
            for (Source source : collection.getSources()) {
                source.getProperties().put("vmap", server.url("/ads/vmap/" + name));
            }
        }
        return video;
    }

    private static List<Long> startsOf(List<AdPod> adPods) {
        List<Long> starts = new ArrayList<>();
        for (AdPod adPod : adPods) {
            starts.add(adPod.getAbsoluteStartPosition());
        }
        return starts;
    }

    /**
     * Flattens a timeline into one string so that two timelines can be compared with a single
     * equals.
     */
    private static String describe(Timeline timeline) {
        List<String> pods = new ArrayList<>();
        for (AdPod adPod : timeline.getAdPods()) {
            pods.add(adPod.getAbsoluteStartPosition() + "+" + adPod.getDuration() + " at " + adPod.getRelativeStartPosition());
        }
        return timeline.getContentLength() + "/" + timeline.getTotalLength() + " " + pods
                + " markers " + timeline.getAdMarkerPositions();
    }

    private List<String> adEvents() {
        List<String> result = new ArrayList<>();
        for (Event event : events) {
            if (event.getType().equals("startAd") || event.getType().equals("endAd")) {
                // startAd and endAd carry the VAST ad, whose id tells pre-1, pre-2 and mid-1
                // apart.
                result.add(event.getType() + " " + ((com.brightcove.iabparser.vast.Ad) event.getProperty("vastAd")).getId());
            } else if (event.getType().startsWith("adBreak")) {
                result.add(event.getType());
            }
        }
        return result;
    }

    private List<String> types(String... types) {
        List<String> result = new ArrayList<>();
        for (Event event : events) {
            if (Arrays.asList(types).contains(event.getType())) {
                result.add(event.getType());
            }
        }
        return result;
    }

    private int count(String type) {
        return types(type).size();
    }

    /** Plays (advancing the main looper's clock) until the n-th event of the type. */
    private Event await(String type, int n) throws InterruptedException {
        // n counts from 1; a timeout fails in playUntil before the lookup is reached.
        playUntil(() -> count(type) >= n);
        List<Event> found = new ArrayList<>();
        for (Event event : events) {
            if (event.getType().equals(type)) {
                found.add(event);
            }
        }
        return found.get(n - 1);
    }

    private void playUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds, each advancing the looper clock by 10 ms and sleeping 2 ms of real
        // time: about 30 s of looper time and at least 6 s of wall time.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        // A timeout fails with the main lifecycle events seen so far, which shows how far the
        // player got.
        assertTrue("timed out; events: " + types("adDataReady", "didSetSource", "didPlay", "didSeekTo", "completed", "error"),
                condition.getAsBoolean());
    }
}
