package com.brightcove.iab.vast;

import com.brightcove.iab.impl.XppBase;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *
 * This class represents and parses the <IconClicks> VAST XML element.
 *
 * Child Elements:
 *
 * IconClickThrough
 * IconClickTracking
 *
 */
public class IconClicks extends XppBase {
    private static final String ELEMENT_NAME = "IconClicks";

    // Child element names
    private static final String ELEMENT_ICON_CLICK_THROUGH = "IconClickThrough";
    private static final String ELEMENT_ICON_CLICK_TRACKING = "IconClickTracking";

    private String iconClickThrough;
    private URI iconClickThroughAsUri;
    /**
     * Index-aligned with iconClickTrackingAsUriList. Every entry is added to both lists or to
     * neither.
     */
    private List<String> iconClickTrackingList = new ArrayList<>();
    private List<URI> iconClickTrackingAsUriList = new ArrayList<>();

    public IconClicks(final XmlPullParser xpp) {
        super(xpp);
    }

    /**
     * Returns the value of the IconClickThrough element.
     */
    public String getIconClickThrough() {
        return iconClickThrough;
    }

    /**
     * Returns a URI corresponding to the IconClickThrough element or null if the URI is unable to be created.
     */
    public URI getIconClickThroughAsUri() {
        return iconClickThroughAsUri;
    }

    /**
     * Returns the list of IconClickTracking values.
     */
    public List<String> getIconClickTrackingList() {
        return iconClickTrackingList;
    }

    /**
     * Returns the list of IconClickTracking values as URIs.  For a given IconClickTracking value, if the corresponding
     * URI cannot be created, that URI is not added to this list.
     */
    public List<URI> getIconClickTrackingAsUriList() {
        return iconClickTrackingAsUriList;
    }

    @Override
    protected final void parse() throws XmlPullParserException {

        // No attributes are read. Child start tags are consumed until the closing event, which is
        // passed to finish.
        int eventType = getNextElementEvent();

        while (eventType == XmlPullParser.START_TAG) {

            final String name = xpp.getName();
            switch (name) {
                case ELEMENT_ICON_CLICK_THROUGH:
                    iconClickThrough = getElement(name, iconClickThrough);
                    // A repeated IconClickThrough replaces the earlier one. The URI can be null
                    // when the text is not a valid URI.
                    iconClickThroughAsUri = validateUri(ELEMENT_NAME, iconClickThrough);
                    break;
                case ELEMENT_ICON_CLICK_TRACKING:
                    final String iconClickTracking = getElement(name, null);
                    final URI iconClickTrackingAsUri = validateUri(ELEMENT_NAME, iconClickTracking);
                    // An IconClickTracking whose URI cannot be built is dropped from both lists.
                    // getIconClickTrackingList therefore holds only values that parsed as URIs.
                    if (iconClickTracking != null && iconClickTrackingAsUri != null) {
                        iconClickTrackingList.add(iconClickTracking);
                        iconClickTrackingAsUriList.add(iconClickTrackingAsUri);
                    }
                    break;
                default:
                    throwException(String.format("Unexpected element enountered: <%s>", name));
            }
            eventType = getNextElementEvent();
        }

        finish(eventType, ELEMENT_NAME);
    }
}
