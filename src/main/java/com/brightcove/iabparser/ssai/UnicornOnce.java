/*
 * Supplies "unicornOnce" as the extension element name; all parsing is inherited from
 * BrightcoveSSAI.
 */
package com.brightcove.iabparser.ssai;

import org.xmlpull.v1.XmlPullParser;

public class UnicornOnce extends BrightcoveSSAI {
	
	public UnicornOnce(XmlPullParser xpp) {
		super(xpp);
     }
    
    //////////
    // Element name
    @Override
    protected String getExtensionName() { return "unicornOnce"; }
}
