/*
 * Collects each Tracking child of a TrackingEvents element into one list in document order. It
 * reads start tags until the first other event and reports any other child name through
 * processUnexpectedElement. Each Tracking requires exactly one event attribute and keeps its text
 * body.
 */
package com.brightcove.iabparser.vmap;

import com.brightcove.iabparser.impl.XppBase;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackingEvents extends XppBase {
    private final List<Tracking> trackingEvents = new ArrayList<>();

    public TrackingEvents(XmlPullParser xpp) {
        super(xpp);
    }

    public List<Tracking> getTrackingEvents() {
        return trackingEvents;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        int eventType = getNextElementEvent();
        while (eventType == XmlPullParser.START_TAG) {
            String name = xpp.getName();
            if (name.equals("Tracking")) {
                processInlineElementList(name, Tracking.class, trackingEvents);
            } else {
                processUnexpectedElement(name);
            }
            eventType = getNextElementEvent();
        }

        finish(eventType, "TrackingEvents");
    }
}
