package com.brightcove.player.event;

import java.util.Map;

/**
 * Emits events to registered listeners.
 */
public interface EventEmitter {
    /**
     * Disable emission of events.
     */
    void disable();

    /**
     * Emit an event with the given type and no arguments
     *
     * @param type  the event type
     */
    void emit(String type);

    /**
     * Emit an event with the given type and arguments
     *
     * @param type  the event type
     * @param arguments A map of the arguments to pass to the event listeners
     */
    void emit(String type, Map<String, Object> arguments);

    /**
     * Emits event immediately.
     *
     * @param type  the event type
     * @param arguments A map of the arguments to pass to the event listeners
     */
    void emitNow(String type, Map<String, Object> arguments);

    /**
     * <p>Each event can be listened to multiple times. <code>on</code> register a
     * function on the type event. That callback will be called when the event
     * occurs.
     *
     * @param type  the event type
     * @param listener the listener to register
     * @return int The listener's id, which can be used to remove the listener
     */
    @SuppressWarnings("UnusedReturnValue")
    int on(String type, EventListener listener);

    /**
     * Register a function on the type event. That callback will be called when
     * the event occurs, and the callback will be removed from the list of
     * callbacks so it will only be called once
     *
     * @param type  the event type
     * @param listener the listener to register
     * @return int The listener's id, which can be used to remove the listener
     */
    @SuppressWarnings("UnusedReturnValue")
    int once(String type, EventListener listener);

    /**
     * Remove the listener with the given id (returned by {@link #on} or
     * {@link #once}) from the type event.
     *
     * @param type  the event type
     * @param id  The id of the listener
     */
    void off(String type, int id);

    /**
     * Remove all listeners all events.
     */
    void off();

    /**
     * Re-enable event emission.
     */
    void enable();

    /**
     * Send a request for an event.
     *
     * @param type  the event type
     * @param listener the listener to receive the response
     */
    void request(String type, EventListener listener);

    /**
     * Send a request for an event using the supplied properties.
     *
     * @param type  the event type
     * @param properties   A map of the properties to pass to the event listeners
     * @param listener given listener
     */
    void request(String type, Map<String, Object> properties, EventListener listener);

    /**
     * Respond with an event
     *
     * @param event The event to response with
     */
    void respond(Event event);

    /**
     * Respond with a map of properties
     *
     * @param properties  A map of properties to respond with
     */
    void respond(Map<String, Object> properties);
}
