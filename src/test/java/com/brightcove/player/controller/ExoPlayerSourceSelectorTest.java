/*
 * Checks which Source ExoPlayerSourceSelector picks from a Video's source collections, as plain
 * JUnit tests without Robolectric. The add helper builds a Source from a url and an optional
 * key_systems map, then appends it to the set for its delivery type, creating the set on first
 * use. Tests edit the same collections map and the video's properties between selections.
 */
package com.brightcove.player.controller;

import static org.junit.Assert.assertEquals;

import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.Test;

public class ExoPlayerSourceSelectorTest {
    private final Video video = new Video(new HashMap<>(), new HashMap<>());
    private final Map<DeliveryType, SourceCollection> collections = video.getSourceCollections();

    private Source add(DeliveryType type, String url, Map<String, Object> keySystems) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("url", url);
        if (keySystems != null) {
            properties.put("key_systems", keySystems);
        }
        Source source = new Source(properties, type);
        // LinkedHashSet keeps sources of one type in the order they were added.
        collections.computeIfAbsent(type, t -> new SourceCollection(new LinkedHashSet<>()))
                .getSources().add(source);
        return source;
    }

    @Test
    public void dashComesFirstUnlessAnotherTypeIsPreferred() throws Exception {
        Source mp4 = add(DeliveryType.MP4, "http://h/v.mp4", null);
        Source hls = add(DeliveryType.HLS, "http://h/v.m3u8", null);
        Source dash = add(DeliveryType.DASH, "http://h/v.mpd", null);
        ExoPlayerSourceSelector selector = new ExoPlayerSourceSelector();
        // With no preference, DASH wins over HLS and MP4.
        assertEquals(dash, selector.selectSource(video));

        // A preferredDeliveryType property overrides that order.
        video.getProperties().put("preferredDeliveryType", DeliveryType.MP4);
        assertEquals(mp4, selector.selectSource(video));
        collections.remove(DeliveryType.DASH);
        video.getProperties().remove("preferredDeliveryType");
        // Without DASH or a preference, HLS is chosen over MP4.
        assertEquals(hls, selector.selectSource(video));
    }

    @Test
    public void sourcesWithoutWidevineOrOfUnknownTypeAreSkipped() throws Exception {
        // A source whose key systems lack com.widevine.alpha is passed over for the one that has
        // it.
        add(DeliveryType.HLS, "http://h/fairplay.m3u8", Collections.singletonMap("com.apple.fps.1_0", new HashMap<>()));
        Source widevine = add(DeliveryType.HLS, "http://h/wv.m3u8", Collections.singletonMap("com.widevine.alpha", new HashMap<>()));
        assertEquals(widevine, new ExoPlayerSourceSelector().selectSource(video));

        collections.clear();
        add(DeliveryType.UNKNOWN, "http://h/video", null);
        // Among UNKNOWN sources, the http URL is skipped and the rawresource URI is taken.
        Source raw = add(DeliveryType.UNKNOWN, "rawresource:///123", null);
        assertEquals(raw, new ExoPlayerSourceSelector().selectSource(video));
    }

    /**
     * When the only source is unplayable, selection throws instead of returning null.
     */
    @Test(expected = NoSourceFoundException.class)
    public void aVideoWithNoPlayableSourceThrows() throws Exception {
        add(DeliveryType.UNKNOWN, "http://h/video", null);
        new ExoPlayerSourceSelector().selectSource(video);
    }
}
