/*
 * Parses an Icon element. processAttributes keeps each attribute as raw text; for width and height
 * it also stores a validated int, and for offset and duration a microsecond value. parse then
 * passes the five attributes treated as required to checkRequiredAttributes before reading
 * children. Of the three resource children, the last one read is kept as the icon's resource.
 * IconClicks becomes a nested object, and IconViewTracking text is stored with its URI form.
 * Unknown attributes go to the base handler, while unknown children throw.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Icon extends XppBase {

    private static final String ELEMENT_ICON_CLICKS = "IconClicks";
    private static final String ELEMENT_ICON_VIEW_TRACKING = "IconViewTracking";
    private static final String ATTR_APIFRAMEWORK = "apiFramework";
    private static final String ATTR_DURATION = "duration";
    private static final String ATTR_OFFSET = "offset";
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_HEIGHT = "height";
    private static final String ELEMENT_NAME = "Icon";
    private static final String ELEMENT_IFRAME_RESOURCE = "IFrameResource";
    private static final String ELEMENT_STATIC_RESOURCE = "StaticResource";
    private static final String ELEMENT_HTML_RESOURCE = "HTMLResource";
    private static final String ATTR_XPOSITION = "xPosition";
    private static final String ATTR_YPOSITION = "yPosition";
    private static final String ATTR_PROGRAM = "program";

    private String apiFramework;

    private String program;

    private String width;

    /**
     * Validated int form of width; it stays 0 when the attribute is absent, and likewise
     * heightAsInt for height.
     */
    private int widthAsInt;

    private String height;

    private int heightAsInt;

    private String xPosition;

    private String yPosition;

    private String duration;

    /**
     * Microsecond form of duration from validateDurationUs; it stays 0 when the attribute is
     * absent, and likewise offsetUs for offset.
     */
    private long durationUs;

    private String offset;

    private long offsetUs;

    private IconClicks iconClicks;

    private String iconViewTracking;

    private URI iconViewTrackingAsUri;

    /**
     * Typed as the shared base so that any of the three resource kinds fits; a later resource
     * child replaces an earlier one.
     */
    private BaseResource iconResource;

    public Icon(XmlPullParser xpp) {
        super(xpp);
    }

    public String getProgram() {
        return program;
    }

    public String getHeight() {
        return height;
    }

    public int getHeightAsInt() {
        return heightAsInt;
    }

    public String getWidth() {
        return width;
    }

    public int getWidthAsInt() {
        return widthAsInt;
    }

    public String getxPosition() {
        return xPosition;
    }

    public String getyPosition() {
        return yPosition;
    }

    public BaseResource getIconResource() {
        return iconResource;
    }

    public String getApiFramework() {
        return apiFramework;
    }

    public String getOffset() {
        return offset;
    }

    public long getOffsetUs() {
        return offsetUs;
    }

    public String getDuration() {
        return duration;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public IconClicks getIconClicks() {
        return iconClicks;
    }

    public String getIconViewTracking() {
        return iconViewTracking;
    }

    public URI getIconViewTrackingAsUri() {
        return iconViewTrackingAsUri;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        // Attributes must be read while the parser is still on the Icon start tag, before
        // getNextElementEvent moves it on.
        processAttributes();

        // Any required attribute that was not set goes into the map as a null value for
        // checkRequiredAttributes; apiFramework, offset and duration are left out.
        final Map<String, String> attrMap = new HashMap<>();
        attrMap.put(ATTR_PROGRAM, program);
        attrMap.put(ATTR_WIDTH, width);
        attrMap.put(ATTR_HEIGHT, height);
        attrMap.put(ATTR_XPOSITION, xPosition);
        attrMap.put(ATTR_YPOSITION, yPosition);
        checkRequiredAttributes(attrMap);

        int event = getNextElementEvent();
        while (event == XmlPullParser.START_TAG) {
            final String name = xpp.getName();
            switch (name) {
                case ELEMENT_STATIC_RESOURCE:
                    iconResource = getElement(name, StaticResource.class, null);
                    break;
                case ELEMENT_IFRAME_RESOURCE:
                    iconResource = getElement(name, IFrameResource.class, null);
                    break;
                case ELEMENT_HTML_RESOURCE:
                    iconResource = getElement(name, HTMLResource.class, null);
                    break;
                case ELEMENT_ICON_CLICKS:
                    // The current iconClicks is passed as the existing value, as the String reads
                    // in this package pass their current field.
                    iconClicks = getElement(name, IconClicks.class, iconClicks);
                    break;
                case ELEMENT_ICON_VIEW_TRACKING:
                    iconViewTracking = getElement(name, iconViewTracking);
                    // The URI is derived right after the text is read, so both fields describe the
                    // same IconViewTracking element.
                    iconViewTrackingAsUri = validateUri(ELEMENT_NAME, iconViewTracking);
                    break;
                default:
                    throwException(String.format("Unexpected element encountered: <%s>", name));
                    break;
            }
            event = getNextElementEvent();
        }
        finish(event, ELEMENT_NAME);
    }

    private void processAttributes() throws XmlPullParserException {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attrName = xpp.getAttributeName(i);
            String attrValue = xpp.getAttributeValue(i);
            switch (attrName) {
                case ATTR_PROGRAM:
                    program = attrValue;
                    break;
                case ATTR_WIDTH:
                    width = attrValue;
                    // Raw text and its validated int are stored together, so the two getters stay
                    // in step.
                    widthAsInt = validateInt(ELEMENT_NAME, attrName, attrValue, true);
                    break;
                case ATTR_HEIGHT:
                    height = attrValue;
                    heightAsInt = validateInt(ELEMENT_NAME, attrName, attrValue, true);
                    break;
                case ATTR_XPOSITION:
                    xPosition = attrValue;
                    break;
                case ATTR_YPOSITION:
                    yPosition = attrValue;
                    break;
                case ATTR_APIFRAMEWORK:
                    apiFramework = attrValue;
                    break;
                case ATTR_OFFSET:
                    offset = attrValue;
                    // Kept both as the raw attribute text and as microseconds, for getOffsetUs and
                    // getOffsetAsInt.
                    offsetUs = validateDurationUs(ELEMENT_NAME, attrName, attrValue);
                    break;
                case ATTR_DURATION:
                    duration = attrValue;
                    durationUs = validateDurationUs(ELEMENT_NAME, attrName, attrValue);
                    break;
                default:
                    processUnexpectedAttribute(attrName);
                    break;
            }
        }
    }

    // helpers
    public int getOffsetAsInt() {
        // Divides the microsecond value by MILLIS_IN_MICROSECONDS and casts the result to int;
        // integer division drops any remainder.
        return (int) (offsetUs / MILLIS_IN_MICROSECONDS);
    }

    public int getDurationAsInt() {
        // Same conversion as getOffsetAsInt, applied to durationUs, so an absent duration gives 0.
        return (int) (durationUs / MILLIS_IN_MICROSECONDS);
    }
}
