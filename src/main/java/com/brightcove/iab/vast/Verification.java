/*
 * Parses one Verification element of a VAST document from a pull parser positioned on its start
 * tag. parse first reads the vendor attribute, then walks the direct child elements. It collects
 * repeated JavaScriptResource and ExecutableResource children into lists and keeps single
 * VerificationParameters and TrackingEvents objects. The event that ends the child loop is handed
 * to finish, and the getters expose what parse stored.
 */
package com.brightcove.iab.vast;

import com.brightcove.iab.impl.XppBase;
import com.brightcove.iab.vmap.TrackingEvents;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Verification extends XppBase {
    protected static final String TAG = Verification.class.getSimpleName();
    private String vendor;
    /**
     * Starts empty so the getter returns an empty list rather than null when no such child
     * appears; processInlineElementList is given this list for each matching child.
     */
    private List<JavaScriptResource> javaScriptResources = new ArrayList<>();
    private List<ExecutableResource> executableResources = new ArrayList<>();
    private VerificationParameters verificationParameters;
    private TrackingEvents trackingEvents;

    public List<JavaScriptResource> getJavaScriptResources() {
        return javaScriptResources;
    }

    public List<ExecutableResource> getExecutableResources() {
        return executableResources;
    }

    public VerificationParameters getVerificationParameters() {
        return verificationParameters;
    }

    public TrackingEvents getTrackingEvents() {
        return trackingEvents;
    }

    public String getVendor() {
        return vendor;
    }

    public Verification(XmlPullParser xpp) {
        super(xpp);
    }

    @Override
    protected final void parse() throws XmlPullParserException {

        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String fieldName = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);
            // Matched regardless of case; every other attribute is skipped without being reported.
            if (fieldName.equalsIgnoreCase("vendor")) {
                vendor = value;
            }
        }

        int event = getNextElementEvent();

        // Loops only while the next element event is a start tag, so the first other event,
        // normally this element's end tag, ends the loop and goes to finish.
        while (event == XmlPullParser.START_TAG) {
            String name = xpp.getName();
            switch (name) {
                case "JavaScriptResource":
                    processInlineElementList(name, JavaScriptResource.class, javaScriptResources);
                    break;
                case "ExecutableResource":
                    processInlineElementList(name, ExecutableResource.class, executableResources);
                    break;
                case "VerificationParameters":
                    // A later VerificationParameters child replaces an earlier one, so only the
                    // last is kept.
                    verificationParameters = getElement(name, VerificationParameters.class);
                    break;
                case "TrackingEvents":
                    // The current value is passed to getElement, unlike the VerificationParameters
                    // case above.
                    trackingEvents = getElement(name, TrackingEvents.class, trackingEvents);
                    break;
                default:
                    processUnexpectedElement(name);
                    break;
            }
            event = getNextElementEvent();
        }
        finish(event, TAG);
    }

}
