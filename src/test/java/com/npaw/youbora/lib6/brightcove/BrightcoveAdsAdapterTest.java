/*
 * Drives a BrightcoveAdsAdapter through the event emitter of a real ExoPlayer video view and
 * checks what it reports to its listener. That covers the number and times of the VMAP breaks,
 * break start and stop, and ad start, join, quartiles and stop, along with the ad's title and
 * duration at each event. Ad data arrives as an adDataReady event that carries a parsed VMAP,
 * while the pod for the pre-roll is built by hand from the first VMAP break. A second adDataReady
 * after a duration change checks that the break times are worked out again for the new video.
 */
package com.npaw.youbora.lib6.brightcove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brightcove.iabparser.util.Utils;
import com.brightcove.iabparser.vmap.VMAP;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.brightcove.ssai.ad.AdBreak;
import com.brightcove.ssai.ad.AdBreakMapper;
import com.brightcove.ssai.ad.AdPod;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrightcoveAdsAdapterTest {

    @Test
    public void reportsSsaiBreaksAdQuartilesAndStops() throws Exception {
        // The view needs an Activity context, which Robolectric builds and sets up.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrightcoveExoPlayerVideoView view = new BrightcoveExoPlayerVideoView(activity);
        EventEmitter emitter = view.getEventEmitter();
        BrightcoveAdsAdapter adapter = new BrightcoveAdsAdapter(view);
        // The host's listener: each event with its quartile, and the ad's title and duration.
        List<String> fired = new ArrayList<>();
        // Each entry is the event name, the quartile value when the params have one, and then the
        // title and duration read from the adapter at that moment, so "null null" means neither
        // was set.
        adapter.setEventListener((event, params) -> fired.add(event + params.getOrDefault("quartile", "")
                + " " + adapter.getTitle() + " " + adapter.getDuration()));

        VMAP vmap = new VMAP(Utils.getContent(getClass().getResourceAsStream("/com/brightcove/iabparser/two-breaks.vmap.xml")));
        vmap.parse();
        emitter.emit("adDataReady", Map.of("vmapResponse", vmap));
        // A pre-roll at 0 and a mid-roll at 00:05:00 (in seconds).
        assertEquals(Integer.valueOf(2), adapter.getGivenBreaks());
        // The break times are 0 and 300 seconds.
        assertEquals(List.of(0L, 300L), adapter.getBreaksTime());

        com.brightcove.iabparser.vmap.AdBreak preRoll = vmap.getAdBreakList().get(0);
        AdPod pod = AdPod.create(0);
        // The pod holds only the pre-roll break, and after adBreakStarted the adapter reports 1
        // given ad.
        pod.addAdBreak(AdBreak.create(0, preRoll, new AdBreakMapper(600_000, 0)));
        emitter.emit("adBreakStarted", Map.of("adPod", pod));
        assertEquals(Integer.valueOf(1), adapter.getGivenAds());
        // vastLinear is the Linear of the first creative of the first inline ad in the pre-roll;
        // its duration is reported as 15.0.
        emitter.emit("adStarted", Map.of("adId", "a-pre-1", "adTitle", "Pre 1", "vastLinear",
                preRoll.getAdSource().getVASTAdData().getVAST().getAdList().get(0).getInLine().getCreatives().get(0).getLinear()));
        // 12000 ms is 80 % of the 15000 ms ad.
        emitter.emit("adProgress", Map.of("progressBarPlayheadPositionLong", 12_000L));
        // Past 75 % of the 15 s ad, one quartile per 100 ms tick, then the timer stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // adCompleted produces stop, and adBreakCompleted produces the closing adBreakStop.
        emitter.emit("adCompleted");
        emitter.emit("adBreakCompleted");

        // join follows start, and all three quartiles fire even though the playhead jumped
        // straight past 75 %.
        assertEquals(List.of("adBreakStart null null", "start Pre 1 15.0", "join Pre 1 15.0",
                "quartile1 Pre 1 15.0", "quartile2 Pre 1 15.0", "quartile3 Pre 1 15.0",
                "stop Pre 1 15.0", "adBreakStop null null"), fired);
        // The stop reset the ad's values.
        assertNull(adapter.getResource());
        assertNull(adapter.getPlayhead());

        // The next video's breaks alone, in seconds: a mid-roll an hour in and a post-roll at its end.
        emitter.emit("videoDurationChanged", Map.of("durationLong", 7_200_000L));
        // The resource text is edited: the quoted "start" becomes "end" and 00:05:00.000 becomes
        // 01:05:00.000, which gives 3900 s and, for the end break, the 7200 s duration set just
        // before.
        VMAP next = new VMAP(Utils.getContent(getClass().getResourceAsStream("/com/brightcove/iabparser/two-breaks.vmap.xml"))
                .replace("\"start\"", "\"end\"").replace("00:05:00.000", "01:05:00.000"));
        next.parse();
        emitter.emit("adDataReady", Map.of("vmapResponse", next));
        assertEquals(List.of(3900L, 7200L), adapter.getBreaksTime());
        // Detaches the adapter's listeners from the emitter once the checks are done.
        adapter.unregisterListeners();
    }
}
