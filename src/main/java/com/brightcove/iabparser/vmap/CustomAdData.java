/*
 * Reads the text body of a CustomAdData element into uri as a plain string, with no URI check, and
 * then passes the event from getNextTextEvent to finish.
 */
package com.brightcove.iabparser.vmap;

import com.brightcove.iabparser.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomAdData extends XppBase {
    private String uri;

    public CustomAdData(XmlPullParser xpp) {
        super(xpp);
    }

    public String getUri() {
        return uri;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        int eventType = getNextTextEvent();
        uri = getXppText();

        finish(eventType, "CustomAdData");
    }
}
