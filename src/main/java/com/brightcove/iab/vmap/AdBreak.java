/*
 * Parses a VMAP AdBreak element: its timeOffset, breakType, breakId or id, and repeatAfter
 * attributes, then its AdSource, TrackingEvents and Extensions children. After the children, parse
 * checks the break type, converts timeOffset to microseconds and records whether it is a time or a
 * position. It then builds one CreativeInfo per creative of the inline ads in the embedded VAST
 * and sums their durations into the break's totals. That order matters, because the offset and
 * creative steps need the attributes and AdSource already read. The position getters and setters
 * let callers read and adjust the offset in milliseconds.
 */
package com.brightcove.iab.vmap;

import android.util.Log;

import com.brightcove.iab.common.Extensions;
import com.brightcove.iab.impl.XppBase;
import com.brightcove.iab.vast.Ad;
import com.brightcove.iab.vast.Creative;
import com.brightcove.iab.vast.CreativeInfo;
import com.brightcove.iab.vast.InLine;
import com.brightcove.iab.vast.Linear;
import com.brightcove.iab.vast.VAST;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdBreak extends XppBase {
    private static final String TAG = AdBreak.class.getSimpleName();
    private static final String TIME_OFFSET_ATTR = "timeOffset";
    private static final String BREAK_TYPE_ATTR = "breakType";
    private static final String BREAK_ID_ATTR = "breakId";
    private static final String REPEAT_AFTER_ATTR = "repeatAfter";
    private static final String ID_ATTR = "id";
    /**
     * Post-roll marker in milliseconds; getTimeOffsetAsPosition returns it when timeOffsetUs holds
     * POST_ROLL_TIME_OFFSET_US.
     */
    public static final int POST_ROLL_TIME_OFFSET = Integer.MAX_VALUE - 1;
    /**
     * Stored for "end" and "100%"; since it is positive it passes the negative-result check in
     * validateTimeOffsetUs.
     */
    public static final long POST_ROLL_TIME_OFFSET_US = Long.MAX_VALUE;
    /**
     * Negative codes that mark an offset as an error rather than a time; getErrorMessage turns
     * them into log text, and getTimeOffsetAsPosition maps UNSUPPORTED to -1.
     */
    private static final long UNSUPPORTED = -1L;
    private static final long UNSUPPORTED_POSITION = -2L;

    public enum Type {UNSUPPORTED, LINEAR, NONLINEAR, DISPLAY}

    public enum OffsetType {UNSUPPORTED, TIME, POSITION}

    private String timeOffset;
    private long timeOffsetUs;
    private String breakType;
    private String breakId;
    private String repeatAfter;
    private AdSource adSource;
    private TrackingEvents trackingEvents;
    private Extensions extensions;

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

    public AdBreak(XmlPullParser xpp) {
        super(xpp);
        // Registers the known attribute names with the base class; only timeOffset and breakType
        // are required.
        attributeNameList.addAll(Arrays.asList(TIME_OFFSET_ATTR, BREAK_TYPE_ATTR, BREAK_ID_ATTR, REPEAT_AFTER_ATTR));
        requiredAttributeNameList.addAll(Arrays.asList(TIME_OFFSET_ATTR, BREAK_TYPE_ATTR));
    }

    private List<CreativeInfo> creativeInfoList = new ArrayList<>();

    public List<CreativeInfo> getCreativeInfoList() {
        return creativeInfoList;
    }

    private int duration;

    public int getDuration() {
        return duration;
    }

    private long durationUs;

    public long getDurationUs() {
        return durationUs;
    }

    /**
     * Stays UNSUPPORTED until validateTimeOffsetUs sets it near the end of parse.
     */
    private OffsetType offsetType = OffsetType.UNSUPPORTED;

    public OffsetType getOffsetType() {
        return offsetType;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String name = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);
            switch (name) {
                case TIME_OFFSET_ATTR:
                    timeOffset = value;
                    break;
                case BREAK_TYPE_ATTR:
                    breakType = value;
                    break;
                // "id" and "breakId" both fill breakId; when both appear, whichever comes later in
                // attribute order wins.
                case ID_ATTR:
                case BREAK_ID_ATTR:
                    breakId = value;
                    break;
                case REPEAT_AFTER_ATTR:
                    repeatAfter = value;
                    break;
                default:
                    processUnexpectedAttribute(name);
                    break;
            }
        }

        // A value is null when its attribute was missing, which lets checkRequiredAttributes see
        // which required names lack a value.
        Map<String, String> attrMap = new HashMap<>();
        attrMap.put(TIME_OFFSET_ATTR, timeOffset);
        attrMap.put(BREAK_TYPE_ATTR, breakType);
        checkRequiredAttributes(attrMap);

        int event = getNextElementEvent();

        while (event == XmlPullParser.START_TAG) {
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
                    break;
            }
            event = getNextElementEvent();
        }
        // Runs after the child loop so that processCreatives can read the AdSource just parsed;
        // getTypeAsEnum throws for break types outside Type.
        validateType(
                "AdBreak", getTypeAsEnum(), breakType);
        timeOffsetUs = validateTimeOffsetUs();
        processCreatives();
        // For example, CreativeInfo durations of 15,000,000 and 30,000,000 µs leave durationUs at
        // 45,000,000.
        for (CreativeInfo creativeInfo : creativeInfoList) {
            duration += creativeInfo.getDuration();
            durationUs += creativeInfo.getDurationUs();
        }
        finish(event, "AdBreak");
    }

    public Type getTypeAsEnum() {
        // Locale.US makes "linear" map to LINEAR on any device locale, and a list such as
        // "linear,nonlinear" gives its first type. A value outside Type throws
        // IllegalArgumentException instead of mapping to UNSUPPORTED.
        return Type.valueOf(AdBreak.Type.class, breakType.split(",")[0].trim().toUpperCase(Locale.US));
    }

    /**
     * Case-sensitive: "start" and "0%" give 0, and "end" and "100%" give POST_ROLL_TIME_OFFSET_US.
     * A "#" prefix marks a position handled by validatePosition. Anything else, including other
     * percentages such as "50%" and "Start", goes to validateDurationUs.
     */
    private long validateTimeOffsetUs() throws XmlPullParserException {
        long result;
        if (timeOffset.equals("start") || timeOffset.equals("0%")) {
            result = 0;
            offsetType = OffsetType.TIME;
        } else if (timeOffset.equals("end") || timeOffset.equals("100%")) {
            result = POST_ROLL_TIME_OFFSET_US;
            offsetType = OffsetType.TIME;
        } else if (timeOffset.startsWith("#")) {
            result = validatePosition(timeOffset);
            offsetType = OffsetType.POSITION;
        } else {
            result = validateDurationUs("AdBreak", TIME_OFFSET_ATTR, timeOffset);
            offsetType = OffsetType.TIME;
        }
        // A negative result is an error code, not an offset; it is logged and thrown only in
        // strict mode, and otherwise it is still returned and stored.
        if (result < 0) {
            String message = String.format("Invalid '%s' value: %s.  %s", TIME_OFFSET_ATTR, timeOffset, getErrorMessage(result));
            Log.w(TAG, message);
            if (strict) {
                throwException(message);
            }
        }
        return result;
    }

    /**
     * Prefers VASTData over VASTAdData when both are present. Ads without an InLine part add no
     * CreativeInfo. Each creative gets its Linear duration, or 0 when it has no Linear part.
     */
    private void processCreatives() {
        AdSource adSource = getAdSource();
        if (adSource != null) {
            VAST vast = null;
            VASTData vastData = adSource.getVASTData();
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
                for (Ad ad : adList) {
                    InLine inLine = ad.getInLine();
                    if (inLine != null) {
                        List<Creative> creatives = inLine.getCreatives();
                        for (Creative creative : creatives) {
                            Linear linear = creative.getLinear();
                            long duration = linear != null ? linear.getDurationUs() : 0;
                            CreativeInfo creativeInfo = new CreativeInfo(creative.getId(), creative.getAdId(), duration);
                            creativeInfoList.add(creativeInfo);
                        }
                    }
                }
            }
        }
    }

    private static String getErrorMessage(long errorCode) {
        String result = "Unknown error code " + errorCode;
        if (errorCode == UNSUPPORTED) {
            result = "tbd";
        } else if (errorCode == UNSUPPORTED_POSITION) {
            result = "Position notation is not supported yet.";
        }
        return result;
    }

    /**
     * Converts microseconds to milliseconds by integer division, so 30,500,000 µs gives 30500; the
     * post-roll value maps to POST_ROLL_TIME_OFFSET and the UNSUPPORTED code maps to -1.
     */
    public int getTimeOffsetAsPosition() {
        int result;
        if (timeOffsetUs == POST_ROLL_TIME_OFFSET_US) {
            result = POST_ROLL_TIME_OFFSET;
        } else if (timeOffsetUs == UNSUPPORTED) {
            result = -1;
        } else {
            result = (int) (timeOffsetUs / 1000);
        }
        return result;
    }

    /**
     * Overwrites the offset only for post-roll breaks, turning a stream end in milliseconds into
     * microseconds; 600000 gives 600,000,000.
     */
    @Deprecated
    public void setEndPosition(int position) {
        if (timeOffset.equals("end") || timeOffset.equals("100%")) {
            timeOffsetUs = position * 1000L;
        }
    }

    public void setTimeOffsetAsPosition(int position) {
        // Multiplying by 1000L widens to long first, so positions above about 2,147,483 ms do not
        // overflow int.
        timeOffsetUs = position * 1000L;
    }

    /**
     * Shifts only mid-roll offsets by position milliseconds, leaving pre-roll and post-roll values
     * fixed; repeated calls add up.
     */
    @Deprecated
    public void setStartPosition(int position) {
        if (!timeOffset.equals("start") && !timeOffset.equals("0%") &&
                !timeOffset.equals("end") && !timeOffset.equals("100%")) {
            timeOffsetUs += position * 1000L;
        }
    }
}
