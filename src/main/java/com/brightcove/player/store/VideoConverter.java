/*
 * Stores a Video in a requery column as a JSON string built by the UTC-configured Gson from
 * Convert.Lazy and rebuilds it on read, with null passing through unchanged both ways.
 */
package com.brightcove.player.store;

import com.brightcove.player.model.Video;
import com.brightcove.player.util.Convert;

import io.requery.Converter;

public class VideoConverter implements Converter<Video, String> {
    @Override
    public Class<Video> getMappedType() {
        return Video.class;
    }

    @Override
    public Class<String> getPersistedType() {
        return String.class;
    }

    @Override
    public Integer getPersistedSize() {
        // Returning null declares no fixed column size.
        return null;
    }

    @Override
    public String convertToPersisted(Video value) {
        return value == null ? null : Convert.Lazy.UTC_GSON.toJson(value);
    }

    @Override
    public Video convertToMapped(Class<? extends Video> type, String value) {
        // Gson builds the requested subtype, then fixProperties is applied before the object is
        // returned.
        return value == null ? null : Convert.Lazy.UTC_GSON.fromJson(value, type).fixProperties();
    }
}
