package com.brightcove.player.model;

import com.brightcove.player.util.Convert;
import com.brightcove.player.util.NumberUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A video: a live, mutable property map and its source collections keyed by delivery type.
 * <p>
 * Property keys read here: "id", "referenceId", "name", "description", "longDescription" (text);
 * "poster" and "thumbnail" (a URI or its text); "projection" (a ProjectionFormat or its name, in
 * any case); "duration" and "durationLong" (milliseconds, any Number); "offlinePlaybackLicenseKey"
 * (byte[]). Other parts of the player add their own keys.
 */
public class Video {

    /**
     * How the picture is mapped: NORMAL is flat video, EQUIRECTANGULAR is 360 video.
     */
    public enum ProjectionFormat {
        NORMAL,
        EQUIRECTANGULAR
    }

    private final Map<String, Object> properties;
    private final Map<DeliveryType, SourceCollection> sourceCollections;

    public Video(Map<String, Object> properties, Map<DeliveryType, SourceCollection> sourceCollections) {
        this.properties = new HashMap<>(properties);
        this.sourceCollections = new HashMap<>(sourceCollections);
    }

    /**
     * Makes a video with one source for the URL, its delivery type taken from the path's
     * extension (".m3u8", ".mpd", ".mp4"); any other URL, a raw resource for one, is UNKNOWN.
     */
    public static Video createVideo(String url) {
        DeliveryType deliveryType = deliveryTypeOf(url);
        Map<String, Object> sourceProperties = new HashMap<>();
        sourceProperties.put("url", url);
        Set<Source> sources = new LinkedHashSet<>();
        sources.add(new Source(sourceProperties, deliveryType));
        Map<DeliveryType, SourceCollection> collections = new HashMap<>();
        collections.put(deliveryType, new SourceCollection(sources));
        return new Video(new HashMap<>(), collections);
    }

    private static DeliveryType deliveryTypeOf(String url) {
        String path = url.split("[?#]")[0].toLowerCase(Locale.US);
        if (path.endsWith(".m3u8")) {
            return DeliveryType.HLS;
        } else if (path.endsWith(".mpd")) {
            return DeliveryType.DASH;
        } else if (path.endsWith(".mp4")) {
            return DeliveryType.MP4;
        }
        return DeliveryType.UNKNOWN;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Map<DeliveryType, SourceCollection> getSourceCollections() {
        return sourceCollections;
    }

    public String getId() {
        return Convert.toString(properties.get("id"));
    }

    public String getReferenceId() {
        return Convert.toString(properties.get("referenceId"));
    }

    public String getName() {
        return Convert.toString(properties.get("name"));
    }

    public String getDescription() {
        return Convert.toString(properties.get("description"));
    }

    public String getLongDescription() {
        return Convert.toString(properties.get("longDescription"));
    }

    public URI getPosterImage() {
        return toURI(properties.get("poster"));
    }

    public URI getThumbnail() {
        return toURI(properties.get("thumbnail"));
    }

    private static URI toURI(Object value) {
        return value == null || value instanceof URI ? (URI) value : URI.create(value.toString());
    }

    /**
     * The "duration" property in milliseconds, whatever Number type holds it; -1 when absent.
     * A value beyond the int range gives Integer.MIN_VALUE (see getDurationLong).
     */
    public int getDuration() {
        Object duration = properties.get("duration");
        return duration instanceof Number
                ? NumberUtil.safeLongToInt(((Number) duration).longValue()) : -1;
    }

    /**
     * The "durationLong" property in milliseconds, whatever Number type holds it; -1 when absent.
     */
    public long getDurationLong() {
        Object duration = properties.get("durationLong");
        return duration instanceof Number ? ((Number) duration).longValue() : -1;
    }

    /**
     * NORMAL unless the "projection" property names another format.
     */
    public ProjectionFormat getProjectionFormat() {
        Object projection = properties.get("projection");
        for (ProjectionFormat format : ProjectionFormat.values()) {
            if (projection != null && format.name().equalsIgnoreCase(projection.toString())) {
                return format;
            }
        }
        return ProjectionFormat.NORMAL;
    }

    public byte[] getOfflinePlaybackLicenseKey() {
        return (byte[]) properties.get("offlinePlaybackLicenseKey");
    }

    /**
     * Puts back the property types that a JSON round trip loses: numbers come back as Double,
     * enums as their names and byte arrays as lists of numbers.
     *
     * @return this video
     */
    public Video fixProperties() {
        Object value = properties.get("duration");
        if (value instanceof Number) {
            properties.put("duration", ((Number) value).intValue());
        }
        for (String key : new String[] { "durationLong", "manifestTimestamp" }) {
            value = properties.get(key);
            if (value instanceof Number) {
                properties.put(key, ((Number) value).longValue());
            }
        }
        value = properties.get("preferredDeliveryType");
        if (value instanceof String) {
            properties.put("preferredDeliveryType", DeliveryType.valueOf((String) value));
        }
        value = properties.get("offlinePlaybackLicenseKey");
        if (value instanceof List) {
            List<?> numbers = (List<?>) value;
            byte[] key = new byte[numbers.size()];
            for (int i = 0; i < key.length; i++) {
                key[i] = ((Number) numbers.get(i)).byteValue();
            }
            properties.put("offlinePlaybackLicenseKey", key);
        }
        return this;
    }
}
