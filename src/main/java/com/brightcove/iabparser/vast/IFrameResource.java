/*
 * BaseResource subtype that only supplies the IFrameResource element name; all parsing is
 * inherited.
 */
package com.brightcove.iabparser.vast;

import org.xmlpull.v1.XmlPullParser;

public class IFrameResource extends BaseResource {

    public IFrameResource(XmlPullParser xpp) {
        super(xpp);
    }

    @Override
    public String getElementName() {
        return "IFrameResource";
    }
}
