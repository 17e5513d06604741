/*
 * Parses a JavaScriptResource element. It reads apiFramework and the browserOptional flag, logs an
 * error when either is missing rather than failing, and then delegates the body to BaseResource
 * parsing.
 */
package com.brightcove.iabparser.vast;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JavaScriptResource extends BaseResource {

    public static final String TAG = "JavaScriptResource";

    private String apiFramework;

    /**
     * Public and mutable, unlike the other fields; it is false both when the attribute is absent
     * and when it is set to false.
     */
    public boolean browserOptional;

    /**
     * Records whether browserOptional appeared at all, since the boolean alone cannot tell an
     * absent attribute from an explicit false.
     */
    private boolean containsBrowserOptionalAttr = false;

    public JavaScriptResource(XmlPullParser xpp) {
        super(xpp);
    }

    @Override
    public String getElementName() {
        return "JavaScriptResource";
    }

    public String getApiFramework() {
        return apiFramework;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attrName = xpp.getAttributeName(i);
            String attrValue = xpp.getAttributeValue(i);

            switch (attrName) {
                case "apiFramework":
                    apiFramework = attrValue;
                    break;
                case "browserOptional":
                    // Boolean.parseBoolean returns true only for a case-insensitive "true", so
                    // values such as "1" or "yes" give false while still counting as present.
                    browserOptional = Boolean.parseBoolean(attrValue);
                    containsBrowserOptionalAttr = true;
                    break;
                default:
                    processUnexpectedAttribute(attrName);
                    break;
            }
        }

        // A missing attribute only logs; apiFramework then stays null and browserOptional false,
        // and parsing continues.
        if (apiFramework == null || !containsBrowserOptionalAttr) {
            Log.e(TAG,
                    "The JavaScriptResource element requires the 'apiFramework' and " +
                            "'browserOptional' attributes. Ad playback will not be affected. Open " +
                            "Measurement ad tracking may be affected.");
        }
        super.parse();
    }

}
