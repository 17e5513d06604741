/*
 * Parses an Impression element. It reads the optional id attribute, takes the element's text as
 * the impression URL, and derives a URI only when that text is non-empty.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Impression extends XppBase {

    private String id;

    private String text;

    private URI textAsUri;

    public Impression(XmlPullParser xpp) {
        super(xpp);
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public URI getTextAsUri() {
        return textAsUri;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        String elementName = "Impression";
        // Attributes are read before getNextTextEvent moves the parser off the start tag.
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attrName = xpp.getAttributeName(i);
            String attrValue = xpp.getAttributeValue(i);

            if (attrName.equals("id")) {
                id = attrValue;
            } else {
                processUnexpectedAttribute(attrName);
            }
        }

        int event = getNextTextEvent();
        text = getXppText();
        // Empty text skips validateUri and leaves textAsUri null; for example, <Impression/> gives
        // text "" and no URI.
        textAsUri = !text.isEmpty() ? validateUri(elementName, text) : null;
        finish(event, elementName);
    }
}
