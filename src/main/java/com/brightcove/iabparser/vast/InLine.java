/*
 * Parses an InLine ad element. Each recognised child is read into its own field, with Survey also
 * getting a validated URI and AdVerifications parsed into its own object. Every other child goes
 * to the inherited parse(String) with the InLine name, and the element is closed once no child
 * start tag follows.
 */
package com.brightcove.iabparser.vast;

import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InLine extends BaseAd {

    private String adSystem;

    private String adTitle;

    private String description;

    private String advertiser;

    private String pricing;

    private String survey;

    private URI surveyAsUri;

    private AdVerifications adVerifications;

    public InLine(XmlPullParser xpp) {
        super(xpp);
    }

    /**
     * Overrides the BaseAd accessor with the text read from this element's AdSystem child.
     */
    @Override
    public String getAdSystem() {
        return adSystem;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getPricing() {
        return pricing;
    }

    public String getSurvey() {
        return survey;
    }

    public URI getSurveyAsUri() {
        return surveyAsUri;
    }

    public AdVerifications getAdVerifications() {
        return adVerifications;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        final String elementName = "InLine";
        int event = getNextElementEvent();
        while (event == XmlPullParser.START_TAG) {
            final String name = xpp.getName();
            if (name.equals("AdSystem")) {
                adSystem = getElement(name, adSystem);
            } else if (name.equals("AdTitle")) {
                adTitle = getElement(name, adTitle);
            } else if (name.equals("Description")) {
                description = getElement(name, description);
            } else if (name.equals("Advertiser")) {
                advertiser = getElement(name, advertiser);
            } else if (name.equals("Pricing")) {
                pricing = getElement(name, pricing);
            } else if (name.equals("Survey")) {
                survey = getElement(name, survey);
                // Validated right after it is read, so survey and surveyAsUri describe the same
                // element.
                surveyAsUri = validateUri(elementName, survey);
            } else if (name.equals("AdVerifications")) {
                adVerifications = getElement(name, AdVerifications.class);
            } else {
                // Unmatched children are not rejected here; they are delegated to the inherited
                // parse(String), and the loop resumes with the next element event.
                parse(elementName);
            }
            event = getNextElementEvent();
        }
        finish(event, elementName);
    }

}
