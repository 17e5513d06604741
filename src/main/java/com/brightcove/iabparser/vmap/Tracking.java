package com.brightcove.iabparser.vmap;

import com.brightcove.iabparser.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Tracking extends XppBase {
    private String event;
    private String text;

    public Tracking(XmlPullParser xpp) {
        super(xpp);
    }

    public String getEvent() {
        return event;
    }

    public String getText() {
        return text;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        //There must be one, and only one, attribute: "event"
        if (xpp.getAttributeCount() == 1 && xpp.getAttributeName(0).equals("event")) {
            this.event = xpp.getAttributeValue(0);
        } else {
            throwException("There must be one, and only one attribute: \"event\".", null);
        }

        // The text body is the tracking URL. An empty element gives "".
        int eventType = getNextTextEvent();
        text = getXppText();
        finish(eventType, "Tracking");
    }
}
