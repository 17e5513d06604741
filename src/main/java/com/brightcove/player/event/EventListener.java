package com.brightcove.player.event;

/**
 * Receives the events it is registered for on an {@link EventEmitter}.
 */
public interface EventListener {
    /**
     * Handles an event.
     *
     * @param event the event
     */
    void processEvent(Event event);
}
