/*
 * Parses an IconClicks element into one click-through URL and a list of click-tracking URLs, each
 * kept both as text and as a validated URI. The two tracking lists are filled together, so one
 * index refers to the same entry in both. Any child other than IconClickThrough or
 * IconClickTracking throws.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IconClicks extends XppBase {

    private static final String ELEMENT_NAME = "IconClicks";
    private static final String ELEMENT_ICON_CLICK_THROUGH = "IconClickThrough";
    private static final String ELEMENT_ICON_CLICK_TRACKING = "IconClickTracking";

    private String iconClickThrough;

    private URI iconClickThroughAsUri;

    /**
     * Parallel to iconClickTrackingAsUriList: entries are added to both lists at once, or to
     * neither.
     */
    private final List<String> iconClickTrackingList = new ArrayList<String>();

    private final List<URI> iconClickTrackingAsUriList = new ArrayList<URI>();

    public IconClicks(XmlPullParser xpp) {
        super(xpp);
    }

    public String getIconClickThrough() {
        return iconClickThrough;
    }

    public URI getIconClickThroughAsUri() {
        return iconClickThroughAsUri;
    }

    public List<String> getIconClickTrackingList() {
        return iconClickTrackingList;
    }

    public List<URI> getIconClickTrackingAsUriList() {
        return iconClickTrackingAsUriList;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        int event = getNextElementEvent();
        while (event == XmlPullParser.START_TAG) {
            final String name = xpp.getName();
            switch (name) {
                case ELEMENT_ICON_CLICK_THROUGH:
                    // A repeated IconClickThrough passes the current value to getElement, and the
                    // URI is recomputed from whatever text results.
                    iconClickThrough = getElement(name, iconClickThrough);
                    iconClickThroughAsUri = validateUri(ELEMENT_NAME, iconClickThrough);
                    break;
                case ELEMENT_ICON_CLICK_TRACKING:
                    // Read into a local with a null starting value rather than into a field, since
                    // each tracking element adds its own list entry.
                    final String iconClickTracking = getElement(name, (String) null);
                    final URI iconClickTrackingAsUri = validateUri(ELEMENT_NAME, iconClickTracking);
                    // An entry whose text is null or whose URI comes back null is dropped from
                    // both lists, which keeps their indexes aligned.
                    if (iconClickTracking != null && iconClickTrackingAsUri != null) {
                        iconClickTrackingList.add(iconClickTracking);
                        iconClickTrackingAsUriList.add(iconClickTrackingAsUri);
                    }
                    break;
                default:
                    throwException(String.format("Unexpected element encountered: <%s>", name));
                    break;
            }
            event = getNextElementEvent();
        }
        finish(event, ELEMENT_NAME);
    }
}
