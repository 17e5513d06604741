package com.brightcove.iabparser.ssai;

import android.text.TextUtils;

import com.brightcove.iabparser.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>Represents &lt;BrightcoveDebug&gt; element inside Extension.</p>
 */
public class BrightcoveDebug extends XppBase {

    public static final String TAG = "BrightcoveDebug";
    private static final String SESSION_ID = "sessionID";

    private String sessionId;

    /**
     * Constructor.
     *
     * @param xpp XMLPullParser.
     */
    public BrightcoveDebug(XmlPullParser xpp) {
        super(xpp);
        // sessionID is the only attribute this element reads.
        attributeNameList.add(SESSION_ID);
    }

    /**
     * Returns the value being tracked after a parse.
     *
     * @return the session ID value
     */
    public String getSessionId() {
        return sessionId;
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

            // Any other attribute is skipped without calling processUnexpectedAttribute, so extra
            // debug attributes never fail the parse.
            if (!TextUtils.isEmpty(name) && name.equals(SESSION_ID)) {
                sessionId = value;
            }
        }

        // The element carries no child elements, so parsing moves straight to its text and closing
        // event.
        int eventType = getNextTextEvent();
        finish(eventType, TAG);
    }
}
