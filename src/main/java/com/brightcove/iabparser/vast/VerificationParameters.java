/*
 * Captures the body of a VerificationParameters element as one string by joining text, entity
 * references and CDATA sections in document order and skipping any other token, such as comments.
 * text starts as "" and stays "" when the element is empty.
 */
package com.brightcove.iabparser.vast;

import android.util.Log;

import com.brightcove.iabparser.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VerificationParameters extends XppBase {
    public static final String TAG = VerificationParameters.class.getSimpleName();
    private String text = "";

    public VerificationParameters(XmlPullParser xpp) {
        super(xpp);
    }

    public String getText() {
        return text;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        try {
            StringBuilder sb = new StringBuilder();
            // Collect all text, entity reference and CDATA content up to the closing tag
            int eventType = xpp.nextToken();
            while (eventType != XmlPullParser.END_TAG) {
                switch (eventType) {
                    // nextToken, unlike next, reports entity references and CDATA as separate
                    // tokens, so all three kinds must be appended to rebuild the full body.
                    case XmlPullParser.TEXT:
                    case XmlPullParser.ENTITY_REF:
                    case XmlPullParser.CDSECT:
                        sb.append(xpp.getText());
                        break;
                    default:
                }
                eventType = xpp.nextToken();
            }
            text = sb.toString();
            finish(eventType, TAG);
        } catch (Exception e) {
            // Any failure, including one from finish, is logged and not rethrown, so the caller
            // gets no exception, and text stays "" unless the failure came after it was set.
            String message = "Invalid VerificationParameters element.";
            Log.e(TAG, message, e);
        }
    }
}
