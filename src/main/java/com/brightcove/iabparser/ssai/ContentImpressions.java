package com.brightcove.iabparser.ssai;

import com.brightcove.iabparser.impl.XppBase;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An implementation of {@link XppBase} that collects the &lt;Impression&gt; elements of
 * &lt;contentImpressions&gt;.
 */
public class ContentImpressions extends XppBase {

    /**
     * The getter hands out this same list, so changes made by callers show up here.
     */
    private final List<UnicornImpression> impressionList = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param xpp XMLPullParser.
     */
    public ContentImpressions(XmlPullParser xpp) {
        super(xpp);
    }

    public List<UnicornImpression> getImpressionList() {
        return impressionList;
    }

    /**
     * Standard implementation of {@link XppBase#parse()}.
     *
     * @throws XmlPullParserException An XML parsing exception occurred.
     */
    @Override
    protected final void parse() throws XmlPullParserException {
        int eventType = getNextElementEvent();

        while (eventType == XmlPullParser.START_TAG) {
            String name = xpp.getName();

            // Only Impression children are collected, in document order. Other names go to
            // processUnexpectedElement.
            if (name.equals("Impression")) {
                processInlineElementList(name, UnicornImpression.class, impressionList);
            } else {
                processUnexpectedElement(name);
            }

            eventType = getNextElementEvent();
        }

        // The closing name is lower-case "contentImpressions", unlike the Impression child name.
        finish(eventType, "contentImpressions");
    }
}
