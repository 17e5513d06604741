/*
 * Reads an AdSourcePlaceholder element by walking its child elements for as long as the parser
 * keeps returning start tags, storing durationMs as a Long and adSource as a String. Child names
 * other than those two go to processUnexpectedElement. Once a non-start-tag event ends the loop,
 * finish closes the element under TAG. A getter returns null when its child never appeared, and an
 * element with no children leaves both fields null.
 */
package com.brightcove.iabparser.ssai;

import com.brightcove.iabparser.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>Represents &lt;AdSourcePlaceholder&gt; element.</p>
 */
public class AdSourcePlaceholder extends XppBase {

    public static final String TAG = "AdSourcePlaceholder";
    static final String VALUE_AD_SOURCE = "adSource";

    static final String VALUE_DURATION_MS = "durationMs";

    private Long durationMs;
    private String adSource;

    /**
     * Constructor.
     *
     * @param xpp XMLPullParser.
     */
    public AdSourcePlaceholder(XmlPullParser xpp) {
        super(xpp);
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public String getAdSource() {
        return adSource;
    }

    /**
     * Standard implementation of {@link XppBase#parse()}.
     *
     * @throws XmlPullParserException An XML parsing exception occurred.
     */
    @Override
    protected void parse() throws XmlPullParserException {
        int eventType = getNextElementEvent();

        while (eventType == XmlPullParser.START_TAG) {
            String name = xpp.getName();
            switch (name) {

                case VALUE_DURATION_MS:
                    String durationMsString = getElement(VALUE_DURATION_MS, this.durationMs);
                    // Long.valueOf accepts only decimal integer text, so
                    // <durationMs>15000</durationMs> yields 15000L, while text such as 15.5 or a
                    // null string throws NumberFormatException.
                    this.durationMs = Long.valueOf(durationMsString);
                    break;

                case VALUE_AD_SOURCE:
                    this.adSource = getElement(VALUE_AD_SOURCE, this.adSource);
                    break;

                default:
                    processUnexpectedElement(name);
                    break;
            }

            eventType = getNextElementEvent();
        }

        // Runs only after the loop has stopped on a non-start-tag event, and that event is passed
        // to finish together with TAG.
        finish(eventType, TAG);
    }

    @Override
    public String toString() {
        return "AdSourcePlaceholder{"
                + "durationMs=" + durationMs
                + ", adSource='" + adSource + '\''
                + '}';
    }
}
