package com.brightcove.player.event;

/**
 * Marks a class that takes part in the event bus; its {@link Emits} and {@link ListensFor}
 * annotations declare the events it uses.
 */
public interface Component {
}
