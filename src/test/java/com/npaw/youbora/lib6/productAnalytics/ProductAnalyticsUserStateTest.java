/*
 * Checks how ProductAnalyticsUserState switches between passive and active. The first setActive
 * fires one switch-to-active event and writes "active" into custom dimension 3, a second setActive
 * while active fires nothing, and after the timeout a timer fires the switch-to-passive event. It
 * also checks that one new timer thread serves the calls and that the thread ends after dispose.
 */
package com.npaw.youbora.lib6.productAnalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.npaw.youbora.lib6.plugin.Options;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductAnalyticsUserStateTest {

    @Test
    public void setActiveFiresActiveOnceThenPassiveAfterTimeout() throws Exception {
        // Thread-safe lists are used because the passive event is added from the timer thread.
        List<String> fired = new CopyOnWriteArrayList<>();
        List<Map<String, String>> dimensions = new CopyOnWriteArrayList<>();
        // The passive event releases this latch, so the test waits on it instead of sleeping for a
        // fixed time.
        CountDownLatch passive = new CountDownLatch(1);
        Options options = new Options();
        // The callback records each event's name and dimensions; returning Unit.INSTANCE satisfies
        // the Kotlin function type.
        ProductAnalyticsUserState userState = new ProductAnalyticsUserState(3, 200L, (name, dims, transforms, metrics) -> {
            fired.add(name);
            dimensions.add(dims);
            if (name.endsWith("Passive")) passive.countDown();
            return Unit.INSTANCE;
        }, new AtomicReference<>(options));
        // Construction alone already writes "passive" into the shared options.
        assertEquals("passive", options.contentCustomDimension3);

        // These are the threads alive before the calls, so removing them afterwards leaves only
        // the new ones.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        userState.setActive("click");
        userState.setActive("scroll");
        // One timer thread serves every call, and dispose ends it.
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeAll(before);
        // Only threads named like java.util.Timer's default "Timer-" threads are kept.
        timers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        assertEquals(1, timers.size());
        // The second setActive adds no event because the state is already active.
        assertEquals(List.of("Content Playback State Switch to Active"), fired);
        assertEquals("passive to active", dimensions.get(0).get("stateFromTo"));
        assertEquals("click", dimensions.get(0).get("triggerEvent"));
        assertEquals("active", options.contentCustomDimension3);

        assertTrue(passive.await(5, TimeUnit.SECONDS));
        assertEquals("Content Playback State Switch to Passive", fired.get(1));
        assertEquals("active to passive", dimensions.get(1).get("stateFromTo"));
        assertEquals("timer", dimensions.get(1).get("triggerEvent"));
        // Nothing else fires after the switch to passive.
        assertEquals(2, fired.size());
        userState.dispose();
        Thread timer = timers.iterator().next();
        // join waits up to 5 s for the timer thread to finish after dispose.
        timer.join(5000);
        assertFalse(timer.isAlive());
    }
}
