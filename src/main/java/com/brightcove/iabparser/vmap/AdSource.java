/*
 * Parses a VMAP AdSource. It reads four attributes, of which id is required (a missing id throws),
 * then reads each child element through getElementUnion under one union name. After the loop,
 * validateType checks the kind reported by getType, and finish is given the parser's current
 * event. The boolean and template accessors parse the stored attribute strings each time they are
 * called.
 */
package com.brightcove.iabparser.vmap;

import com.brightcove.iabparser.impl.XppBase;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdSource extends XppBase {
    private String id;
    private String allowMultipleAds;
    private String followRedirects;
    private String templateType;
    private VASTData vastData;
    private VASTAdData vastAdData;
    private AdTagURI adTagURI;
    private CustomAdData customAdData;

    public AdSource(XmlPullParser xpp) {
        super(xpp);
    }

    public String getId() {
        return id;
    }

    public String getAllowMultipleAds() {
        return allowMultipleAds;
    }

    public String getFollowRedirects() {
        return followRedirects;
    }

    public String getTemplateType() {
        return templateType;
    }

    public VASTData getVASTData() {
        return vastData;
    }

    public VASTAdData getVASTAdData() {
        return vastAdData;
    }

    public AdTagURI getAdTagURI() {
        return adTagURI;
    }

    public CustomAdData getCustomAdData() {
        return customAdData;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attrName = xpp.getAttributeName(i);
            String attrVal = xpp.getAttributeValue(i);

            if (attrName.equals("id")) {
                id = attrVal;
            } else if (attrName.equals("allowMultipleAds")) {
                allowMultipleAds = attrVal;
            } else if (attrName.equals("followRedirects")) {
                followRedirects = attrVal;
            } else if (attrName.equals("templateType")) {
                templateType = attrVal;
            } else {
                processUnexpectedAttribute(attrName);
            }
        }
        // The check runs after all attributes are read, so id may appear at any position in the
        // tag.
        if (id == null) {
            throwException("Missing attribute: 'id'", null);
        }

        String unionName = "ad";
        // The registered names form the "ad" union that each getElementUnion call below refers to.
        registerUnionElements(unionName, "VASTData", "AdTagURI", "CustomAdData");

        int eventType = getNextElementEvent();
        while (eventType == XmlPullParser.START_TAG) {
            String name = xpp.getName();
            if (name.equals("VASTData")) {
                vastData = getElementUnion(unionName, "VASTData", VASTData.class);
            } else if (name.equals("VASTAdData")) {
                vastAdData = getElementUnion(unionName, "VASTAdData", VASTAdData.class);
            } else if (name.equals("AdTagURI")) {
                adTagURI = getElementUnion(unionName, "AdTagURI", AdTagURI.class);
            } else if (name.equals("CustomAdData")) {
                customAdData = getElementUnion(unionName, "CustomAdData", CustomAdData.class);
            } else {
                processUnexpectedElement(name);
            }

            eventType = getNextElementEvent();
        }

        validateType("AdSource", getType());

        finish(xpp.getEventType(), "AdSource");
    }

    /**
     * Checks VASTData, then AdTagURI, then CustomAdData, so the first one present decides the
     * type, and a source holding only VASTAdData stays UNSUPPORTED.
     */
    public Type getType() {
        Type result = Type.UNSUPPORTED;
        if (vastData != null) {
            result = Type.VAST_DATA;
        } else if (adTagURI != null) {
            result = Type.AD_TAG_URI;
        } else if (customAdData != null) {
            result = Type.CUSTOM_AD_DATA;
        }

        return result;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so a missing attribute
     * reads as false.
     */
    public boolean allowMultipleAds() {
        return Boolean.parseBoolean(allowMultipleAds);
    }

    public boolean followRedirects() {
        return Boolean.parseBoolean(followRedirects);
    }

    /**
     * The attribute is uppercased, so "vast3" gives VAST3. A missing templateType throws
     * NullPointerException and an unknown one throws IllegalArgumentException.
     */
    public TemplateType templateType() {
        return TemplateType.valueOf(TemplateType.class, templateType.toUpperCase(Locale.US));
    }

    public enum Type {
        UNSUPPORTED, VAST_DATA, AD_TAG_URI, CUSTOM_AD_DATA
    }

    public enum TemplateType {
        VAST,
        VAST1,
        VAST2,
        VAST3;

        /**
         * Returns the digit that ends the given constant's name, so VAST2 gives "2" and plain VAST
         * gives "0". The constant it is called on plays no part.
         */
        String getVersion(TemplateType type) {
            String result = "0";
            for (String version: new String[] { "1", "2", "3" }) {
                if (type.name().endsWith(version)) {
                    result = version;
                    break;
                }
            }

            return result;
        }
    }
}
