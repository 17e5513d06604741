/*
 * Captures the raw character content of a VerificationParameters element as one string, joining
 * text, entity and CDATA pieces up to the closing tag; failures are logged and rethrown only in
 * strict mode.
 */
package com.brightcove.iab.vast;

import android.util.Log;

import com.brightcove.iab.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VerificationParameters extends XppBase {
    public static final String TAG = VerificationParameters.class.getSimpleName();

    /**
     * Starts empty so getText does not return null, even when parsing fails before the assignment
     * below.
     */
    private String text = "";

    public String getText() {
        return text;
    }

    public VerificationParameters(XmlPullParser xpp) {
        super(xpp);
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        try {
            StringBuilder sb = new StringBuilder();
            // Collect text, entity reference and CDATA content up to the closing tag.
            int event = xpp.nextToken();
            // nextToken, unlike next, reports ENTITY_REF and CDSECT as separate events, which is
            // why all three cases are appended; comments and processing instructions fall through
            // and are dropped.
            while (event != XmlPullParser.END_TAG) {
                switch (event) {
                    case XmlPullParser.TEXT:
                    case XmlPullParser.ENTITY_REF:
                    case XmlPullParser.CDSECT:
                        sb.append(xpp.getText());
                        break;
                }
                event = xpp.nextToken();
            }
            text = sb.toString();
            finish(event, TAG);
        } catch (Exception e) {
            // Any exception lands here; outside strict mode the method returns normally and text
            // keeps whatever value it held.
            String message = "Invalid VerificationParameters element.";
            Log.w(TAG, message, e);
            if (strict) {
                throwException(message, e);
            }
        }
    }
}
