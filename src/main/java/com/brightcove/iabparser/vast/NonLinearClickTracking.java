package com.brightcove.iabparser.vast;

import org.xmlpull.v1.XmlPullParser;

/**
 * A click element whose only difference from BaseClick is the tag name "NonLinearClickTracking".
 */
public class NonLinearClickTracking extends BaseClick {

    public NonLinearClickTracking(XmlPullParser xpp) {
        super(xpp);
    }

    @Override
    public String getElementName() {
        return "NonLinearClickTracking";
    }
}
