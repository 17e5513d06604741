package com.brightcove.player.event;

import java.util.Map;

/**
 * The base of every event: a type and a map of properties. A listener may stop the event from
 * reaching later listeners, or prevent the {@link Default} listeners from handling it.
 *
 * @param <T> the type of the property values
 */
public abstract class AbstractEvent<T> {
    private final String type;

    /** Set by {@link #stopPropagation()}; read by the emitter. */
    boolean propagationStopped;

    /** Set by {@link #preventDefault()}; read by the emitter. */
    boolean defaultPrevented;

    /**
     * Constructor.
     *
     * @param type the event type
     */
    public AbstractEvent(String type) {
        this.type = type;
    }

    /**
     * @return the event type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the properties of the event
     */
    public abstract Map<String, T> getProperties();

    /**
     * @param key the property name
     * @return the property value, or null when absent
     */
    public T getProperty(String key) {
        return getProperties().get(key);
    }

    /**
     * @param key the property name
     * @param type the expected class of the value
     * @return the property value cast to the given class, or null when absent
     */
    public <V> V getProperty(String key, Class<V> type) {
        return type.cast(getProperties().get(key));
    }

    /**
     * @param key the property name
     * @return the int value of a Number property of any type, or -1 when absent
     */
    public int getIntegerProperty(String key) {
        Object value = getProperty(key);
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    /**
     * @param key the property name
     * @return the long value of a Number property of any type, or -1 when absent
     */
    public long getLongProperty(String key) {
        Object value = getProperty(key);
        return value instanceof Number ? ((Number) value).longValue() : -1;
    }

    /**
     * Keeps the event from reaching the listeners after the current one.
     */
    public void stopPropagation() {
        propagationStopped = true;
    }

    /**
     * Keeps the {@link Default} listeners from handling the event.
     */
    public void preventDefault() {
        defaultPrevented = true;
    }
}
