package com.brightcove.player.event;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a root emitter for one component class. It keeps the ids of the listeners registered
 * through it, so its {@link #off()} removes only those; everything else goes to the root emitter.
 */
public class RegisteringEventEmitter implements EventEmitter {
    private final EventEmitter root;
    private final Set<String> allowedListenEvents;
    private final Map<Integer, String> registered = new LinkedHashMap<>();

    private RegisteringEventEmitter(EventEmitter root, Class<?> componentClass) {
        this.root = root;
        ListensFor listensFor = componentClass.getAnnotation(ListensFor.class);
        this.allowedListenEvents = listensFor == null ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(listensFor.events())));
    }

    /**
     * Wraps the given emitter (or, when it is itself a wrapper, its root) for a component class.
     *
     * @param emitter the emitter to wrap
     * @param componentClass the component class whose annotations apply
     * @return the wrapping emitter
     */
    public static EventEmitter build(EventEmitter emitter, Class<?> componentClass) {
        if (emitter instanceof RegisteringEventEmitter) {
            emitter = ((RegisteringEventEmitter) emitter).root;
        }
        return new RegisteringEventEmitter(emitter, componentClass);
    }

    /**
     * @return the events named in the component class's {@link ListensFor} annotation
     */
    public Set<String> getAllowedListenEvents() {
        return allowedListenEvents;
    }

    @Override
    public void disable() {
        root.disable();
    }

    @Override
    public void emit(String type) {
        root.emit(type);
    }

    @Override
    public void emit(String type, Map<String, Object> arguments) {
        root.emit(type, arguments);
    }

    @Override
    public void emitNow(String type, Map<String, Object> arguments) {
        root.emitNow(type, arguments);
    }

    @Override
    public synchronized int on(String type, EventListener listener) {
        int id = root.on(type, listener);
        registered.put(id, type);
        return id;
    }

    @Override
    public synchronized int once(String type, EventListener listener) {
        int id = root.once(type, listener);
        registered.put(id, type);
        return id;
    }

    @Override
    public synchronized void off(String type, int id) {
        root.off(type, id);
        registered.remove(id);
    }

    /**
     * Removes only the listeners registered through this emitter.
     */
    @Override
    public synchronized void off() {
        for (Map.Entry<Integer, String> entry : registered.entrySet()) {
            root.off(entry.getValue(), entry.getKey());
        }
        registered.clear();
    }

    @Override
    public void enable() {
        root.enable();
    }

    @Override
    public void request(String type, EventListener listener) {
        root.request(type, listener);
    }

    @Override
    public void request(String type, Map<String, Object> properties, EventListener listener) {
        root.request(type, properties, listener);
    }

    @Override
    public void respond(Event event) {
        root.respond(event);
    }

    @Override
    public void respond(Map<String, Object> properties) {
        root.respond(properties);
    }
}
