/*
 * Holds a playlist's properties and videos, each copied at construction so that later changes to
 * the caller's map or list do not show here.
 */
package com.brightcove.player.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of videos with the playlist's own properties ("id", "referenceId", "name").
 */
public class Playlist {

    private final Map<String, Object> properties;
    private final List<Video> videos;

    public Playlist(Map<String, Object> properties, List<Video> videos) {
        this.properties = new HashMap<>(properties);
        this.videos = new ArrayList<>(videos);
    }

    public String getName() {
        // Null when "name" is absent; any other value becomes text through toString.
        Object name = properties.get("name");
        return name == null ? null : name.toString();
    }

    public List<Video> getVideos() {
        // Returns the list itself, so callers can change the playlist's videos.
        return videos;
    }
}
