package com.brightcove.player.util;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.Map;

/**
 * Emits events that carry a video, and a source.
 */
public final class EventUtil {

    private EventUtil() {
    }

    /**
     * Emits the event with the property "video".
     */
    public static void emit(EventEmitter eventEmitter, String type, Video video) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", video);
        eventEmitter.emit(type, properties);
    }

    /**
     * Emits the event with the properties "video" and "source".
     */
    public static void emit(EventEmitter eventEmitter, String type, Video video, Source source) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("video", video);
        properties.put("source", source);
        eventEmitter.emit(type, properties);
    }
}
