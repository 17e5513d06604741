/*
 * Unwraps the VAST document held by a VASTAdData element. Only the first child start tag is
 * examined: VAST is parsed and stored, any other name throws, and an element with no child leaves
 * vast null. finish is given a newly fetched event rather than the one checked at the start.
 */
package com.brightcove.iabparser.vmap;

import com.brightcove.iabparser.impl.XppBase;
import com.brightcove.iabparser.vast.VAST;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VASTAdData extends XppBase {
    private VAST vast;

    public VASTAdData(XmlPullParser xpp) {
        super(xpp);
    }

    public VAST getVAST() {
        return vast;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        int eventType = getNextElementEvent();
        if (eventType == XmlPullParser.START_TAG) {
            String name = xpp.getName();
            if (name.equals("VAST")) {
                vast = getElement(name, VAST.class, vast);
            } else {
                throwException(String.format("Unexpected element: <%s>", name), null);
            }
        }

        // Fetching the next event here steps past the VAST child, so finish sees what follows it.
        finish(getNextElementEvent(), "VASTAdData");
    }
}
