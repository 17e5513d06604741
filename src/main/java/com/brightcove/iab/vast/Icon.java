package com.brightcove.iab.vast;

import com.brightcove.iab.impl.XppBase;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *
 * This class parses and represents the <Icon> XML element as defined in the VAST standard.
 *
 * Required attributes: program, width, height, xPosition, yPosition.
 * Optional attributes: apiFramework, offset, duration.
 *
 * Child Elements:
 *  One of StaticResource, IFrameResource or HTMLResource
 *  IconClicks
 *  IconViewTracking
 *
 */
public class Icon extends XppBase {
    private static final String ELEMENT_NAME = "Icon";

    // Attribute names
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_HEIGHT = "height";
    private static final String ATTR_PROGRAM = "program";
    private static final String ATTR_API_FRAMEWORK = "apiFramework";
    private static final String ATTR_XPOSITION = "xPosition";
    private static final String ATTR_YPOSITION = "yPosition";
    private static final String ATTR_OFFSET = "offset";
    private static final String ATTR_DURATION = "duration";

    // Child element names
    private static final String ELEMENT_STATIC_RESOURCE = "StaticResource";
    private static final String ELEMENT_IFRAME_RESOURCE = "IFrameResource";
    private static final String ELEMENT_HTML_RESOURCE = "HTMLResource";
    private static final String ELEMENT_ICON_CLICKS = "IconClicks";
    private static final String ELEMENT_ICON_VIEW_TRACKING = "IconViewTracking";

    /**
     * Each attribute keeps its raw string next to any parsed form. A parsed field stays 0 when its
     * attribute is absent.
     */
    private String program;
    private String width;
    private int widthAsInt;
    private String height;
    private int heightAsInt;
    private String xPosition;
    private String yPosition;
    private String apiFramework;
    private String offset;
    private long offsetUs;
    private String duration;
    private long durationUs;

    private IconClicks iconClicks;
    private String iconViewTracking;
    private URI iconViewTrackingAsUri;
    private BaseResource iconResource;

    /**
     * Returns the "program" attribute.
     */
    public String getProgram() {
        return program;
    }

    /**
     * Returns the "height" attribute.
     */
    public String getHeight() {
        return height;
    }

    /**
     * Returns the "height" attribute as an integer.
     */
    public int getHeightAsInt() {
        return heightAsInt;
    }

    /**
     * Returns the "width" attribute.
     */
    public String getWidth() {
        return width;
    }

    /**
     * Returns the "width" attribute as an integer.
     */
    public int getWidthAsInt() {
        return widthAsInt;
    }

    /**
     * Returns the "xPosition" attribute.
     */
    public String getXPosition() {
        return xPosition;
    }

    /**
     * Returns the "yPosition" attribute.
     */
    public String getYPosition() {
        return yPosition;
    }

    /**
     * Returns the icon resource.
     */
    public BaseResource getIconResource() {
        return iconResource;
    }

    /**
     * Returns the "apiFramework" attribute.
     */
    public String getApiFramework() {
        return apiFramework;
    }

    /**
     * Returns the "offset" attribute.
     */
    public String getOffset() {
        return offset;
    }

    /**
     * Returns the "offset" attribute in microseconds.
     */
    public long getOffsetUs() {
        return offsetUs;
    }

    /**
     * Returns the value of the "duration" attribute.
     */
    public String getDuration() {
        return duration;
    }

    /**
     * Returns the "duration" attribute in microseconds.
     */
    public long getDurationUs() {
        return durationUs;
    }

    /**
     * Returns the IconClicks element.
     */
    public IconClicks getIconClicks() {
        return iconClicks;
    }

    /**
     * Returns the value of the IconViewTracking element.
     */
    public String getIconViewTracking() {
        return iconViewTracking;
    }

    /**
     * Returns the value of the IconViewTracking element as a URI.
     */
    public URI getIconViewTrackingAsUri() {
        return iconViewTrackingAsUri;
    }

    public Icon(final XmlPullParser xpp) {
        super(xpp);
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        // Must run before getNextElementEvent, because attributes are readable only while the
        // parser is on the Icon start tag.
        processAttributes();

        // Built after every attribute is read. An absent required attribute maps to null.
        Map<String, String> attrMap = new HashMap<>();
        attrMap.put(ATTR_PROGRAM, program);
        attrMap.put(ATTR_WIDTH, width);
        attrMap.put(ATTR_HEIGHT, height);
        attrMap.put(ATTR_XPOSITION, xPosition);
        attrMap.put(ATTR_YPOSITION, yPosition);
        checkRequiredAttributes(attrMap);

        int eventType = getNextElementEvent();

        while (eventType == XmlPullParser.START_TAG) {
            final String name = xpp.getName();
            switch (name) {
                // Icon resource:
                case ELEMENT_STATIC_RESOURCE:
                    // Only one resource is kept. A later StaticResource, IFrameResource or
                    // HTMLResource replaces an earlier one.
                    iconResource = getElement(name, StaticResource.class, null);
                    break;
                case ELEMENT_IFRAME_RESOURCE:
                    iconResource = getElement(name, IFrameResource.class, null);
                    break;
                case ELEMENT_HTML_RESOURCE:
                    iconResource = getElement(name, HTMLResource.class, null);
                    break;
                // IconClicks element:
                case ELEMENT_ICON_CLICKS:
                    iconClicks = getElement(name, IconClicks.class, iconClicks);
                    break;
                // IconViewTracking element:
                case ELEMENT_ICON_VIEW_TRACKING:
                    iconViewTracking = getElement(name, iconViewTracking);
                    // The URI is recomputed from the latest text each time the element appears.
                    iconViewTrackingAsUri = validateUri(ELEMENT_NAME, iconViewTracking);
                    break;
                default:
                    // Any child outside the five names above goes to throwException.
                    throwException(String.format("Unexpected element enountered: <%s>", name));
            }
            eventType = getNextElementEvent();
        }

        // The loop exits at the first event that is not a start tag, and that event is passed to
        // finish with the Icon name.
        finish(eventType, ELEMENT_NAME);
    }

    /**
     * Processes all the attributes for the Icon XML Element.
     */
    private void processAttributes() throws XmlPullParserException {
        for (int i = 0; i < xpp.getAttributeCount(); ++i) {
            final String name = xpp.getAttributeName(i);
            final String value = xpp.getAttributeValue(i);
            switch (name) {
                case ATTR_PROGRAM:
                    program = value;
                    break;
                case ATTR_WIDTH:
                    width = value;
                    // An absent width or height leaves the int field at 0.
                    widthAsInt = validateInt(ELEMENT_NAME, name, width, true);
                    break;
                case ATTR_HEIGHT:
                    height = value;
                    heightAsInt = validateInt(ELEMENT_NAME, name, height, true);
                    break;
                case ATTR_XPOSITION:
                    xPosition = value;
                    break;
                case ATTR_YPOSITION:
                    yPosition = value;
                    break;
                case ATTR_API_FRAMEWORK:
                    apiFramework = value;
                    break;
                case ATTR_OFFSET:
                    offset = value;
                    // An absent offset or duration leaves the microsecond field at 0, which looks
                    // the same as an explicit zero.
                    offsetUs = validateDurationUs(ELEMENT_NAME, name, offset);
                    break;
                case ATTR_DURATION:
                    duration = value;
                    durationUs = validateDurationUs(ELEMENT_NAME, name, duration);
                    break;
                default:
                    processUnexpectedAttribute(name);
                    break;
            }
        }
    }

    /**
     * Returns the value of the "offset" attribute as an integer in milliseconds.
     */
    public int getOffsetAsInt() {
        // Converts microseconds to milliseconds and truncates: 5,500,999 us gives 5500. The int
        // cast wraps for offsets beyond Integer.MAX_VALUE ms, about 24.8 days.
        return (int) (offsetUs / 1000);
    }

    /**
     * Returns the value of the "duration" attribute as an integer in milliseconds.
     * @return the duration
     */
    public int getDurationAsInt() {
        // Same conversion as the offset: 30,000,000 us gives 30000, and any sub-millisecond part
        // is dropped.
        return (int) (durationUs / 1000);
    }
}
