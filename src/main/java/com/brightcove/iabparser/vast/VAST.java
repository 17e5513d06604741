/*
 * Reads the root VAST element from a pull parser. The attribute loop keeps version and reports
 * every other attribute. The child loop then handles the Ad and Error start tags until an event
 * that is not a start tag ends it and goes to finish with the name VAST. Each Ad start tag yields
 * one Ad object, parsed from the same shared parser, and Error is kept as a plain string.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a VAST element: its version attribute, its Ad children in document order and an
 * optional Error URL. The Ad list is empty, never null, when there is no Ad.
 */
public class VAST extends XppBase {

    private String version;

    private String error;

    private final List<Ad> adList = new ArrayList<>();

    public VAST(XmlPullParser xpp) {
        super(xpp);
    }

    public String getVersion() {
        return version;
    }

    public String getError() {
        return error;
    }

    public List<Ad> getAdList() {
        return adList;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        // version stays null when the tag has no version attribute.
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attrName = xpp.getAttributeName(i);
            String attrValue = xpp.getAttributeValue(i);

            switch (attrName) {
                case "version":
                    version = attrValue;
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
                case "Ad":
                    // Each Ad start tag adds one entry, so two Ad siblings give a list of two.
                    processInlineElementList(name, Ad.class, adList);
                    break;
                case "Error":
                    error = getElement(name, error);
                    break;
                default:
                    // Any other child, such as Extensions, is reported and skipped.
                    processUnexpectedElement(name);
                    break;
            }
            event = getNextElementEvent();
        }
        finish(event, "VAST");
    }
}
