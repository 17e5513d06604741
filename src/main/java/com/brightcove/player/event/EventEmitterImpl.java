package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event bus. Events are delivered synchronously, on the emitting thread, to the listeners of
 * their type and to the {@code "*"} listeners: in order of registration, the {@link Default}
 * listeners after the others.
 */
public class EventEmitterImpl implements EventEmitter {
    /** The type whose listeners receive every event. */
    private static final String ANY_TYPE = "*";

    /** The property of a request event that names the request, for {@link #respond}. */
    private static final String REQUEST_TOKEN = "requestToken";

    private final Map<String, List<Registration>> registrations = new HashMap<>();
    private final Map<Integer, Request> requests = new HashMap<>();
    private int lastId;
    private volatile boolean enabled = true;

    private static final class Registration {
        final int id;
        final String type;
        final EventListener listener;
        final boolean once;
        final boolean isDefault;
        /** Set when removed, so a delivery already under way skips the listener. */
        volatile boolean removed;

        Registration(int id, String type, EventListener listener, boolean once) {
            this.id = id;
            this.type = type;
            this.listener = listener;
            this.once = once;
            this.isDefault = isDefault(listener);
        }
    }

    private static final class Request {
        final String type;
        final EventListener listener;

        Request(String type, EventListener listener) {
            this.type = type;
            this.listener = listener;
        }
    }

    @Override
    public void disable() {
        enabled = false;
    }

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void emit(String type) {
        emitNow(type, Collections.emptyMap());
    }

    @Override
    public void emit(String type, Map<String, Object> arguments) {
        emitNow(type, arguments);
    }

    @Override
    public void emitNow(String type, Map<String, Object> arguments) {
        if (!enabled) {
            return;
        }
        Event event = new Event(type);
        event.properties.putAll(arguments);
        for (Registration registration : listenersFor(type)) {
            if (event.propagationStopped) {
                break;
            }
            if (registration.isDefault && event.defaultPrevented) {
                continue;
            }
            // A once listener runs only for the delivery that removes it.
            if (registration.once ? !remove(registration.type, registration.id) : registration.removed) {
                continue;
            }
            registration.listener.processEvent(event);
        }
    }

    @Override
    public int on(String type, EventListener listener) {
        return add(type, listener, false);
    }

    @Override
    public int once(String type, EventListener listener) {
        return add(type, listener, true);
    }

    @Override
    public void off(String type, int id) {
        remove(type, id);
    }

    @Override
    public synchronized void off() {
        for (List<Registration> list : registrations.values()) {
            for (Registration registration : list) {
                registration.removed = true;
            }
        }
        registrations.clear();
    }

    @Override
    public void request(String type, EventListener listener) {
        request(type, new HashMap<>(), listener);
    }

    /**
     * Emits the request event, its properties holding a {@code requestToken}; the listener
     * receives the first response that carries the same token.
     */
    @Override
    public void request(String type, Map<String, Object> properties, EventListener listener) {
        int token;
        synchronized (this) {
            token = ++lastId;
            requests.put(token, new Request(type, listener));
        }
        Map<String, Object> arguments = new HashMap<>(properties);
        arguments.put(REQUEST_TOKEN, token);
        emit(type, arguments);
    }

    /**
     * Hands the event to the listener of the request named by its {@code requestToken}.
     */
    @Override
    public void respond(Event event) {
        Request request = takeRequest(event.properties.get(REQUEST_TOKEN));
        if (request != null) {
            request.listener.processEvent(event);
        }
    }

    /**
     * Hands an event of the request's type with these properties to the listener of the request
     * named by their {@code requestToken}.
     */
    @Override
    public void respond(Map<String, Object> properties) {
        Request request = takeRequest(properties.get(REQUEST_TOKEN));
        if (request != null) {
            Event event = new Event(request.type);
            event.properties.putAll(properties);
            request.listener.processEvent(event);
        }
    }

    private synchronized Request takeRequest(Object token) {
        return requests.remove(token);
    }

    private synchronized int add(String type, EventListener listener, boolean once) {
        int id = ++lastId;
        List<Registration> list = registrations.get(type);
        if (list == null) {
            list = new ArrayList<>();
            registrations.put(type, list);
        }
        list.add(new Registration(id, type, listener, once));
        return id;
    }

    /**
     * @return whether the listener was still registered
     */
    private synchronized boolean remove(String type, int id) {
        List<Registration> list = registrations.get(type);
        if (list != null) {
            for (Registration registration : list) {
                if (registration.id == id) {
                    registration.removed = true;
                    return list.remove(registration);
                }
            }
        }
        return false;
    }

    /**
     * @return the listeners of the type and the "*" listeners, the default ones last, each part
     * in order of registration
     */
    private synchronized List<Registration> listenersFor(String type) {
        List<Registration> result = new ArrayList<>();
        List<Registration> typed = registrations.get(type);
        if (typed != null) {
            result.addAll(typed);
        }
        List<Registration> any = registrations.get(ANY_TYPE);
        if (any != null && !ANY_TYPE.equals(type)) {
            result.addAll(any);
        }
        Collections.sort(result, (a, b) -> a.isDefault != b.isDefault
                ? (a.isDefault ? 1 : -1) : Integer.compare(a.id, b.id));
        return result;
    }

    private static boolean isDefault(EventListener listener) {
        try {
            return listener.getClass().getMethod("processEvent", Event.class)
                    .isAnnotationPresent(Default.class);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
