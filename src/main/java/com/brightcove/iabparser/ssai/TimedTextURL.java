/*
 * Reads a timedTextURL element's languageCode and type attributes, then takes its text content as
 * the URL and closes the element with finish under the name timedTextURL. Any other attribute name
 * goes to processUnexpectedAttribute.
 */
package com.brightcove.iabparser.ssai;

import com.brightcove.iabparser.impl.XppBase;

import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represent &lt;timedTextURL&gt; element.
 */
public class TimedTextURL extends XppBase {

    private String languageCode;
    private String type;
    private String url;

    /**
     * Constructor.
     *
     * @param xpp XMLPullParser.
     */
    public TimedTextURL(XmlPullParser xpp) {
        super(xpp);
        attributeNameList.addAll(Arrays.asList("languageCode"));
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    /**
     * Standard implementation of {@link XppBase#parse()}.
     *
     * @throws XmlPullParserException An XML parsing exception occurred.
     */
    @Override
    protected final void parse() throws XmlPullParserException {

        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String key = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);

            // Names are matched exactly, unlike in ThumbnailURL, so an attribute named
            // LanguageCode is treated as unexpected.
            if (key.equals("languageCode")) {
                languageCode = value;
            } else if (key.equals("type")) {
                type = value;
            } else {
                processUnexpectedAttribute(key);
            }
        }

        // Attributes are read first because this call moves the parser off the start tag. The url
        // is then taken from the text that follows.
        int eventType = getNextTextEvent();
        this.url = getXppText();

        finish(eventType, "timedTextURL");
    }
}
