/*
 * A concrete BrightcoveSSAI whose parsed attributes are closed under the extension name
 * Brightcove.
 */
package com.brightcove.iabparser.ssai;

import org.xmlpull.v1.XmlPullParser;

public class DynamicDeliverySSAI extends BrightcoveSSAI {

    public DynamicDeliverySSAI(XmlPullParser xpp) {
        super(xpp);
    }

    @Override
    protected String getExtensionName() {
        return "Brightcove";
    }

}
