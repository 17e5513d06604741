/*
 * Parses a CompanionAds element from the pull parser. It first reads the required attribute, then
 * appends each Companion child to a list, and then checks any required value against the Type enum
 * before closing the element. Unknown attributes and child elements are passed to the XppBase
 * handlers rather than stored.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CompanionAds extends XppBase {

    /**
     * Raw text of the required attribute, or null when the attribute is absent; the null case
     * skips the Type validation in parse.
     */
    private String required;

    private List<Companion> companionList = new ArrayList<Companion>();

    
    public CompanionAds(XmlPullParser xpp) {
        super(xpp);
    }
    
    public String getRequired() {
        return required;
    }

    public List<Companion> getCompanionList() {
        return companionList;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attrName = xpp.getAttributeName(i);
            String attrValue = xpp.getAttributeValue(i);

            switch (attrName) {
                case "required":
                    required = attrValue;
                    break;
                default:
                    processUnexpectedAttribute(attrName);
                    break;
            }
        }

        int event = getNextElementEvent();
        while (event == XmlPullParser.START_TAG) {
            final String name = xpp.getName();
            switch (name) {
                case "Companion":
                    // Each Companion child is appended, so repeated Companion tags accumulate in
                    // document order.
                    processInlineElementList(name, Companion.class, companionList);
                    break;
                default:
                    processUnexpectedElement(name);
                    break;
            }
            event = getNextElementEvent();
        }

        // Runs only when the attribute was present, and only after all children are read.
        if (required != null) {
            validateType("CompanionAds", getRequiredAsEnum(), required);
        }
        finish(event, "CompanionAds");
    }

    public Type getRequiredAsEnum() {
        Type type;
        try {
            // Upper-casing with Locale.US maps "all" to ALL on any device locale; any text naming
            // no constant, or a null required value, throws inside the try and falls back to
            // UNSUPPORTED.
            type = Enum.valueOf(Type.class, required.toUpperCase(Locale.US));
        } catch (Exception e) {
            type = Type.UNSUPPORTED;
        }
        return type;
    }

    public enum Type {
        UNSUPPORTED,
        ALL,
        ANY,
        NONE
    }
}
