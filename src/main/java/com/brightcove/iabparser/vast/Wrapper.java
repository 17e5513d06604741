/*
 * Parses a VAST Wrapper ad. The VASTAdTagURI child is kept both as raw text and as a URI checked
 * by validateUri, and every other child start tag is handed to BaseAd's parse under the element
 * name "Wrapper".
 */
package com.brightcove.iabparser.vast;

import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Wrapper extends BaseAd {
    private String text;
    private URI textAsUri;

    public Wrapper(XmlPullParser xpp) {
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
        String elemName = "Wrapper";
        int eventType = getNextElementEvent();
        while (eventType == XmlPullParser.START_TAG) {
            String name = xpp.getName();
            switch (name) {
                case "VASTAdTagURI":
                    // Both fields are set in the same step, so textAsUri always matches the text
                    // read here.
                    text = getElement(name, text);
                    textAsUri = validateUri(elemName, text);
                    break;

                default:
                    super.parse(elemName);
            }
            eventType = getNextElementEvent();
        }
        finish(eventType, elemName);
    }
}
