/*
 * Checks how Video.createVideo assigns a URL to a delivery type, and how the duration getters read
 * properties stored as different number types.
 */
package com.brightcove.player.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric: an out-of-range duration is logged through android.util.Log.
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Also asserts that the created video has exactly one source collection, the one of the
     * expected type.
     */
    private static Source onlySource(Video video, DeliveryType type) {
        assertEquals(1, video.getSourceCollections().size());
        return video.getSourceCollections().get(type).getSources().iterator().next();
    }

    @Test
    public void createVideoInfersTheDeliveryTypeAndGetUrlFollowsTheUrlProperty() {
        // The extension is upper-case M3U8 and the query ends in .mp4, yet the type is HLS; the
        // path's extension decides, and its case is ignored.
        String hls = "https://cdn.example.com/live/master.M3U8?token=a.mp4";
        assertEquals(hls, onlySource(Video.createVideo(hls), DeliveryType.HLS).getUrl());
        onlySource(Video.createVideo("https://cdn.example.com/vod/manifest.mpd"), DeliveryType.DASH);
        onlySource(Video.createVideo("/sdcard/movies/clip.mp4"), DeliveryType.MP4);
        Source raw = onlySource(Video.createVideo("rawresource:///2131623936"), DeliveryType.UNKNOWN);
        // Once the source has a url property, getUrl returns that instead of the address the
        // source was created from.
        raw.getProperties().put("url", "https://b.example.com/stitched.m3u8");
        assertEquals("https://b.example.com/stitched.m3u8", raw.getUrl());
    }

    @Test
    public void durationsReadAnyNumberTypeAndAreMinusOneWhenAbsent() {
        Video video = Video.createVideo("https://a.example.com/v.mp4");
        assertEquals(-1, video.getDuration());
        assertEquals(-1L, video.getDurationLong());

        video.getProperties().put("duration", 90000L);
        video.getProperties().put("durationLong", 5000000000L);
        assertEquals(90000, video.getDuration());
        assertEquals(5000000000L, video.getDurationLong());

        video.getProperties().put("durationLong", 1234);
        video.getProperties().put("duration", 5000000000L);
        assertEquals(1234L, video.getDurationLong());
        // 5,000,000,000 does not fit an int, so getDuration gives Integer.MIN_VALUE rather than
        // the 705032704 that a plain cast would wrap to; a durationLong stored as the Integer 1234
        // still reads as 1234L.
        assertEquals(Integer.MIN_VALUE, video.getDuration());
    }
}
