/*
 * Plays ads through an ExoAdPlayer bound to a video view in a Robolectric activity, with the media
 * served over HTTP by a local server started in setUp. Two logs are checked. events holds every
 * event type the view's emitter sends, with runs of adProgress collapsed, and calls holds the
 * listener's start, completion and error callbacks with the ad id. Work posted to the main looper
 * runs only as the tests idle it, through idleUntil or idleFor. tearDown releases the player
 * before closing the server.
 */
package com.brightcove.player.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.brightcove.stubs.MediaFiles;
import com.brightcove.stubs.StubServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExoAdPlayerTest {
    private StubServer server;
    private ExoAdPlayer adPlayer;
    private EventEmitter emitter;
    private final List<String> events = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; server.url builds request URLs against it.
        server = new StubServer(0);
        // Files in the /media test resource folder are served under the /media path.
        MediaFiles.register(server, "/media", Paths.get(getClass().getResource("/media").toURI()));
        server.start();
        BrightcoveExoPlayerVideoView view = new BrightcoveExoPlayerVideoView(
                Robolectric.buildActivity(Activity.class).setup().get());
        emitter = view.getEventEmitter();
        // "*" subscribes to every event type.
        emitter.on("*", event -> {
            // adProgress repeats; one entry stands for a run of them.
            if (!event.getType().equals("adProgress") || !events.get(events.size() - 1).equals("adProgress")) {
                events.add(event.getType());
            }
        });
        adPlayer = ExoAdPlayer.create(view);
        // Only start, completion and error are recorded; skips and pauses leave no entry.
        adPlayer.addListener(new AdPlayer.Listener<AdAsset>() {
            @Override public void onDurationChanged(long duration) { }
            @Override public void onAdStarted(AdAsset ad) { calls.add("started " + ad.getAdId()); }
            @Override public void onAdCompleted(AdAsset ad) { calls.add("completed " + ad.getAdId()); }
            @Override public void onAdPaused(AdAsset ad) { }
            @Override public void onAdResumed(AdAsset ad) { }
            @Override public void onAdProgress(long position, AdAsset ad) { }
            @Override public void onError(AdAsset ad, Exception e) { calls.add("error " + ad.getAdId()); }
            @Override public void onAdSkipped(AdAsset ad) { }
        });
    }

    @After
    public void tearDown() {
        adPlayer.release();
        server.close();
    }

    /** Loads and plays an ad of the stand-in, idling the main looper until it completes or fails. */
    private void playAd(String path, DeliveryType type) throws InterruptedException {
        // Every asset has the id ad1, so entries from repeated plays differ only by their order in
        // calls.
        adPlayer.loadAd(new AdAsset("ad1", "Ad one", server.url(path), type,
                AdAsset.AdType.PREROLL, false, 0, 1, 1));
        adPlayer.playAd();
        idleUntil(() -> calls.contains("completed ad1") || calls.contains("error ad1"));
    }

    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds move the looper clock 50 ms each, 15 s in all, while the 10 ms real
        // sleep lets the player's loading threads progress; a timeout ends quietly and leaves the
        // caller's assertions to fail.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void anAdPlaysToItsEndWithTheAdEventsInOrder() throws Exception {
        playAd("/media/video.mp4", DeliveryType.MP4);
        // The activity comes back with the break over: the ended ad is not resumed.
        emitter.emit("activityResumed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(Arrays.asList("started ad1", "completed ad1"), calls);
        // didInterruptContent and didResumeContent are the content playback's answers.
        assertEquals(Arrays.asList("willInterruptContent", "didInterruptContent", "adBreakStarted", "adStarted",
                "adProgress", "adCompleted", "adBreakCompleted", "willResumeContent", "didResumeContent", "play",
                "activityResumed"),
                events);
    }

    @Test
    public void anAdOfAnUnknownTypeOrThatTheServerDoesNotHaveReachesOnError() throws Exception {
        // An UNKNOWN delivery type reports an error without ever reporting a start.
        playAd("/media/video.mp4", DeliveryType.UNKNOWN);
        assertEquals(Arrays.asList("error ad1"), calls);

        calls.clear();
        // A path the server has no file for.
        playAd("/media/missing.mp4", DeliveryType.MP4);

        assertTrue(calls.toString(), calls.contains("error ad1"));
        // events is never cleared, so this checks that neither play produced adCompleted.
        assertFalse(events.toString(), events.contains("adCompleted"));
    }

    @Test
    public void aSkippedAdAndTheNextAdEachCompleteOnce() throws Exception {
        adPlayer.loadAd(new AdAsset("ad1", "Ad one", server.url("/media/video.mp4"), DeliveryType.MP4,
                AdAsset.AdType.PREROLL, false, 0, 1, 1));
        adPlayer.playAd();
        // The skip comes only once the ad is progressing.
        idleUntil(() -> events.contains("adProgress"));
        adPlayer.skipAd();
        playAd("/media/video.mp4", DeliveryType.MP4);

        // Both the skipped ad and the second ad emit adCompleted, while the listener records a
        // completion only for the ad that played to its end.
        assertEquals(events.toString(), 2, events.stream().filter("adCompleted"::equals).count());
        assertEquals(Arrays.asList("started ad1", "started ad1", "completed ad1"), calls);
    }
}
