package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *
 * This class represents and parses the <NonLinear> XML element as defined in the VAST standard.
 *
 * Required attributes: width, height.
 * Optional attributes: id, expandedWidth, expandedHeight, scalable, maintainAspectRatio, minSuggestedDuration,
 * apiFramework.
 *
 * Child Elements:
 *
 * One of StaticResource, IFrameResource or HTMLResource
 * NonLinearClickThrough
 * NonLinearClickTracking <b>[multiple]</b>
 * AdParameters
 *
 */
public class NonLinear extends XppBase {
    private static final String ATTR_ID = "id";
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_HEIGHT = "height";
    private static final String ATTR_EXPANDED_WIDTH = "expandedWidth";
    private static final String ATTR_EXPANDED_HEIGHT = "expandedHeight";
    private static final String ATTR_SCALABLE = "scalable";
    private static final String ATTR_MAINTAIN_ASPECT_RATIO = "maintainAspectRatio";
    private static final String ATTR_MIN_SUGGESTED_DURATION = "minSuggestedDuration";
    private static final String ATTR_API_FRAMEWORK = "apiFramework";

    // Child element names
    private static final String ELEMENT_STATIC_RESOURCE = "StaticResource";
    private static final String ELEMENT_IFRAME_RESOURCE = "IFrameResource";
    private static final String ELEMENT_HTML_RESOURCE = "HTMLResource";
    private static final String ELEMENT_NON_LINEAR_CLICK_THROUGH = "NonLinearClickThrough";
    private static final String ELEMENT_NON_LINEAR_CLICK_TRACKING = "NonLinearClickTracking";
    private static final String ELEMENT_AD_PARAMETERS = "AdParameters";

    /**
     * Each attribute keeps its raw string next to any parsed form. Parsed fields stay 0 when their
     * attribute is absent.
     */
    private String id;
    private String width;
    private int widthAsInt;
    private String height;
    private int heightAsInt;
    private String expandedWidth;
    private int expandedWidthAsInt;
    private String expandedHeight;
    private int expandedHeightAsInt;
    private String scalable;
    private String maintainAspectRatio;
    private String minSuggestedDuration;
    private long minSuggestedDurationUs;
    private String apiFramework;

    private StaticResource staticResource;
    private IFrameResource iFrameResource;
    private HTMLResource htmlResource;
    private String nonLinearClickThrough;
    private URI nonLinearClickThroughAsUri;
    /**
     * Filled during parse. The getter returns this same list.
     */
    private List<NonLinearClickTracking> nonLinearClickTrackingList = new ArrayList<>();
    private AdParameters adParameters;

    /**
     * Returns the "id" attribute.
     */
    public String getId() {
        return id;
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
     * Returns the "expandedWidth" attribute.
     */
    public String getExpandedWidth() {
        return expandedWidth;
    }

    /**
     * Returns the "expandedWidth" attribute as an integer.
     */
    public int getExpandedWidthAsInt() {
        return expandedWidthAsInt;
    }

    /**
     * Returns the "expandedHeight" attribute.
     */
    public String getExpandedHeight() {
        return expandedHeight;
    }

    /**
     * Returns the "expandedHeight" attribute as an integer.
     */
    public int getExpandedHeightAsInt() {
        return expandedHeightAsInt;
    }

    /**
     * Returns the "scalable" attribute.
     */
    public String getScalable() {
        return scalable;
    }

    /**
     * Returns the "maintainAspectRatio" attribute.
     */
    public String getMaintainAspectRatio() {
        return maintainAspectRatio;
    }

    /**
     * Returns the "minSuggestedDuration" attribute.
     */
    public String getMinSuggestedDuration() {
        return minSuggestedDuration;
    }

    /**
     * Returns the value of the "minSuggestedDuration" attribute in microseconds.
     * @return the minSuggestedDurationUs
     */
    public long getMinSuggestedDurationUs() {
        return minSuggestedDurationUs;
    }

    /**
     * Returns the "apiFramework" attribute.
     */
    public String getApiFramework() {
        return apiFramework;
    }

    /**
     * Returns the static resource.
     */
    public StaticResource getStaticResource() {
        return staticResource;
    }

    /**
     * Returns the iframe resource.
     */
    public IFrameResource getIFrameResource() {
        return iFrameResource;
    }

    /**
     * Returns the HTML resource.
     */
    public HTMLResource getHtmlResource() {
        return htmlResource;
    }

    /**
     * Returns the string value of the NonLinearClickThrough element.
     */
    public String getNonLinearClickThrough() {
        return nonLinearClickThrough;
    }

    /**
     * Returns the non linear click through as a URI or null if unable to create the URI.
     */
    public URI getNonLinearClickThroughAsUri() {
        return nonLinearClickThroughAsUri;
    }

    public NonLinear(final XmlPullParser xpp) {
        super(xpp);
    }

    /**
     * Returns the list of NonLinearClickTracking elements.
     */
    public List<NonLinearClickTracking> getNonLinearClickTrackingList() {
        return nonLinearClickTrackingList;
    }

    /**
     * Returns the AdParameters corresponding to this NonLinear.
     */
    public AdParameters getAdParameters() {
        return adParameters;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        // Also used as the element name in URI validation and in finish.
        final String elementName = "NonLinear";

        // Must run before getNextElementEvent, because attributes are readable only while the
        // parser is on the NonLinear start tag.
        processAttributes(elementName);

        // Only width and height are checked as required. An absent one maps to null.
        Map<String, String> attrMap = new HashMap<>();
        attrMap.put(ATTR_WIDTH, width);
        attrMap.put(ATTR_HEIGHT, height);
        checkRequiredAttributes(attrMap);

        // The three resource element names are registered as one union called "resource" before
        // any child is read. The getElementUnion calls below refer to that name.
        String unionName = "resource";
        registerUnionElements(unionName, ELEMENT_STATIC_RESOURCE, ELEMENT_IFRAME_RESOURCE, ELEMENT_HTML_RESOURCE);

        int eventType = getNextElementEvent();

        while (eventType == XmlPullParser.START_TAG) {

            final String name = xpp.getName();

            switch (name) {
                // Resource union:
                case ELEMENT_STATIC_RESOURCE:
                    // Unlike Icon, each resource kind has its own field instead of sharing one.
                    staticResource = getElementUnion(unionName, name, StaticResource.class);
                    break;
                case ELEMENT_IFRAME_RESOURCE:
                    iFrameResource = getElementUnion(unionName, name, IFrameResource.class);
                    break;
                case ELEMENT_HTML_RESOURCE:
                    htmlResource = getElementUnion(unionName, name, HTMLResource.class);
                    break;
                // NonLinearClickThrough element:
                case ELEMENT_NON_LINEAR_CLICK_THROUGH:
                    nonLinearClickThrough = getElement(name, nonLinearClickThrough);
                    // Replaced on each occurrence. The URI can be null when the text is not a
                    // valid URI.
                    nonLinearClickThroughAsUri = validateUri(elementName, nonLinearClickThrough);
                    break;
                // NonLinearClickTracking list:
                case ELEMENT_NON_LINEAR_CLICK_TRACKING:
                    // Each occurrence is parsed as a NonLinearClickTracking and handed to
                    // processInlineElementList together with the shared list.
                    processInlineElementList(name, NonLinearClickTracking.class, nonLinearClickTrackingList);
                    break;
                // AdParameters element:
                case ELEMENT_AD_PARAMETERS:
                    adParameters = getElement(name, AdParameters.class, adParameters);
                    break;
                default:
                    // Any child outside the six names above goes to throwException.
                    throwException(String.format("Unexpected element enountered: <%s>", name));
            }
            eventType = getNextElementEvent();
        }

        // The loop exits at the first event that is not a start tag, and that event is passed to
        // finish with the NonLinear name.
        finish(eventType, elementName);
    }

    /**
     * Processes all the attributes for the NonLinear XML Element.
     */
    private void processAttributes(final String elementName) throws XmlPullParserException {
        for (int i = 0; i < xpp.getAttributeCount(); ++i) {
            final String name = xpp.getAttributeName(i);
            final String value = xpp.getAttributeValue(i);
            switch (name) {
                case ATTR_ID:
                    id = value;
                    break;
                case ATTR_WIDTH:
                    width = value;
                    // The last flag is true for the required width and height, and false for the
                    // optional expanded sizes below.
                    widthAsInt = validateInt(elementName, name, value, true);
                    break;
                case ATTR_HEIGHT:
                    height = value;
                    heightAsInt = validateInt(elementName, name, value, true);
                    break;
                case ATTR_EXPANDED_WIDTH:
                    expandedWidth = value;
                    // An absent expandedWidth or expandedHeight leaves the int field at 0.
                    expandedWidthAsInt = validateInt(elementName, name, value, false);
                    break;
                case ATTR_EXPANDED_HEIGHT:
                    expandedHeight = value;
                    expandedHeightAsInt = validateInt(elementName, name, value, false);
                    break;
                case ATTR_SCALABLE:
                    scalable = value;
                    break;
                case ATTR_MAINTAIN_ASPECT_RATIO:
                    maintainAspectRatio = value;
                    break;
                case ATTR_MIN_SUGGESTED_DURATION:
                    minSuggestedDuration = value;
                    // An absent attribute leaves minSuggestedDurationUs at 0.
                    if (value != null) {
                        minSuggestedDurationUs = validateDurationUs("NonLinear", "minSuggestedDuration", value);
                    }
                    break;
                case ATTR_API_FRAMEWORK:
                    apiFramework = value;
                    break;
                default:
                    processUnexpectedAttribute(name);
                    break;
            }
        }
    }

    /**
     * Converts microseconds to whole milliseconds: 15,000,000 us gives 15000, and 1,999 us gives
     * 1. The int cast wraps beyond Integer.MAX_VALUE ms, about 24.8 days.
     */
    public int getMinSuggestedDurationAsPosition() {
        return (int) (minSuggestedDurationUs / MILLIS_IN_MICROSECONDS);
    }
}
