/*
 * Parses a Creative element. It stores the id, sequence, AdID and apiFramework attributes, then
 * reads the children. Before the child loop, it registers Linear, CompanionAds and NonLinearAds
 * with the base class as one union group named "ad", and fetches each of them through
 * getElementUnion under that group. Any other child throws. After parsing, getType reports which
 * of the three fields was filled.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Creative extends XppBase {

    private String id;

    private String sequence;

    private String adId;

    private String apiFramework;

    private Linear linear;

    private CompanionAds companionAds;

    private NonLinearAds nonLinearAds;

    public Creative(XmlPullParser xpp) {
        super(xpp);
    }

    public String getId() {
        return id;
    }

    public String getSequence() {
        return sequence;
    }

    public String getAdId() {
        return adId;
    }

    public String getApiFramework() {
        return apiFramework;
    }

    public Linear getLinear() {
        return linear;
    }

    public CompanionAds getCompanionAds() {
        return companionAds;
    }

    public NonLinearAds getNonLinearAds() {
        return nonLinearAds;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attrName = xpp.getAttributeName(i);
            String attrValue = xpp.getAttributeValue(i);

            switch (attrName) {
                case "id":
                    id = attrValue;
                    break;
                case "sequence":
                    sequence = attrValue;
                    break;
                // The attribute is matched case-sensitively as AdID, while the field keeps the
                // name adId.
                case "AdID":
                    adId = attrValue;
                    break;
                case "apiFramework":
                    apiFramework = attrValue;
                    break;
                default:
                    processUnexpectedAttribute(attrName);
                    break;
            }
        }

        // Registration must come before the child loop, since each getElementUnion call below
        // looks up this group name.
        String unionName = "ad";
        registerUnionElements(unionName, "Linear", "CompanionAds", "NonLinearAds");

        int event = getNextElementEvent();
        while (event == XmlPullParser.START_TAG) {
            final String name = xpp.getName();
            switch (name) {
                case "Linear":
                    linear = getElementUnion(unionName, name, Linear.class);
                    break;
                case "CompanionAds":
                    companionAds = getElementUnion(unionName, name, CompanionAds.class);
                    break;
                case "NonLinearAds":
                    nonLinearAds = getElementUnion(unionName, name, NonLinearAds.class);
                    break;
                default:
                    // Unlike in CompanionAds, an unknown child here ends the parse with an
                    // exception instead of going to processUnexpectedElement.
                    throwException(String.format("Unexpected element encountered: <%s>", name));
                    break;
            }
            event = getNextElementEvent();
        }
        finish(event, "Creative");
    }

    /**
     * Checks run in a fixed order: if Linear and CompanionAds were both set, the result is LINEAR,
     * and CompanionAds wins over NonLinearAds. With none set, the result stays UNSUPPORTED.
     */
    public Type getType() {
        Type type = Type.UNSUPPORTED;
        if (linear != null) {
            type = Type.LINEAR;
        } else if (companionAds != null) {
            type = Type.COMPANION_ADS;
        } else if (nonLinearAds != null) {
            type = Type.NONLINEAR_ADS;
        }
        return type;
    }

    public enum Type {
        UNSUPPORTED,
        LINEAR,
        COMPANION_ADS,
        NONLINEAR_ADS
    }

}
