/*
 * Exercises the event emitter directly, without a view. Each listener made by record appends
 * "name:type" to calls, so a single assertion per test checks which listeners ran and in what
 * order. The tests cover ordering with default and wildcard listeners, cancelling, removal,
 * component-scoped listeners, request and respond, disabling, and number conversion on Event.
 */
package com.brightcove.player.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EventEmitterImplTest {
    private final EventEmitterImpl emitter = new EventEmitterImpl();
    private final List<String> calls = new ArrayList<>();

    private EventListener record(String name) {
        return event -> calls.add(name + ":" + event.getType());
    }

    /** A default listener, as the player declares its own handling of an event. */
    private class DefaultListener implements EventListener {
        @Override
        @Default
        public void processEvent(Event event) {
            calls.add("default:" + event.getType());
        }
    }

    @Test
    public void listenersRunInRegistrationOrderWithDefaultsLast() {
        emitter.on("play", new DefaultListener());
        emitter.on("play", record("a"));
        emitter.on("*", record("any"));
        emitter.on("play", record("b"));
        emitter.on("pause", record("c"));

        emitter.emit("play");
        emitter.emitNow("pause", Collections.emptyMap());

        // Traced: the play listeners were registered as default, a, any, b, so the non-defaults
        // run in that order and the default runs last. For pause, any was registered before c and
        // runs first.
        assertEquals(Arrays.asList("a:play", "any:play", "b:play", "default:play",
                "any:pause", "c:pause"), calls);
    }

    @Test
    public void preventDefaultSkipsDefaultsAndStopPropagationStopsTheRest() {
        emitter.on("seekTo", new DefaultListener());
        // preventDefault keeps the default listener from running, but later non-default listeners
        // still run; stopPropagation below also stops the listeners after it, so "after stop"
        // never appears.
        emitter.on("seekTo", event -> event.preventDefault());
        emitter.on("seekTo", record("after prevent"));
        emitter.emit("seekTo");

        emitter.on("stop", event -> event.stopPropagation());
        emitter.on("stop", record("after stop"));
        emitter.emit("stop");

        assertEquals(Collections.singletonList("after prevent:seekTo"), calls);
    }

    @Test
    public void onceRunsOnceAndOffRemovesByIdOrAll() {
        emitter.once("play", record("once"));
        int id = emitter.on("play", record("on"));
        int anyId = emitter.on("*", record("any"));
        // The first emit runs once, on and any. After that the once listener is gone, and the
        // other two are removed by the ids that on returned, so the second emit reaches nobody.
        // off() with no arguments also removes "later" before the third emit.
        emitter.emit("play");
        emitter.off("play", id);
        emitter.off("*", anyId);
        emitter.emit("play");

        emitter.on("play", record("later"));
        emitter.off();
        emitter.emit("play");

        assertEquals(Arrays.asList("once:play", "on:play", "any:play"), calls);
    }

    /**
     * The declared events become the allowed set that the component's registering emitter reports.
     */
    @ListensFor(events = {"play", "pause"})
    private static class TestComponent extends AbstractComponent {
        TestComponent(EventEmitter eventEmitter, EventListener listener) {
            super(eventEmitter);
            addListener("play", listener);
            addOnceListener("pause", listener);
        }
    }

    @Test
    public void componentRemovesOnlyItsOwnListeners() {
        TestComponent component = new TestComponent(emitter, record("component"));
        emitter.on("play", record("other"));

        RegisteringEventEmitter registering = (RegisteringEventEmitter) component.getEventEmitter();
        assertEquals(new LinkedHashSet<>(Arrays.asList("play", "pause")),
                registering.getAllowedListenEvents());

        // removeListeners drops both of the component's listeners, including the once listener,
        // but leaves "other", which was registered on the emitter directly.
        component.removeListeners();
        emitter.emit("play");
        emitter.emit("pause");

        assertEquals(Collections.singletonList("other:play"), calls);
    }

    @Test
    public void requestListenerReceivesTheFirstResponse() {
        emitter.on("getVolume", event -> {
            Map<String, Object> response = new HashMap<>(event.properties);
            response.put("volume", 0.5f);
            // respond is called twice, yet only the first response reaches the request listener,
            // as the single entry shows; that response is the copied properties plus a volume of
            // 0.5.
            emitter.respond(response);
            emitter.respond(event);
        });
        emitter.request("getVolume", event ->
                calls.add(event.getType() + "=" + event.getProperty("volume", Float.class)));

        assertEquals(Collections.singletonList("getVolume=0.5"), calls);
    }

    @Test
    public void disabledEmitterDeliversNothing() {
        emitter.on("play", record("a"));
        // An emit while the emitter is disabled is dropped, not queued: after enable, only the
        // second emit is delivered.
        emitter.disable();
        emitter.emit("play");
        emitter.enable();
        emitter.emit("play");

        assertEquals(Collections.singletonList("a:play"), calls);
    }

    @Test
    public void numberPropertiesConvertFromAnyNumberAndAbsentIsMinusOne() {
        Event event = new Event("progress");
        // The values are stored as Long and Integer, so each getter must convert: 42L reads as the
        // int 42, 7 reads as 7L, and 5,000,000,000, which is beyond int range, is read through the
        // long getter.
        event.properties.put("playheadPositionLong", 5_000_000_000L);
        event.properties.put("duration", 42L);
        event.properties.put("position", 7);

        assertEquals(42, event.getIntegerProperty("duration"));
        assertEquals(5_000_000_000L, event.getLongProperty("playheadPositionLong"));
        assertEquals(7L, event.getLongProperty("position"));
        assertEquals(-1, event.getIntegerProperty("missing"));
        assertEquals(-1L, event.getLongProperty("missing"));
    }
}
