/*
 * Base for resource elements whose only content is text. parse reads that text and converts it to
 * a URI when it is non-empty, using the subclass's getElementName as the container name. No
 * attributes are read here.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseResource extends XppBase {
	
	// Values
	private String text;
	private URI textAsUri;
	
	//////////
	// Constuctors
	public BaseResource(XmlPullParser xpp) {
		super(xpp);
	}
	//
	////////
	
	//////////
	// Getters
	public String getText() { return text; }
	public URI getTextAsUri() { return textAsUri; }
	//
	////////

	@Override
	protected void parse() throws XmlPullParserException {
		String containerName = getElementName();
	
		// Gather the text value.
		int type = getNextTextEvent();
		text = getXppText();
		textAsUri = text.isEmpty() ? null : validateUri(getElementName(), text);
		
		// Finish parsing.
		finish(type, containerName);
	}
}
