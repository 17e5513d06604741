package com.brightcove.iabparser.ssai;

import com.brightcove.iabparser.impl.XppBase;

import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents a timed text item with its language code, type and URL.
 */
public class TimedText extends XppBase {

    private String languageCode;
    private String type;
    private String url;

    /**
     * Constructor.
     *
     * @param xpp XMLPullParser.
     */
    public TimedText(XmlPullParser xpp) {
        super(xpp);
        attributeNameList.addAll(Arrays.asList("languageCode", "type"));
    }

    public String getType() {
        return type;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Standard implementation of {@link XppBase#parse()}.
     *
     * @throws XmlPullParserException An XML parsing exception occurred.
     */
    @Override
    protected final void parse() throws XmlPullParserException {

        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String name = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);

            // Attribute names are matched case-sensitively, so "languagecode" goes to
            // processUnexpectedAttribute.
            if (name.equals("languageCode")) {
                languageCode = value;
            } else if (name.equals("type")) {
                type = value;
            } else {
                processUnexpectedAttribute(name);
            }
        }

        // The URL comes from the element text. An element with attributes only leaves it as
        // whatever getXppText returns.
        int eventType = getNextTextEvent();
        this.url = getXppText();

        // This element closes as "item", not as a name derived from the class.
        finish(eventType, "item");
    }
}
