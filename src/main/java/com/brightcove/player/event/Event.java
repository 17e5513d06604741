package com.brightcove.player.event;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A basic implementation of the {@link AbstractEvent}.  This provides
 * the ability to add and remove properties from the {@code Event}
 */
public class Event extends AbstractEvent<Object> {
    /**
     * Writes go to this field; getProperties returns a read-only view backed by it, so later
     * writes still show through.
     */
    public final Map<String, Object> properties = new HashMap<>();

    /**
     * Constructor.
     *
     * @param type the event type
     */
    public Event(String type) {
        super(type);
    }

    /**
     * Returns an unmodifiable map of the backing properties.
     *
     * @return an unmodifiable map of the properties
     */
    @Override
    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(properties);
    }
}
