/*
 * Parses a VideoClicks element by reading its child start tags in order until the first event that
 * is not a start tag. ClickTracking and CustomClick children accumulate in their lists in document
 * order, ClickThrough is kept as a single value, and any other name goes to
 * processUnexpectedElement. finish then receives the event that ended the loop.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoClicks extends XppBase {
    private ClickThrough clickThrough;
    private final List<ClickTracking> clickTrackingList = new ArrayList<>();
    private final List<CustomClick> customClick = new ArrayList<>();

    public VideoClicks(XmlPullParser xpp) {
        super(xpp);
    }

    public ClickThrough getClickThrough() {
        return clickThrough;
    }

    public List<ClickTracking> getClickTrackingList() {
        return clickTrackingList;
    }

    public List<CustomClick> getCustomClick() {
        return customClick;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        int eventType = getNextElementEvent();
        while (eventType == XmlPullParser.START_TAG) {
            String name = xpp.getName();
            switch (name) {
                case "ClickThrough":
                    // The current clickThrough is passed along with the name, so getElement has
                    // the earlier value in hand when a second ClickThrough appears.
                    clickThrough = getElement(name, ClickThrough.class, clickThrough);
                    break;

                case "ClickTracking":
                    processInlineElementList(name, ClickTracking.class, clickTrackingList);
                    break;

                case "CustomClick":
                    processInlineElementList(name, CustomClick.class, customClick);
                    break;

                default:
                    processUnexpectedElement(name);
            }
            eventType = getNextElementEvent();
        }

        finish(eventType, "VideoClicks");
    }
}
