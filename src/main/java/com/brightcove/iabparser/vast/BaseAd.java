/*
 * Holds the children shared by the ad classes that extend it, and parses whichever of them the
 * parser is currently positioned on. It does not override parse(). Instead parse(parentName)
 * handles exactly one element per call, so looping over siblings and calling finish are left to
 * the caller.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.common.Extensions;
import com.brightcove.iabparser.impl.XppBase;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseAd extends XppBase {
	
	// Values
	private final List<Impression> impressionList = new ArrayList<>();
	private final List<Creative> creatives = new ArrayList<>();
	private String adSystem;
	private String error;
	private URI errorAsUri;
	private Extensions extensions;
	
	//////////
	// Constuctors
	public BaseAd(XmlPullParser xpp) {
		super(xpp);
	}
	//
	////////
	
	//////////
	// Getters
	public String getAdSystem() { return adSystem; }
	public String getError() { return error; }
	public URI getErrorAsUri() { return errorAsUri; }
	public List<Impression> getImpressionList() { return impressionList; }
	public List<Creative> getCreatives() { return creatives; }
	public Extensions getExtensions() { return extensions; }
	//
	////////
	
	protected void parse(String parentName) throws XmlPullParserException {
		String elementName = xpp.getName();
		switch (elementName) {
			case "AdSystem":
				adSystem = getElement(elementName, adSystem);
				break;
			case "Error":
				error = getElement(elementName, error);
				// Every Error element goes through validateUri with parentName as the container.
				// There is no empty-text check here, unlike in BaseClick.
				errorAsUri = validateUri(parentName, error);
				break;
			case "Impression":
				// Impression elements repeat directly under the ad, so each one is added here on
				// its own, while Creative elements sit inside a Creatives wrapper.
				processInlineElementList("Impression", Impression.class, impressionList);
				break;
			case "Creatives":
				processWrappedElementList(elementName, "Creative", Creative.class, creatives);
				break;
			case "Extensions":
				extensions = getElement(elementName, Extensions.class, extensions);
				break;
			default:
				// An unknown child name is fatal; nothing is skipped.
				throwException(String.format("Unexpected element encountered: <%s>", elementName));
		}
	}
}
