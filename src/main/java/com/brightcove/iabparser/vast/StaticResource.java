/*
 * Reads a StaticResource element from a pull parser. parse keeps creativeType from the current
 * start tag's attributes, then lets BaseResource's parse read the rest of the element, so
 * getCreativeType has a value only after parsing.
 */
package com.brightcove.iabparser.vast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Resource with a creativeType attribute; the text is the resource URL.
 */
public class StaticResource extends BaseResource {

    private String creativeType;

    public StaticResource(XmlPullParser xpp) {
        super(xpp);
    }

    public String getCreativeType() {
        return creativeType;
    }

    @Override
    public String getElementName() {
        return "StaticResource";
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attrName = xpp.getAttributeName(i);
            String attrValue = xpp.getAttributeValue(i);

            // An unknown attribute is reported, not stored; creativeType stays null when the
            // attribute is missing.
            switch (attrName) {
                case "creativeType":
                    creativeType = attrValue;
                    break;
                default:
                    processUnexpectedAttribute(attrName);
                    break;
            }
        }
        // Attributes are read here, before the shared BaseResource parsing runs.
        super.parse();
    }

}
