/*
 * BaseClick subtype whose only job is to supply the CompanionClickTracking tag name to the shared
 * click parsing.
 */
package com.brightcove.iabparser.vast;

import org.xmlpull.v1.XmlPullParser;

public class CompanionClickTracking extends BaseClick {
    
    public CompanionClickTracking(XmlPullParser xpp) {
        super(xpp);
    }

    @Override
    public String getElementName() {
        return "CompanionClickTracking";
    }
}
