/*
 * Runs ConcurrencyClient instances against a local server whose ConcurrencyApi allows a given
 * number of concurrent viewers. Each client gets its own view and emitter. Events from all of them
 * land in one list as "viewer type", and every session list the listeners receive is appended to
 * sessions, so order across viewers can be asserted. Playback is driven by emitting events such as
 * didPlay, stop, completed and activityPaused by hand. Requests are counted per HTTP method from
 * the server's log, and the server is closed after each test.
 */
package com.brightcove.player.concurrency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.brightcove.stubs.ConcurrencyApi;
import com.brightcove.stubs.StubServer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConcurrencyClientTest {
    private StubServer server;
    private final List<String> events = new ArrayList<>();
    private final List<ConcurrencySession> sessions = new ArrayList<>();

    @After
    public void stopServer() {
        server.close();
    }

    private void startServer(int maxConcurrency) throws Exception {
        server = new StubServer(0);
        new ConcurrencyApi(maxConcurrency, 1000).register(server);
        server.start();
    }

    /** A view with a client for the viewer, pointed at the stand-in; its events go to events. */
    private ConcurrencyClient client(String viewer) throws Exception {
        // The playhead is past 0 whenever the client looks at it, as in a video that has played.
        BrightcoveExoPlayerVideoView view = new BrightcoveExoPlayerVideoView(
                Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            public long getCurrentPosition() {
                return 1000;
            }
        };
        EventEmitter emitter = view.getEventEmitter();
        // All clients share this list, so events from different viewers are kept in the order they
        // happened.
        emitter.on("*", event -> events.add(viewer + " " + event.getType()));
        ConcurrencyClient client = new ConcurrencyClient(RuntimeEnvironment.getApplication(), emitter, view);
        // setHeartbeatUri is not public, so it is reached by reflection; afterwards the handler
        // sends its requests to /api/v1 on the local server.
        Method setHeartbeatUri = DefaultConcurrencyHandler.class.getDeclaredMethod("setHeartbeatUri", String.class);
        setHeartbeatUri.setAccessible(true);
        setHeartbeatUri.invoke(client.getDefaultConcurrencyHandler(), server.url("/api/v1"));
        // Only the viewer value differs between clients, and it is what shows up as each session's
        // end viewer id.
        Map<String, String> headers = new HashMap<>();
        headers.put("accid", "1234");
        headers.put("video", "v1");
        headers.put("viewer", viewer);
        client.setRequestHeaders(headers);
        client.setSessionsListener(list -> sessions.addAll(list));
        return client;
    }

    /** Runs what is due on the main looper, without moving its clock, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // idle() runs only tasks already due, so delayed heartbeats never fire here; up to 500
        // sleeps of 10 ms give server responses time to arrive, and the condition is asserted at
        // the end.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private long requests(String method) {
        return server.getRequests().stream().filter(request -> request.method.equals(method)).count();
    }

    private static void play(ConcurrencyClient client) {
        client.getEventEmitter().emit("didPlay");
    }

    @Test
    public void aHeartbeatStartsOnDidPlayAndRepeatsAtTheServersInterval() throws Exception {
        startServer(1);
        ConcurrencyClient client = client("alice");
        play(client);
        await(() -> client.getDefaultConcurrencyHandler().isHeartbeatActive());
        // The first request must declare a JSON body.
        assertEquals("application/json", server.getRequests().get(0).headers.get("Content-Type"));

        // For beats 2, one POST exists, and 100 ms of real time adds none because the looper clock
        // has not moved; advancing it 1000 ms brings the second POST. The round for beats 3 then
        // goes from two POSTs to three.
        for (int beats = 2; beats <= 3; beats++) {
            Thread.sleep(100);
            assertEquals(beats - 1, requests("POST"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // The lambda needs an effectively final copy of the loop counter.
            final long expected = beats;
            await(() -> requests("POST") == expected);
        }
    }

    @Test
    public void aSecondViewerOverTheLimitIsStoppedWithMaxConcurrencyReached() throws Exception {
        startServer(1);
        ConcurrencyClient alice = client("alice");
        play(alice);
        await(() -> alice.getDefaultConcurrencyHandler().isHeartbeatActive());

        // With a limit of 1, the second viewer's start is refused.
        play(client("bob"));
        await(() -> !sessions.isEmpty());

        // The refused viewer is stopped, its heartbeat is reported stopped, and then
        // gscMaxConcurrencyReached follows; the first viewer gets no event after didPlay.
        assertEquals(Arrays.asList("alice didPlay", "bob didPlay", "bob stop", "bob gscHeartbeatStopped",
                "bob gscMaxConcurrencyReached"), events);
        // The session list delivered on refusal holds only the viewer who was already playing.
        assertEquals("alice", sessions.get(0).getEndViewerID());
        assertEquals(1, sessions.size());
    }

    @Test
    public void requestActiveSessionsListsTheLiveSessions() throws Exception {
        // A limit of 2 lets both viewers hold sessions.
        startServer(2);
        ConcurrencyClient alice = client("alice");
        ConcurrencyClient bob = client("bob");
        play(alice);
        play(bob);
        await(() -> alice.getDefaultConcurrencyHandler().isHeartbeatActive()
                && bob.getDefaultConcurrencyHandler().isHeartbeatActive());
        // A request from one client lists the sessions of both viewers.
        alice.requestActiveSessions();
        await(() -> sessions.size() == 2);

        // A stopped viewer's session ends (DELETE) and leaves the list.
        alice.getEventEmitter().emit("stop");
        await(() -> requests("DELETE") == 1);
        // Cleared so that only the next answer is checked.
        sessions.clear();
        bob.requestActiveSessions();
        await(() -> !sessions.isEmpty());
        assertEquals("bob", sessions.get(0).getEndViewerID());
        assertEquals(1, sessions.size());

        // A request that fails gives the listener an empty list.
        server.close();
        List<List<ConcurrencySession>> answers = new ArrayList<>();
        // A separate listener keeps the failure's answer apart from sessions.
        bob.setSessionsListener(answers::add);
        bob.requestActiveSessions();
        await(() -> !answers.isEmpty());
        assertTrue(answers.get(0).isEmpty());
    }

    @Test
    public void aResumeAfterTheVideoCompletedStartsNoHeartbeat() throws Exception {
        startServer(1);
        ConcurrencyClient client = client("alice");
        play(client);
        await(() -> client.getDefaultConcurrencyHandler().isHeartbeatActive());
        // Paused while playing, the heartbeat stops and starts again on resume.
        client.getEventEmitter().emit("activityPaused");
        client.getEventEmitter().emit("activityResumed");
        await(() -> client.getDefaultConcurrencyHandler().isHeartbeatActive());

        // Pausing already ended one session, so completing makes the second DELETE.
        client.getEventEmitter().emit("completed");
        await(() -> requests("DELETE") == 2);
        // After completion, a pause and resume must not start a heartbeat again; the idle, the 300
        // ms wait and the second idle let any such request reach the server.
        client.getEventEmitter().emit("activityPaused");
        client.getEventEmitter().emit("activityResumed");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The two POSTs come from the first play and from the resume before completion.
        assertEquals(2, requests("POST"));
    }
}
