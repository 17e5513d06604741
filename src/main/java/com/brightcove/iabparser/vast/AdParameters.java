/*
 * Reads the AdParameters element: its xmlEncoded attribute, then its text content, which is kept
 * as a raw string and not parsed further. The event reached after the text is passed to finish.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdParameters extends XppBase {
	
	// Values
	private String xmlEncoded;
	private String text;

	//////////
	// Constuctors
	public AdParameters(XmlPullParser xpp) {
		super(xpp);
	}
	//
	////////
	
	//////////
	// Getters
	public String getXmlEncoded() { return xmlEncoded; }
	public String getText() { return text; }
	//
	////////

	@Override
	protected final void parse() throws XmlPullParserException {
		
		// There should be one and only one xmlEncoded attribute.
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			String attrName = xpp.getAttributeName(i);
			String attrValue = xpp.getAttributeValue(i);
			// Only xmlEncoded is recognised; every other attribute name goes to
			// processUnexpectedAttribute.
			if (attrName.equals("xmlEncoded")) {
				xmlEncoded = attrValue;
			} else {
				processUnexpectedAttribute(attrName);
			}
		}
	
		// Gather the text value.
		int type = getNextTextEvent();
		text = getXppText();
		
		// Finish parsing.
		finish(type, "AdParameters");
	}
}
