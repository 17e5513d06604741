package com.brightcove.player.edge;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Playlist;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns the playback API's JSON into the model.
 * <p>
 * A video: {@code id}, {@code reference_id}, {@code name}, {@code description},
 * {@code long_description}, {@code duration} (ms), {@code poster}, {@code thumbnail},
 * {@code projection}, {@code sources[]} and {@code text_tracks[]}. A source: {@code src} (its
 * "url"), {@code type} (MIME type) or {@code container} (which give its delivery type), and
 * optionally {@code key_systems} and {@code vmap}; every field is kept in the source's properties.
 * A text track: {@code srclang} and {@code label}, kept in the video's "textLanguages" map.
 * A playlist: {@code id}, {@code reference_id}, {@code name} and {@code videos[]}.
 */
public final class VideoParser {

    private VideoParser() {
    }

    /**
     * @param eventEmitter the task's emitter; the parser reports failures by exception instead
     */
    public static Playlist buildPlaylistFromJSON(JSONObject json, EventEmitter eventEmitter)
            throws JSONException, VideoParseException {
        Map<String, Object> properties = new HashMap<>();
        putString(properties, "id", json, "id");
        putString(properties, "referenceId", json, "reference_id");
        putString(properties, "name", json, "name");
        List<Video> videos = new ArrayList<>();
        JSONArray videoArray = json.getJSONArray("videos");
        for (int i = 0; i < videoArray.length(); i++) {
            videos.add(buildVideoFromJSON(videoArray.getJSONObject(i), eventEmitter));
        }
        return new Playlist(properties, videos);
    }

    /**
     * @param eventEmitter the task's emitter; the parser reports failures by exception instead
     */
    public static Video buildVideoFromJSON(JSONObject json, EventEmitter eventEmitter)
            throws JSONException, VideoParseException {
        if (json.isNull("id")) {
            throw new VideoParseException("The video has no id");
        }
        Map<String, Object> properties = new HashMap<>();
        putString(properties, "id", json, "id");
        putString(properties, "referenceId", json, "reference_id");
        putString(properties, "name", json, "name");
        putString(properties, "description", json, "description");
        putString(properties, "longDescription", json, "long_description");
        putString(properties, "poster", json, "poster");
        putString(properties, "thumbnail", json, "thumbnail");
        putString(properties, "projection", json, "projection");
        if (!json.isNull("duration")) {
            long duration = json.getLong("duration");
            properties.put("duration", duration);
            properties.put("durationLong", duration);
        }

        JSONArray textTracks = json.optJSONArray("text_tracks");
        if (textTracks != null) {
            Map<String, String> textLanguages = new LinkedHashMap<>();
            for (int i = 0; i < textTracks.length(); i++) {
                JSONObject track = textTracks.getJSONObject(i);
                String language = track.optString("srclang");
                textLanguages.put(language, track.optString("label", language));
            }
            properties.put("textLanguages", textLanguages);
        }

        Map<DeliveryType, SourceCollection> sourceCollections = new HashMap<>();
        JSONArray sourceArray = json.optJSONArray("sources");
        for (int i = 0; sourceArray != null && i < sourceArray.length(); i++) {
            JSONObject sourceJson = sourceArray.getJSONObject(i);
            Map<String, Object> sourceProperties = toMap(sourceJson);
            sourceProperties.put("url", sourceJson.optString("src"));
            DeliveryType deliveryType = deliveryTypeOf(sourceJson);
            SourceCollection collection = sourceCollections.get(deliveryType);
            if (collection == null) {
                collection = new SourceCollection(new LinkedHashSet<>());
                sourceCollections.put(deliveryType, collection);
            }
            collection.getSources().add(new Source(sourceProperties, deliveryType));
        }
        return new Video(properties, sourceCollections);
    }

    private static DeliveryType deliveryTypeOf(JSONObject source) {
        String type = source.optString("type").toLowerCase(Locale.US);
        String container = source.optString("container").toLowerCase(Locale.US);
        if (type.contains("mpegurl")) {
            return DeliveryType.HLS;
        } else if (type.equals("application/dash+xml")) {
            return DeliveryType.DASH;
        } else if (type.equals("video/mp4") || container.equals("mp4")) {
            return DeliveryType.MP4;
        }
        return DeliveryType.UNKNOWN;
    }

    private static void putString(Map<String, Object> properties, String key, JSONObject json, String name) {
        if (!json.isNull(name)) {
            properties.put(key, json.optString(name));
        }
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
