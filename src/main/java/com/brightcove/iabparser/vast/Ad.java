/*
 * Parses a VAST Ad element: its id and sequence attributes, then a single InLine or Wrapper child,
 * which its own class parses through getElement. The ad type is not stored; it is worked out from
 * whichever child field is non-null. That type and the sequence number are checked before finish.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Ad extends XppBase {
	
	// Values
	private String id;
	private String sequence;
	private int sequenceAsInt;
	private InLine inLine;
	private Wrapper wrapper;
	
	//////////
	// Constuctors
	public Ad(XmlPullParser xpp) {
		super(xpp);
	}
	//
	////////
	
	//////////
	// Getters
	public String getId() { return id; }
	public String getSequence() { return sequence; }
	public int getSequenceAsInt() { return sequenceAsInt; }
	public InLine getInLine() { return inLine; }
	public Wrapper getWrapper() { return wrapper; }
	//
	////////

	@Override
	protected final void parse() throws XmlPullParserException {
		String containerName = Ad.class.getSimpleName();
		
		// Get each known attribute...
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			String attrName = xpp.getAttributeName(i);
			String attrValue = xpp.getAttributeValue(i);
			// Attribute names are matched case-sensitively, and any other name goes to
			// processUnexpectedAttribute.
			if (attrName.equals("id")) {
				id = attrValue;
			} else if (attrName.equals("sequence")) {
					sequence = attrValue;
			} else {
				processUnexpectedAttribute(attrName);
			}
		}
		
		// From the spec...
		// "A VAST Ad response may only contain one inLine element or one wrapper element."
		// Only the first sub-element is read.
		if (getNextElementEvent() == XmlPullParser.START_TAG) {
			String elementName = xpp.getName();
			if (elementName.equals("InLine")) {
				inLine = getElement("InLine", InLine.class, inLine);
			} else if (elementName.equals("Wrapper")) {
				wrapper = getElement("Wrapper", Wrapper.class, wrapper);
			} else {
				// Any first child other than InLine or Wrapper is fatal, through throwException.
				throwException(String.format("Unexpected element: <%s>", elementName));
			}
		}
		
		// Finish parsing.
		validateType(containerName, getType());
		sequenceAsInt = validateInt(containerName, "sequence", sequence, false, -1);
		finish(containerName);
	}
	
	/**
	 * Computed on each call. InLine is checked first, though parse sets at most one of the two
	 * fields.
	 */
	public Type getType() {
		Type type = Type.UNSUPPORTED;
		if (inLine != null) {
			type = Type.IN_LINE;
		} else if (wrapper != null) {
			type = Type.WRAPPER;
		}
		return type;
	}
	
	public enum Type {
		UNSUPPORTED,
		IN_LINE,
		WRAPPER;
	}
}
