/*
 * Parses a VMAP AdBreak: attributes first, then the AdSource, TrackingEvents and Extensions
 * children, after which it checks the break type, converts timeOffset to microseconds and sets
 * offsetType. It then walks the VAST inline ads reachable through the AdSource, builds one
 * CreativeInfo per creative and sums their durations into duration and durationUs. The order
 * matters: processCreatives reads adSource, so it must run after the child loop, and the sums must
 * follow it. The position setters let a caller rewrite timeOffsetUs later, using milliseconds.
 */
package com.brightcove.iabparser.vmap;

import android.util.Log;

import com.brightcove.iabparser.common.Extensions;
import com.brightcove.iabparser.impl.XppBase;
import com.brightcove.iabparser.vast.Ad;
import com.brightcove.iabparser.vast.Creative;
import com.brightcove.iabparser.vast.CreativeInfo;
import com.brightcove.iabparser.vast.InLine;
import com.brightcove.iabparser.vast.Linear;
import com.brightcove.iabparser.vast.VAST;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AdBreak extends XppBase {
    // This is the post-roll marker for the millisecond int offset, and getTimeOffsetAsPosition
    // maps the Long.MAX_VALUE offset to it.
    public static final int POST_ROLL_TIME_OFFSET = Integer.MAX_VALUE - 1;
    // Equals the microsecond value that validateTimeOffsetUs gives for "end" and "100%".
    public static final long POST_ROLL_TIME_OFFSET_US = Long.MAX_VALUE;
    private static final String TAG = AdBreak.class.getSimpleName();
    private static final String BREAK_TYPE_ATTR = "breakType";
    private static final String TIME_OFFSET_ATTR = "timeOffset";
    private static final String BREAK_ID_ATTR = "breakId";
    private static final String ID_ATTR = "id";
    private static final String REPEAT_AFTER_ATTR = "repeatAfter";
    // Negative codes a time offset may carry. getErrorMessage turns each into text, and
    // getTimeOffsetAsPosition maps UNSUPPORTED to -1.
    private static final long UNSUPPORTED = -1, UNSUPPORTED_POSITION = -2;
    private final List<CreativeInfo> creativeInfoList = new ArrayList<>();
    private String timeOffset;
    private long timeOffsetUs;
    private String breakType;
    private String breakId;
    private String repeatAfter;
    private AdSource adSource;
    private TrackingEvents trackingEvents;
    private Extensions extensions;
    private int duration;
    // The summed creative time in µs, held as a long like each creative's duration.
    private long durationUs;

    private OffsetType offsetType = OffsetType.UNSUPPORTED;

    public AdBreak(XmlPullParser xpp) {
        super(xpp);
        // timeOffset and breakType are the attributes marked required, and parse later passes
        // their values to checkRequiredAttributes.
        attributeNameList.addAll(Arrays.asList(TIME_OFFSET_ATTR, BREAK_TYPE_ATTR, BREAK_ID_ATTR, REPEAT_AFTER_ATTR));
        requiredAttributeNameList.addAll(Arrays.asList(TIME_OFFSET_ATTR, BREAK_TYPE_ATTR));
    }

    public String getTimeOffset() {
        return timeOffset;
    }

    public long getTimeOffsetUs() {
        return timeOffsetUs;
    }

    public String getBreakType() {
        return breakType;
    }

    public String getBreakId() {
        return breakId;
    }

    public String getRepeatAfter() {
        return repeatAfter;
    }

    public AdSource getAdSource() {
        return adSource;
    }

    public TrackingEvents getTrackingEvents() {
        return trackingEvents;
    }

    public Extensions getExtensions() {
        return extensions;
    }

    public List<CreativeInfo> getCreativeInfoList() {
        return creativeInfoList;
    }

    public int getDuration() {
        return duration;
    }

    public long getDurationUs() {
        return durationUs;
    }


    public OffsetType getOffsetType() {
        return offsetType;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        //process the attributes
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attrName = xpp.getAttributeName(i);
            String attrVal = xpp.getAttributeValue(i);

            switch (attrName) {
                case TIME_OFFSET_ATTR:
                    timeOffset = attrVal;
                    break;

                case BREAK_TYPE_ATTR:
                    breakType = attrVal;
                    break;

                // Both "id" and "breakId" fill breakId, so when both appear the later attribute in
                // the tag wins.
                case ID_ATTR:
                case BREAK_ID_ATTR:
                    breakId = attrVal;
                    break;

                case REPEAT_AFTER_ATTR:
                    repeatAfter = attrVal;
                    break;

                default:
                    processUnexpectedAttribute(attrName);
            }
        }

        // Entries are added even when a value is null (HashMap allows this), so
        // checkRequiredAttributes sees a null value for a missing attribute rather than a missing
        // key.
        Map<String, String> attrMap = new HashMap<>();
        attrMap.put(TIME_OFFSET_ATTR, timeOffset);
        attrMap.put(BREAK_TYPE_ATTR, breakType);
        checkRequiredAttributes(attrMap);

        int eventType = getNextElementEvent();
        while (eventType == XmlPullParser.START_TAG) {
            String name = xpp.getName();
            switch (name) {
                case "AdSource":
                    adSource = getElement(name, AdSource.class, adSource);
                    break;

                case "TrackingEvents":
                    trackingEvents = getElement(name, TrackingEvents.class, trackingEvents);
                    break;

                case "Extensions":
                    extensions = getElement(name, Extensions.class, extensions);
                    break;

                default:
                    processUnexpectedElement(name);
            }

            eventType = getNextElementEvent();
        }

        // getTypeAsEnum throws for a missing or unknown breakType before validateType runs, so
        // such a value ends parsing before any offset or creative is processed.
        validateType("AdBreak", getTypeAsEnum(), breakType);
        timeOffsetUs = validateTimeOffsetUs();

        processCreatives();

        // Example: creatives of 15,000,000 and 30,000,000 µs give a durationUs of 45,000,000.
        // duration adds each creative's getDuration in the same loop.
        for (CreativeInfo creativeInfo : creativeInfoList) {
            duration += creativeInfo.getDuration();
            durationUs = durationUs + creativeInfo.getDurationUs();
        }

        finish(eventType, "AdBreak");
    }

    // breakType is uppercased, so "linear" gives LINEAR, and a list such as "linear,nonlinear"
    // gives its first type. An unknown value makes valueOf throw IllegalArgumentException, and a
    // null one throws NullPointerException.
    public Type getTypeAsEnum() {
        return Type.valueOf(Type.class, breakType.split(",")[0].trim().toUpperCase(Locale.US));
    }

    // Maps the timeOffset string to microseconds. "start" and "0%" give 0, "end" and "100%" give
    // Long.MAX_VALUE, a "#" prefix goes to validatePosition, and anything else is read by
    // validateDurationUs. offsetType is set alongside, and it is POSITION only for the "#" form.
    private long validateTimeOffsetUs() throws XmlPullParserException {
        long result;
        if (timeOffset.equals("start") || timeOffset.equals("0%")) {
            result = 0;
            offsetType = OffsetType.TIME;
        } else if (timeOffset.equals("end") || timeOffset.equals("100%")) {
            result = Long.MAX_VALUE;
            offsetType = OffsetType.TIME;
        } else if (timeOffset.startsWith("#")) {
            result = validatePosition(timeOffset);
            offsetType = OffsetType.POSITION;
        } else {
            result = validateDurationUs("AdBreak", "timeOffset", timeOffset);
            offsetType = OffsetType.TIME;
        }

        // A negative result is an error code. It is logged, and thrown in strict mode, but
        // otherwise returned and stored as timeOffsetUs.
        if (result < 0) {
            String message = String.format("Invalid 'timeOffset' value: %s. %s", timeOffset, getErrorMessage(result));
            Log.w(TAG, message);
            if (strict) {
                throwException(message);
            }
        }

        return result;
    }

    // Uses VASTData when present and falls back to VASTAdData only when VASTData is null. Only
    // InLine ads contribute, and a creative without a Linear is recorded with duration 0. Nothing
    // is added when there is no AdSource or no VAST.
    private void processCreatives() {
        AdSource adSource = getAdSource();
        if (adSource != null) {
            VASTData vastData = adSource.getVASTData();
            VAST vast = null;

            if (vastData != null) {
                vast = vastData.getVAST();
            } else {
                VASTAdData vastAdData = adSource.getVASTAdData();
                if (vastAdData != null) {
                    vast = vastAdData.getVAST();
                }
            }

            if (vast != null) {
                List<Ad> adList = vast.getAdList();
                for (Ad ad: adList) {
                    InLine inLine = ad.getInLine();
                    if (inLine != null) {
                        for (Creative creative : inLine.getCreatives()) {
                            Linear linear = creative.getLinear();
                            long duration = (linear != null) ? linear.getDurationUs() : 0;
                            CreativeInfo creativeInfo = new CreativeInfo(creative.getId(), creative.getAdId(), duration);
                            creativeInfoList.add(creativeInfo);
                        }
                    }
                }
            }
        }
    }

    private static String getErrorMessage(long code) {
        String result;
        if (code == UNSUPPORTED) {
            result = "tbd";
        } else if (code == UNSUPPORTED_POSITION) {
            result = "Position notation is not supported yet.";
        } else {
            result = "Unknown error code " + code;
        }

        return result;
    }

    // Converts µs to ms, for example 30,000,000 becomes 30,000. "end" maps to
    // POST_ROLL_TIME_OFFSET, and an unreadable offset (UNSUPPORTED) returns -1.
    public int getTimeOffsetAsPosition() {
        long position = timeOffsetUs;

        if (position == Long.MAX_VALUE) {
            position = POST_ROLL_TIME_OFFSET;
        } else if (position == UNSUPPORTED) {
            position = -1;
        } else {
            position = position / MILLIS_IN_MICROSECONDS;
        }

        return (int) position;
    }

    @Deprecated
    public void setEndPosition(int endPosition) {
        // Only an "end" or "100%" offset is replaced, which turns the Long.MAX_VALUE marker into a
        // concrete end time in microseconds; any other offset is left as it is.
        if (timeOffset.equals("end") || timeOffset.equals("100%")) {
            timeOffsetUs = endPosition * MILLIS_IN_MICROSECONDS;
        }
    }

    @Deprecated
    public void setStartPosition(int startPosition) {
        // Shifts every offset except the fixed start and end ones by the given milliseconds. For
        // example, 5,000 ms moves 10,000,000 µs to 15,000,000 µs.
        if (!timeOffset.equals("start") &&
            !timeOffset.equals("0%") &&
            !timeOffset.equals("end") &&
            !timeOffset.equals("100%")) {
            timeOffsetUs += startPosition * MILLIS_IN_MICROSECONDS;
        }
    }

    // Overwrites the offset whatever timeOffset says, and offsetType is not changed.
    public void setTimeOffsetAsPosition(int position) {
        timeOffsetUs = position * MILLIS_IN_MICROSECONDS;
    }

    // POSITION is set only for "#"-prefixed offsets, and UNSUPPORTED remains until
    // validateTimeOffsetUs has run.
    public enum OffsetType {
        UNSUPPORTED,
        TIME,
        POSITION
    }

    public enum Type {
        UNSUPPORTED, LINEAR, NONLINEAR, DISPLAY
    }
}
