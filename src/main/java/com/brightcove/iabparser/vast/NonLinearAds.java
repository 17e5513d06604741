/*
 * Reads a NonLinearAds element from a pull parser without looking at its attributes, walking the
 * child start tags until another event ends the loop and goes to finish. NonLinear children appear
 * inline, one start tag each, and are collected into nonLinearList. Tracking children come from
 * inside the TrackingEvents wrapper. Both lists are created with the object and stay empty when
 * their elements are absent.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a NonLinearAds element: its NonLinear children and its TrackingEvents.
 */
public class NonLinearAds extends XppBase {

    private final List<NonLinear> nonLinearList = new ArrayList<>();

    private final List<Tracking> trackingEvents = new ArrayList<>();

    public NonLinearAds(XmlPullParser xpp) {
        super(xpp);
    }

    public List<NonLinear> getNonLinearList() {
        return nonLinearList;
    }

    public List<Tracking> getTrackingEvents() {
        return trackingEvents;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        int event = getNextElementEvent();
        while (event == XmlPullParser.START_TAG) {
            final String name = xpp.getName();
            switch (name) {
                case "NonLinear":
                    processInlineElementList(name, NonLinear.class, nonLinearList);
                    break;
                case "TrackingEvents":
                    processWrappedElementList(name, "Tracking", Tracking.class, trackingEvents);
                    break;
                default:
                    processUnexpectedElement(name);
                    break;
            }
            event = getNextElementEvent();
        }
        finish(event, "NonLinearAds");
    }
}
