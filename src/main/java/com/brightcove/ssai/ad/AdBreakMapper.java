/*
 * Turns a parsed VMAP break into millisecond positions and Ad objects. getContentOffset gives
 * where the break sits in the content, and AdBreak.create adds to it the ad time placed before it.
 * getAds then takes that absolute start, picks the break's VAST document and lays its ads back to
 * back, with map building each one from its first linear creative, its tracking and its
 * impressions. toMillis reads the VAST time and percentage strings, and byType groups the tracking
 * beacons by kind.
 */
package com.brightcove.ssai.ad;

import com.brightcove.iabparser.vast.BaseAd;
import com.brightcove.iabparser.vast.Creative;
import com.brightcove.iabparser.vast.Impression;
import com.brightcove.iabparser.vast.Linear;
import com.brightcove.iabparser.vast.Tracking;
import com.brightcove.iabparser.vast.VAST;
import com.brightcove.iabparser.vmap.AdSource;
import com.brightcove.ssai.tracking.TrackingEvent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps a VMAP break and the VAST ads in it to millisecond positions. A VMAP time offset is a
 * content position; the post-roll ("end" or "100%") sits at the content length.
 */
public class AdBreakMapper {

    /**
     * Must match the whole string: one to three digits and a percent sign, such as "25%".
     */
    private static final Pattern PERCENTAGE = Pattern.compile("(\\d{1,3})%");
    /**
     * Hours of any length, two-digit minutes and seconds, and an optional fraction of any length,
     * such as "01:02:03.5".
     */
    private static final Pattern TIME = Pattern.compile("(\\d+):(\\d{2}):(\\d{2})(?:\\.(\\d+))?");

    /**
     * Content length without ads, in ms; the base for post-roll and percentage offsets.
     */
    private final long mContentLength;

    /**
     * @param contentLength the content length in ms, without ads
     * @param payloadLength the stitched stream length in ms; breaks are placed from content
     *                      positions, so it is not needed for that
     */
    public AdBreakMapper(long contentLength, long payloadLength) {
        mContentLength = contentLength;
    }

    /**
     * @return the content position of the break in ms
     */
    long getContentOffset(com.brightcove.iabparser.vmap.AdBreak vmapAdBreak) {
        String timeOffset = vmapAdBreak.getTimeOffset();
        // Post-roll is checked first, so it lands at the content length whatever its text.
        // Otherwise a percentage is scaled, so "25%" of 60000 gives 15000, and any other offset is
        // the parser's microseconds divided down to ms.
        if (vmapAdBreak.getTimeOffsetUs() == com.brightcove.iabparser.vmap.AdBreak.POST_ROLL_TIME_OFFSET_US) {
            return mContentLength;
        }
        Matcher percentage = PERCENTAGE.matcher(timeOffset);
        if (percentage.matches()) {
            return mContentLength * Long.parseLong(percentage.group(1)) / 100;
        }
        return vmapAdBreak.getTimeOffsetUs() / 1000;
    }

    /**
     * Lays the VAST ads of the break one after another from the given absolute position, in
     * document order.
     */
    List<Ad<?>> getAds(com.brightcove.iabparser.vmap.AdBreak vmapAdBreak, long absoluteStartPosition) {
        List<Ad<?>> ads = new ArrayList<>();
        VAST vast = getVAST(vmapAdBreak.getAdSource());
        if (vast == null) {
            return ads;
        }
        // Each mapped ad starts where the previous one ended: from 30000 with ads of 15000 and
        // 10000 ms, they start at 30000 and 45000. A dropped ad does not move the position, and an
        // ad with no linear creative has 0 duration, so the next ad starts at the same place.
        long position = absoluteStartPosition;
        for (com.brightcove.iabparser.vast.Ad vastAd : vast.getAdList()) {
            Ad<com.brightcove.iabparser.vast.Ad> ad = map(vastAd, position);
            if (ad != null) {
                ads.add(ad);
                position = ad.getAbsoluteEndPosition();
            }
        }
        return ads;
    }

    private static VAST getVAST(AdSource adSource) {
        if (adSource == null) {
            return null;
        }
        // VASTData is preferred over VASTAdData; a break with neither gives null, and getAds then
        // returns an empty list.
        if (adSource.getVASTData() != null) {
            return adSource.getVASTData().getVAST();
        }
        return adSource.getVASTAdData() != null ? adSource.getVASTAdData().getVAST() : null;
    }

    private static Ad<com.brightcove.iabparser.vast.Ad> map(com.brightcove.iabparser.vast.Ad vastAd, long absoluteStartPosition) {
        // An InLine ad wins over a Wrapper, and an ad with neither is dropped by getAds. Only an
        // InLine supplies a title.
        BaseAd baseAd = vastAd.getInLine() != null ? vastAd.getInLine() : vastAd.getWrapper();
        if (baseAd == null) {
            return null;
        }
        String title = vastAd.getInLine() != null ? vastAd.getInLine().getAdTitle() : null;

        Linear linear = null;
        List<Tracking> nonLinearTracking = new ArrayList<>();
        for (Creative creative : baseAd.getCreatives()) {
            // Only the first linear creative gives the duration, skip offset and linear tracking,
            // while non-linear tracking is gathered from every creative.
            if (linear == null && creative.getLinear() != null) {
                linear = creative.getLinear();
            }
            if (creative.getNonLinearAds() != null) {
                nonLinearTracking.addAll(creative.getNonLinearAds().getTrackingEvents());
            }
        }
        long duration = linear != null ? linear.getDurationUs() / 1000 : 0;
        // The skip offset is -1 when there is no linear creative or when its skipoffset text is
        // neither a time nor a percentage; a percentage is taken of the ad's duration.
        long skipOffset = linear != null ? toMillis(linear.getSkipoffset(), duration) : -1;

        Map<Ad.Type, Map<TrackingType, List<TrackingEvent>>> trackingEvents = new EnumMap<>(Ad.Type.class);
        if (linear != null) {
            trackingEvents.put(Ad.Type.LINEAR, byType(linear.getTrackingEvents(), duration));
        }
        // NON_LINEAR is always present, possibly empty, whereas LINEAR exists only when a linear
        // creative does.
        trackingEvents.put(Ad.Type.NON_LINEAR, byType(nonLinearTracking, duration));

        List<TrackingEvent> impressions = new ArrayList<>();
        for (Impression impression : baseAd.getImpressionList()) {
            impressions.add(TrackingEvent.create(impression.getTextAsUri(), impression));
        }

        return new Ad<>(vastAd, vastAd.getId(), title, absoluteStartPosition, duration, linear != null,
                skipOffset, trackingEvents, impressions);
    }

    private static Map<TrackingType, List<TrackingEvent>> byType(List<Tracking> trackingList, long duration) {
        Map<TrackingType, List<TrackingEvent>> result = new EnumMap<>(TrackingType.class);
        for (Tracking tracking : trackingList) {
            Tracking.Type type = tracking.getEventAsEnum();
            if (type == Tracking.Type.UNSUPPORTED) {
                continue;
            }
            // Relies on each supported parser type having a TrackingType of the same name;
            // Enum.valueOf throws IllegalArgumentException otherwise.
            TrackingType trackingType = TrackingType.valueOf(type.name());
            List<TrackingEvent> events = result.get(trackingType);
            if (events == null) {
                events = new ArrayList<>();
                result.put(trackingType, events);
            }
            // Offsets are relative to the ad start; events without one get INVALID_OFFSET.
            long offset = tracking.getOffset() == null ? TrackingEvent.INVALID_OFFSET
                    : toMillis(tracking.getOffset(), duration);
            // toMillis gives -1 for unreadable text, which is turned into INVALID_OFFSET as well;
            // "50%" on a 20000 ms ad gives 10000.
            if (offset < 0) {
                offset = TrackingEvent.INVALID_OFFSET;
            }
            events.add(TrackingEvent.create(tracking.getTextAsUri(), offset, tracking));
        }
        return result;
    }

    /**
     * Reads a VAST time ("hh:mm:ss" or "hh:mm:ss.mmm") or a percentage of the duration as ms, or
     * -1 when the text is neither.
     */
    private static long toMillis(String value, long duration) {
        if (value == null) {
            return -1;
        }
        Matcher percentage = PERCENTAGE.matcher(value.trim());
        if (percentage.matches()) {
            return duration * Long.parseLong(percentage.group(1)) / 100;
        }
        Matcher time = TIME.matcher(value.trim());
        if (!time.matches()) {
            return -1;
        }
        long seconds = (Long.parseLong(time.group(1)) * 60 + Long.parseLong(time.group(2))) * 60
                + Long.parseLong(time.group(3));
        // The fraction is padded or cut to three digits: ".5" becomes 500 ms and ".1234" becomes
        // 123 ms, so "01:02:03.5" gives (1*60+2)*60+3 = 3723 s, that is 3723500 ms.
        long millis = time.group(4) == null ? 0 : Long.parseLong((time.group(4) + "00").substring(0, 3));
        return seconds * 1000 + millis;
    }
}
