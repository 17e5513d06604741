/*
 * Reads a VAST Verification element. It first takes the vendor attribute, then walks the child
 * elements in document order, appending each JavaScriptResource and ExecutableResource to its list
 * and keeping VerificationParameters and TrackingEvents as single values. Any other child name
 * goes to processUnexpectedElement. A missing vendor, or an element with no resources of either
 * kind, is only logged as an error: parsing still completes, and finish receives the event that
 * ended the child loop.
 */
package com.brightcove.iabparser.vast;

import android.util.Log;

import com.brightcove.iabparser.impl.XppBase;
import com.brightcove.iabparser.vmap.TrackingEvents;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Verification extends XppBase {
    protected static final String TAG = "Verification";
    private final List<JavaScriptResource> javaScriptResources = new ArrayList<>();
    private final List<ExecutableResource> executableResources = new ArrayList<>();
    private VerificationParameters verificationParameters;
    private TrackingEvents trackingEvents;
    private String vendor;

    public Verification(XmlPullParser xpp) {
        super(xpp);
    }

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

    @Override
    protected final void parse() throws XmlPullParserException {
        //process the attributes
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attrName = xpp.getAttributeName(i);
            String attrVal = xpp.getAttributeValue(i);

            // The name is matched case-insensitively, so "Vendor" also counts. Every other
            // attribute is ignored without a report, and a repeated vendor attribute keeps the
            // last value.
            if (attrName.equalsIgnoreCase("vendor")) {
                vendor = attrVal;
            }
        }
        if (vendor == null) {
            Log.e(TAG, "The Verification element requires the 'vendor' attribute. Ad playback will not be affected. Open Measurement ad tracking may be affected.");
        }

        int eventType = getNextElementEvent();
        // Children are read one start tag at a time, and the loop ends on the first event that is
        // not a start tag, which is then handed to finish.
        while (eventType == XmlPullParser.START_TAG) {
            String name = xpp.getName();
            switch (name) {
                case "JavaScriptResource":
                    processInlineElementList(name, JavaScriptResource.class, javaScriptResources);
                    break;

                case "ExecutableResource":
                    processInlineElementList(name, ExecutableResource.class, executableResources);
                    break;

                case "VerificationParameters":
                    verificationParameters = getElement(name, VerificationParameters.class);
                    break;

                case "TrackingEvents":
                    // Unlike VerificationParameters above, which a later occurrence simply
                    // overwrites, the current trackingEvents value is passed to getElement along
                    // with the name.
                    trackingEvents = getElement(name, TrackingEvents.class, trackingEvents);
                    break;

                default:
                    processUnexpectedElement(name);
            }
            eventType = getNextElementEvent();
        }

        // This check runs only after every child has been read, so one resource of either kind
        // anywhere among the children satisfies it.
        if (javaScriptResources.size() == 0 && executableResources.size() == 0) {
            Log.e(TAG, "The Verification element cannot be empty. Verifications can not be logged without resources. Ad playback will not be affected. Open Measurement ad tracking may be affected.");
        }

        finish(eventType, TAG);
    }
}
