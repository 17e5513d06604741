/*
 * Reads the text body of an AdTagURI element and keeps it both raw and, when it is non-empty, as a
 * URI from validateUri. An empty body leaves textAsUri null. finish then receives the event
 * returned by getNextTextEvent.
 */
package com.brightcove.iabparser.vmap;

import com.brightcove.iabparser.impl.XppBase;

import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdTagURI extends XppBase {
    private String text;
    private URI textAsUri;

    public AdTagURI(XmlPullParser xpp) {
        super(xpp);
    }

    public String getText() {
        return text;
    }

    public URI getTextAsUri() {
        return textAsUri;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        String elemName = "AdTagURI";
        int eventType = getNextTextEvent();

        text = getXppText();
        textAsUri = !text.isEmpty() ? validateUri(elemName, text) : null;

        finish(eventType, elemName);
    }
}
