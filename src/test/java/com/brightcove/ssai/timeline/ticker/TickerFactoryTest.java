/*
 * Checks that the ticker from TickerFactory polls the view's playhead on the main looper once
 * every TICK_INTERVAL_MS. It passes the previous and current positions to its observers in the
 * order they were registered, and reset stops any further ticks.
 */
package com.brightcove.ssai.timeline.ticker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brightcove.player.view.BaseVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TickerFactoryTest {

    /**
     * The overridden getCurrentPosition reads this field, so the test sets the playhead directly.
     */
    private long position;

    @Test
    public void tickerReadsThePlayheadAndCallsObserversInOrderUntilReset() {
        BaseVideoView view = new BaseVideoView(RuntimeEnvironment.getApplication()) {
            @Override
            public long getCurrentPosition() {
                return position;
            }
        };
        Ticker ticker = TickerFactory.createTicker(view);
        List<String> ticks = new ArrayList<>();
        ticker.registerObserver((last, current) -> ticks.add("a " + last + "-" + current));
        ticker.registerObserver((last, current) -> ticks.add("b " + last + "-" + current));

        position = 100;
        // Idling the Robolectric main looper for one interval runs one tick, which calls both
        // observers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TickerFactory.TICK_INTERVAL_MS));
        // Paused: the same position is reported again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TickerFactory.TICK_INTERVAL_MS));
        // Idling for another interval after reset adds nothing to ticks.
        ticker.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TickerFactory.TICK_INTERVAL_MS));

        // The first tick reports 0 as its last position.
        assertEquals(Arrays.asList("a 0-100", "b 0-100", "a 100-100", "b 100-100"), ticks);
    }
}
