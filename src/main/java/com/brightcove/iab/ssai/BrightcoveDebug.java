/*
 * Reads the sessionID attribute of the parser's current element into a field, then fetches the
 * next event with getNextTextEvent and passes it to finish with this class's tag.
 */
package com.brightcove.iab.ssai;

import android.text.TextUtils;

import com.brightcove.iab.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Brightcove specific debug details from Brightcove ads server
 **/
public class BrightcoveDebug extends XppBase {
    public static final String TAG = "BrightcoveDebug";
    private static final String SESSION_ID = "sessionID";
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public BrightcoveDebug(XmlPullParser xpp) {
        super(xpp);
        attributeNameList.add(SESSION_ID);
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        // Attribute names match case-sensitively; a repeated sessionID keeps the last value, and
        // without one sessionId stays null, which getSessionId then returns.
        for (int i = 0; i < xpp.getAttributeCount(); ++i) {
            String attrName = xpp.getAttributeName(i);
            String attrValue = xpp.getAttributeValue(i);
            if (!TextUtils.isEmpty(attrName)) {
                if (attrName.equals(SESSION_ID)) {
                    sessionId = attrValue;
                }
            }
        }

        // Ignore any text tags

        int eventType = getNextTextEvent();
        finish(eventType, TAG);
    }
}
