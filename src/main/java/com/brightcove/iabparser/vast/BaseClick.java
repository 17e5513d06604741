/*
 * Shared parser for click elements such as ClickThrough and ClickTracking: it reads an optional id
 * attribute and the text URL, and converts the text to a URI only when it is non-empty. parse is
 * final, so a subclass only supplies getElementName, which names the element for validation and
 * finish.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseClick extends XppBase {
	
	// Values
	protected String id;
	protected String text;
	protected URI textAsUri;
	
	//////////
	// Constuctors
	public BaseClick(XmlPullParser xpp) {
		super(xpp);
	}
	//
	////////
	
	//////////
	// Getters
	public String getId() { return id; }
	public String getText() { return text; }
	public URI getTextAsUri() { return textAsUri; }
	//
	////////
	
	@Override
	protected final void parse() throws XmlPullParserException {
		
		// Get each known attribute...
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			String attrName = xpp.getAttributeName(i);
			String attrValue = xpp.getAttributeValue(i);
			if (attrName.equals("id")) {
				id = attrValue;
			} else {
				processUnexpectedAttribute(attrName);
			}
		}
		
		// Gather the text value.
		int type = getNextTextEvent();
		text = getXppText();
		// Empty text leaves textAsUri null without calling validateUri.
		textAsUri = text.isEmpty() ? null : validateUri(getElementName(), text);
	
		// Finish parsing.
		finish(type, getElementName());
	}
}
