/*
 * Round-trips a Video through VideoConverter, into its persisted form and back. It checks that
 * typed properties come back with their Java types rather than as strings or plain numbers.
 */
package com.brightcove.player.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

import org.junit.Test;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

public class VideoConverterTest {

    @Test
    public void videoSurvivesTheJsonRoundTrip() {
        Video video = Video.createVideo("https://cdn.example.com/v/master.mpd");
        Map<String, Object> properties = video.getProperties();
        properties.put("id", "6001");
        // The properties use a URI, a Long, an enum and a byte array, so the persisted form has to
        // record enough to rebuild each of these types.
        properties.put("poster", URI.create("https://cdn.example.com/p.jpg"));
        properties.put("duration", 90000L);
        properties.put("durationLong", 90000L);
        properties.put("preferredDeliveryType", DeliveryType.DASH);
        // The bytes include a negative value and 127, the largest byte, so the full signed range
        // must survive the encoding.
        properties.put("offlinePlaybackLicenseKey", new byte[] { 1, -2, 127 });
        video.getSourceCollections().get(DeliveryType.DASH).getSources().iterator().next()
                .getProperties().put("key_systems",
                        Collections.singletonMap("com.widevine.alpha", Collections.emptyMap()));

        VideoConverter converter = new VideoConverter();
        Video copy = converter.convertToMapped(Video.class, converter.convertToPersisted(video));

        assertEquals("6001", copy.getId());
        assertEquals(URI.create("https://cdn.example.com/p.jpg"), copy.getPosterImage());
        // getDuration narrows the long 90000 to an int, while the raw durationLong property comes
        // back as a Long.
        assertEquals(90000, copy.getDuration());
        assertEquals(90000L, copy.getProperties().get("durationLong"));
        assertEquals(DeliveryType.DASH, copy.getProperties().get("preferredDeliveryType"));
        assertArrayEquals(new byte[] { 1, -2, 127 }, copy.getOfflinePlaybackLicenseKey());
        Source source = copy.getSourceCollections().get(DeliveryType.DASH).getSources().iterator().next();
        assertEquals(DeliveryType.DASH, source.getDeliveryType());
        assertEquals("https://cdn.example.com/v/master.mpd", source.getUrl());
        assertTrue(source.hasKeySystem("com.widevine.alpha"));

        // Null converts to null in both directions.
        assertNull(converter.convertToPersisted(null));
        assertNull(converter.convertToMapped(Video.class, null));
    }
}
