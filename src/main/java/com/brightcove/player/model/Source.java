package com.brightcove.player.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One playable rendition of a video. Everything but the delivery type lives in the live, mutable
 * property map: "url", and where present "vmap", "multiSession" and "key_systems" (a map keyed by
 * key-system name such as "com.widevine.alpha").
 */
public class Source {

    private final DeliveryType deliveryType;
    private final Map<String, Object> properties;

    public Source(Map<String, Object> properties, DeliveryType deliveryType) {
        this.properties = new HashMap<>(properties);
        this.deliveryType = deliveryType;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }

    /**
     * Read from the "url" property each time, so a rewritten property changes the URL.
     */
    public String getUrl() {
        Object url = properties.get("url");
        return url == null ? null : url.toString();
    }

    /**
     * A local source is a downloaded file: its URL is a file URL or a plain path.
     */
    public boolean isLocal() {
        String url = getUrl();
        return url != null && (url.startsWith("/") || url.startsWith("file:"));
    }

    public boolean hasKeySystem(String keySystem) {
        Object keySystems = properties.get("key_systems");
        return keySystems instanceof Map && ((Map<?, ?>) keySystems).containsKey(keySystem);
    }
}
