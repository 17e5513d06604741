/*
 * Reads one Linear creative from a pull parser that sits on its start tag: first the tag's
 * attributes, keeping only skipoffset, then each child start tag in turn until another event ends
 * the loop and goes to finish. Duration is kept twice, as its raw text and as microseconds.
 * TrackingEvents and Icons fill lists created with the object, while VideoClicks and AdParameters
 * become child objects parsed from the same parser. The getters return the fields as parse left
 * them, and the lists are the live lists, empty when no such element appears.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a Linear creative: the skipoffset attribute, Duration, TrackingEvents, VideoClicks,
 * AdParameters and Icons. Other children, such as MediaFiles, go to processUnexpectedElement.
 */
public class Linear extends XppBase {

    private String skipoffset;

    /**
     * The Duration text as read; durationUs is derived from it.
     */
    private String duration;

    /**
     * Stays 0 when there is no Duration element.
     */
    private long durationUs;

    private final List<Tracking> trackingEvents = new ArrayList<>();

    private VideoClicks videoClicks;

    private AdParameters adParameters;

    private final List<Icon> iconList = new ArrayList<>();

    public Linear(XmlPullParser xpp) {
        super(xpp);
    }

    public String getSkipoffset() {
        return skipoffset;
    }

    public String getDuration() {
        return duration;
    }

    public long getDurationUs() {
        return durationUs;
    }

    /**
     * Converts microseconds to whole milliseconds: 15,000,000 us gives 15000.
     */
    public int getDurationAsPosition() {
        return (int) (durationUs / MILLIS_IN_MICROSECONDS);
    }

    public List<Tracking> getTrackingEvents() {
        return trackingEvents;
    }

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }

    public AdParameters getAdParameters() {
        return adParameters;
    }

    public List<Icon> getIconList() {
        return iconList;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        final String elementName = "Linear";
        // Attributes are read while the parser is still on the Linear start tag, before any child
        // event moves it on.
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attrName = xpp.getAttributeName(i);
            String attrValue = xpp.getAttributeValue(i);

            switch (attrName) {
                case "skipoffset":
                    skipoffset = attrValue;
                    break;
                default:
                    processUnexpectedAttribute(attrName);
                    break;
            }
        }

        int event = getNextElementEvent();
        // One pass per child start tag; the first event that is not a start tag ends the loop and
        // is handed to finish with the name Linear.
        while (event == XmlPullParser.START_TAG) {
            final String name = xpp.getName();
            switch (name) {
                case "Duration":
                    duration = getElement(name, duration);
                    // The microseconds come from the text just stored, so both Duration fields
                    // describe the same element.
                    durationUs = validateDurationUs(elementName, name, duration);
                    break;
                case "TrackingEvents":
                    // The wrapper's name, the tag of its children and their class are passed with
                    // the list that the children are collected into.
                    processWrappedElementList(name, "Tracking", Tracking.class, trackingEvents);
                    break;
                case "VideoClicks":
                    videoClicks = getElement(name, VideoClicks.class, videoClicks);
                    break;
                case "AdParameters":
                    adParameters = getElement(name, AdParameters.class, adParameters);
                    break;
                case "Icons":
                    processWrappedElementList(name, "Icon", Icon.class, iconList);
                    break;
                default:
                    // Children not named above, such as MediaFiles, are reported here and never
                    // stored.
                    processUnexpectedElement(name);
                    break;
            }
            event = getNextElementEvent();
        }
        finish(event, elementName);
    }
}
