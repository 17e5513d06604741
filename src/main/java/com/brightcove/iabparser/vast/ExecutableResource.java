/*
 * Parses an ExecutableResource element. It reads the apiFramework and type attributes, logs an
 * error when either is missing instead of failing, and then hands the element body to BaseResource
 * parsing.
 */
package com.brightcove.iabparser.vast;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExecutableResource extends BaseResource {

    public static final String TAG = "ExecutableResource";

    private String apiFramework;

    private String type;

    public ExecutableResource(XmlPullParser xpp) {
        super(xpp);
    }

    public String getApiFramework() {
        return apiFramework;
    }

    public String getType() {
        return type;
    }

    @Override
    public String getElementName() {
        return "ExecutableResource";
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
                case "type":
                    type = attrValue;
                    break;
                default:
                    processUnexpectedAttribute(attrName);
                    break;
            }
        }

        // A missing attribute only logs; parsing goes on and the matching getter returns null.
        if (apiFramework == null || type == null) {
            Log.e(TAG,
                    "The ExecutableResource element requires the 'apiFramework' and " +
                            "'type' attributes. Ad playback will not be affected. Open Measurement " +
                            "ad tracking may be affected.");
        }
        // Attributes are read first, while the parser still sits on the start tag, which is where
        // XmlPullParser exposes them; the base parse then handles the content.
        super.parse();
    }

}
