/*
 * Parses a VAST Companion element in a fixed order. First come the attributes, then a check that
 * width and height were given, then a loop over child elements that fills single fields, resource
 * fields and two lists. The three resource children are registered as one union before the loop,
 * and each of them is then read through getElementUnion under that union name. Each size attribute
 * is kept both as its raw string and as the int returned by validateInt.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Companion extends XppBase {
	
	// Field attributes
	private String id;
	private String width;
	/**
	 * Each String and int pair works together: the string is the attribute as written, and the int
	 * is set only when that attribute is present, otherwise it stays 0.
	 */
	private int widthAsInt;
	private String height;
	private int heightAsInt;
	private String assetWidth;
	private int assetWidthAsInt;
	private String assetHeight;
	private int assetHeightAsInt;
	private String expandedWidth;
	private int expandedWidthAsInt;
	private String expandedHeight;
	private int expandedHeightAsInt;
	private String adSlotId;
	private String apiFramework;
	
	// Resource elements
	private StaticResource staticResource;
	private IFrameResource iFrameResource;
	private HTMLResource htmlResource;
	private CreativeExtensions creativeExtensions;
	
	// Single elements
	private String companionClickThrough;
	private URI companionClickThroughAsUri;
	private String altText;
	private AdParameters adParameters;
	
	// List elements
	private List<Tracking> trackingEvents = new ArrayList<>();
	private List<CompanionClickTracking> companionClickTrackingList = new ArrayList<>();
	
	//////////
	// Constuctors
	public Companion(XmlPullParser xpp) {
		super(xpp);
	}
	//
	////////
	
	//////////
	// Getters
	public String getId() { return id; }
	public String getWidth() { return width; }
	public int getWidthAsInt() { return widthAsInt; }
	public String getHeight() { return height; }
	public int getHeightAsInt() { return heightAsInt; }
	public String getAssetWidth() { return assetWidth; }
	public int getAssetWidthAsInt() { return assetWidthAsInt; }
	public String getAssetHeight() { return assetHeight; }
	public int getAssetHeightAsInt() { return assetHeightAsInt; }
	public String getExpandedWidth() { return expandedWidth; }
	public int getExpandedWidthAsInt() { return expandedWidthAsInt; }
	public String getExpandedHeight() { return expandedHeight; }
	public int getExpandedHeightAsInt() { return expandedHeightAsInt; }
	public String getAdSlotId() { return adSlotId; }
	public String getApiFramework() { return apiFramework; }
	public StaticResource getStaticResource() { return staticResource; }
	public IFrameResource getIFrameResource() { return iFrameResource; }
	public HTMLResource getHtmlResource() { return htmlResource; }
	public CreativeExtensions getCreativeExtensions() { return creativeExtensions; }
	public String getCompanionClickThrough() { return companionClickThrough; }
	public URI getCompanionClickThroughAsUri() { return companionClickThroughAsUri; }
	public String getAltText() { return altText; }
	public AdParameters getAdParameters() { return adParameters; }
	public List<Tracking> getTrackingEvents() { return trackingEvents; }
	public List<CompanionClickTracking> getCompanionClickTrackingList() { return companionClickTrackingList; }
	//
	////////

	@Override
	protected final void parse() throws XmlPullParserException {
		String containerName = Companion.class.getSimpleName();
		
		// Process the attributes.
		processAttributes(containerName);

		// Define required attributes. From the spec...
		// "The height and width attributes are required."
		Map<String, String> requiredElements = new HashMap<>();
		requiredElements.put("width", width);
		requiredElements.put("height", height);
		checkRequiredAttributes(requiredElements);
		
		//
		// Process the elements.
		//

		// From the spec...
		// "Only one resource type is allowed per companion, for example, either you provide a StaticResource (e.g. PNG or GIF),
		// you provide an IFrameResource, or, you provide a HTMLResource (JS)."
		String union = "resource";
		// Registration must come before the loop, because each getElementUnion call below names
		// this union.
		registerUnionElements(union, "StaticResource", "IFrameResource", "HTMLResource");
		
		// Loops over sibling start tags. The first event that is not a START_TAG ends the loop and
		// goes to finish.
		int	type = getNextElementEvent();
		while (type == XmlPullParser.START_TAG) {
			
			// The known elements...
			String elementName = xpp.getName();
			if (elementName.equals("StaticResource")) {
				// Resources pass the shared union name to getElementUnion, instead of the field's
				// current value that getElement receives.
				staticResource = getElementUnion(union, elementName, StaticResource.class);
			} else if (elementName.equals("IFrameResource")) {
				iFrameResource = getElementUnion(union, elementName, IFrameResource.class);
			} else if (elementName.equals("HTMLResource")) {
				htmlResource = getElementUnion(union, elementName, HTMLResource.class);
			} else if (elementName.equals("CreativeExtensions")) {
				creativeExtensions = getElement(elementName, CreativeExtensions.class, creativeExtensions);
			} else if (elementName.equals("CompanionClickThrough")) {
				companionClickThrough = getElement(elementName, companionClickThrough);
				// The raw text is kept alongside the URI, and validateUri runs on every
				// CompanionClickThrough, including an empty one.
				companionClickThroughAsUri = validateUri(containerName, companionClickThrough);
			} else if (elementName.equals("CompanionClickTracking")) {
				// CompanionClickTracking elements repeat directly under Companion, and each is
				// added in order; Tracking elements instead sit inside a TrackingEvents wrapper.
				processInlineElementList(elementName, CompanionClickTracking.class, companionClickTrackingList);
			} else if (elementName.equals("AltText")) {
				altText = getElement(elementName, altText);
			} else if (elementName.equals("AdParameters")) {
				adParameters = getElement(elementName, AdParameters.class, adParameters);
			} else if (elementName.equals("TrackingEvents")) {
				processWrappedElementList(elementName, "Tracking", Tracking.class, trackingEvents);
			} else {
				// Any unlisted child is fatal, whereas an unknown attribute only goes to
				// processUnexpectedAttribute.
				throwException(String.format("Unexpected element encountered: <%s>", elementName));
			}
			
			type = getNextElementEvent();
		}
		
		// Finish parsing.
		finish(type, containerName);
	}
	
	/**
	 * Matches each attribute by its exact, case-sensitive name and stores it. width and height
	 * pass true to validateInt and the four asset and expanded sizes pass false, so the two groups
	 * differ only in that flag.
	 */
	private void processAttributes(String containerName) throws XmlPullParserException {
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			String attrName = xpp.getAttributeName(i);
			String attrValue = xpp.getAttributeValue(i);
			// For example, width="300" height="250" with no assetWidth sets width and height to
			// those strings and their int fields from validateInt, while assetWidth stays null and
			// assetWidthAsInt stays 0.
			if (attrName.equals("id")) {
				id = attrValue;
			} else if (attrName.equals("width")) {
				width = attrValue;
				widthAsInt = validateInt(containerName, attrName, width, true);
			} else if (attrName.equals("height")) {
				height = attrValue;
				heightAsInt = validateInt(containerName, attrName, height, true);
			} else if (attrName.equals("assetWidth")) {
				assetWidth = attrValue;
				assetWidthAsInt = validateInt(containerName, attrName, assetWidth, false);
			} else if (attrName.equals("assetHeight")) {
				assetHeight = attrValue;
				assetHeightAsInt = validateInt(containerName, attrName, assetHeight, false);
			} else if (attrName.equals("expandedWidth")) {
				expandedWidth = attrValue;
				expandedWidthAsInt = validateInt(containerName, attrName, expandedWidth, false);
			} else if (attrName.equals("expandedHeight")) {
				expandedHeight = attrValue;
				expandedHeightAsInt = validateInt(containerName, attrName, expandedHeight, false);
			} else if (attrName.equals("adSlotId")) {
				adSlotId = attrValue;
			} else if (attrName.equals("apiFramework")) {
				apiFramework = attrValue;
			} else {
				processUnexpectedAttribute(attrName);
			}
		}
	}
}
