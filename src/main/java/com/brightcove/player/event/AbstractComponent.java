package com.brightcove.player.event;

/**
 * The base of the components that use the event bus. Listeners go through a
 * {@link RegisteringEventEmitter} for the component's class, so {@link #removeListeners()}
 * removes only the listeners the component added.
 */
public abstract class AbstractComponent implements Component {
    /**
     * The component's emitter; subclasses may replace it with another
     * {@link RegisteringEventEmitter}.
     */
    protected EventEmitter eventEmitter;

    /**
     * Constructor for a component whose annotations are read from its own class.
     *
     * @param eventEmitter the root emitter
     */
    public AbstractComponent(EventEmitter eventEmitter) {
        this.eventEmitter = RegisteringEventEmitter.build(eventEmitter, getClass());
    }

    /**
     * Constructor.
     *
     * @param eventEmitter the root emitter
     * @param componentClass the class whose annotations apply
     */
    public AbstractComponent(EventEmitter eventEmitter, Class<?> componentClass) {
        this.eventEmitter = RegisteringEventEmitter.build(eventEmitter, componentClass);
    }

    /**
     * @return the component's emitter
     */
    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    /**
     * Registers a listener for an event type.
     *
     * @param type the event type
     * @param listener the listener
     */
    protected void addListener(String type, EventListener listener) {
        eventEmitter.on(type, listener);
    }

    /**
     * Registers a listener that runs for the next event of a type only.
     *
     * @param type the event type
     * @param listener the listener
     */
    protected void addOnceListener(String type, EventListener listener) {
        eventEmitter.once(type, listener);
    }

    /**
     * Removes every listener the component registered.
     */
    public void removeListeners() {
        eventEmitter.off();
    }
}
