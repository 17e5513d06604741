package com.brightcove.player.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Video;

import java.util.Map;

import org.junit.Test;

public class VideoConverterTest {

    @Test
    public void aVideoSurvivesTheJsonRoundTrip() {
        Video video = Video.createVideo("http://127.0.0.1/v.mpd");
        video.getProperties().put("name", "Sunrise");
        video.getProperties().put("durationLong", 125000L);
        video.getSourceCollections().get(DeliveryType.DASH).getSources().iterator().next()
                .getProperties().put("key_systems", Map.of("com.widevine.alpha", Map.of()));
        VideoConverter converter = new VideoConverter();

        Video copy = converter.convertToMapped(Video.class, converter.convertToPersisted(video));

        assertEquals("Sunrise", copy.getName());
        assertEquals(125000L, copy.getProperties().get("durationLong"));
        assertEquals("http://127.0.0.1/v.mpd",
                copy.getSourceCollections().get(DeliveryType.DASH).getSources().iterator().next().getUrl());
        assertEquals(true, copy.getSourceCollections().get(DeliveryType.DASH).getSources().iterator().next()
                .hasKeySystem("com.widevine.alpha"));
        assertNull(converter.convertToPersisted(null));
        assertNull(converter.convertToMapped(Video.class, null));
    }
}
