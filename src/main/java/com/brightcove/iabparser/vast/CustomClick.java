/*
 * BaseClick subtype that only supplies the CustomClick element name for the shared click parsing.
 */
package com.brightcove.iabparser.vast;

import org.xmlpull.v1.XmlPullParser;

public class CustomClick extends BaseClick {

    public CustomClick(XmlPullParser xpp) {
        super(xpp);
    }

    @Override
    protected String getElementName() {
        return "CustomClick";
    }
}
