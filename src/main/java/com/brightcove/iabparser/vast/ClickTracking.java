/*
 * Names the click element "ClickTracking"; BaseClick does all the parsing under this name.
 */
package com.brightcove.iabparser.vast;

import org.xmlpull.v1.XmlPullParser;

public class ClickTracking extends BaseClick {

	//////////
	// Constuctors
	public ClickTracking(XmlPullParser xpp) {
		super(xpp);
	}
	//
	////////

	@Override
	public String getElementName() {
		return "ClickTracking";
	}
}
