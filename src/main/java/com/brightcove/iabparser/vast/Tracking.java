/*
 * Parses a VAST Tracking element into its event name, optional offset and tracking URL. parse
 * reads the attributes, requires event and checks it against the Type enum, and converts offset to
 * microseconds with a fallback to whole seconds. It then reads the element text and validates it
 * as a URI before finish. Type maps the XML event spellings onto enum constants and falls back to
 * UNSUPPORTED for any spelling it lacks.
 */
package com.brightcove.iabparser.vast;

import android.text.TextUtils;

import com.brightcove.iabparser.impl.XppBase;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Tracking extends XppBase {

    private String offset;
    /**
     * -1 marks a missing or empty offset attribute; getOffsetAsPosition keeps that marker as -1.
     */
    private long offsetUs;
    private String event;
    private String text;
    private URI textAsUri;

    public String getEvent() {
        return event;
    }

    public String getOffset() {
        return offset;
    }

    public long getOffsetUs() {
        return offsetUs;
    }

    public String getText() {
        return text;
    }

    public URI getTextAsUri() {
        return textAsUri;
    }

    public Tracking(XmlPullParser xpp) {
        super(xpp);
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        final String elementName = "Tracking";
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String name = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);
            switch (name) {
                case "event":
                    event = value;
                    break;
                case "offset":
                    offset = value;
                    break;
                default:
                    processUnexpectedAttribute(name);
                    break;
            }
        }
        Map<String, String> attrMap = new HashMap<>();
        attrMap.put("event", event);
        checkRequiredAttributes(attrMap);
        // Runs before the local int named event is declared below, so it still reads the attribute
        // string.
        validateType(elementName, getEventAsEnum(), event);

        if (TextUtils.isEmpty(offset)) {
            offsetUs = -1L;
        } else {
            try {
                // A failed parse is caught so that the whole-seconds fallback below can still try
                // the same value.
                offsetUs = validateDurationUs(elementName, "offset", offset);
            } catch (XmlPullParserException e) {
                offsetUs = -1L;
            }
            // Not a duration: fall back to an offset in whole seconds.
            if (offsetUs == -1L) {
                // An offset of "5" is thus taken as 5 seconds, scaled by SECOND_IN_MICROSECONDS.
                offsetUs = validateInt(elementName, "offset", offset, false, 0) * SECOND_IN_MICROSECONDS;
            }
        }

        // This local shadows the event field for the rest of parse; it holds the parser event
        // passed to finish.
        int event = getNextTextEvent();
        text = getXppText();
        // text keeps the raw string apart from the parsed URI, so callers can still read the value
        // as written.
        textAsUri = validateUri(elementName, text);
        finish(event, elementName);
    }

    public Type getEventAsEnum() {
        return Type.getType(event);
    }

    public int getOffsetAsPosition() {
        // Divides by MILLIS_IN_MICROSECONDS to give milliseconds, keeping -1 for a missing offset.
        return (offsetUs == -1L) ? -1 : (int) (offsetUs / MILLIS_IN_MICROSECONDS);
    }

    public enum Type {
        UNSUPPORTED("unsupported"),
        CREATIVE_VIEW("creativeView"),
        START("start"),
        FIRST_QUARTILE("firstQuartile"),
        MIDPOINT("midpoint"),
        THIRD_QUARTILE("thirdQuartile"),
        COMPLETE("complete"),
        MUTE("mute"),
        UNMUTE("unmute"),
        PAUSE("pause"),
        REWIND("rewind"),
        RESUME("resume"),
        FULLSCREEN("fullscreen"),
        EXIT_FULLSCREEN("exitFullscreen"),
        EXPAND("expand"),
        COLLAPSE("collapse"),
        ACCEPT_INVITATION("acceptInvitation"),
        CLOSE("close"),
        SKIP("skip"),
        PROGRESS("progress");
        /**
         * Maps each XML spelling to its constant name for valueOf, so each constant needs a key
         * here or getType can never return it.
         */
        private static Map<String, String> textMap = getTextMap();

        private static Map<String, String> getTextMap() {
            Map<String, String> result = new HashMap<>();
            result.put("unsupported", "UNSUPPORTED");
            result.put("creativeView", "CREATIVE_VIEW");
            result.put("start", "START");
            result.put("firstQuartile", "FIRST_QUARTILE");
            result.put("midpoint", "MIDPOINT");
            result.put("thirdQuartile", "THIRD_QUARTILE");
            result.put("complete", "COMPLETE");
            result.put("mute", "MUTE");
            result.put("unmute", "UNMUTE");
            result.put("pause", "PAUSE");
            result.put("rewind", "REWIND");
            result.put("resume", "RESUME");
            result.put("fullscreen", "FULLSCREEN");
            result.put("exitFullscreen", "EXIT_FULLSCREEN");
            result.put("expand", "EXPAND");
            result.put("collapse", "COLLAPSE");
            result.put("acceptInvitation", "ACCEPT_INVITATION");
            result.put("close", "CLOSE");
            result.put("skip", "SKIP");
            result.put("progress", "PROGRESS");
            return result;
        }

        /**
         * The XML spelling passed to the constructor, such as "exitFullscreen" for
         * EXIT_FULLSCREEN.
         */
        String text;

        public String getText() {
            return text;
        }

        /**
         * Lookup is case-sensitive: "Start" is not a key, so get returns null, valueOf throws
         * NullPointerException and the catch yields UNSUPPORTED. A null text ends the same way.
         */
        public static Type getType(String text) {
            Type result;
            try {
                result = Type.valueOf(Type.class, textMap.get(text));
            } catch (Exception e) {
                result = UNSUPPORTED;
            }
            return result;
        }

        Type(String text) {
            this.text = text;
        }
    }

}
