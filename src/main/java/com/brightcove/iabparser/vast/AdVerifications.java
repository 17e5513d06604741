package com.brightcove.iabparser.vast;

import android.util.Log;

import com.brightcove.iabparser.impl.XppBase;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains the <AdVerifications> element.
 */
public class AdVerifications extends XppBase {
    
    // Purpose
    public static final String TAG = "AdVerifications";
    
    // Values
    private final List<Verification> verifications = new ArrayList<>();
    
    //////////
    // Constuctors
    public AdVerifications(XmlPullParser xpp) {
        super(xpp);
    }
    //
    ////////
    
    //////////
    // Getters
    public List<Verification> getVerifications() {
        // Returns the live list; changes made by callers alter this object.
        return verifications;
    }
    //
    ////////
    
    @Override
    protected final void parse() throws XmlPullParserException {
        
        // One or more Verification elements are required.
        int type = getNextElementEvent();
        while (type == XmlPullParser.START_TAG) {
            
            // Get the sub-element name.
            String elementName = xpp.getName();
            if (Verification.class.getSimpleName().equals(elementName)) {
                // Each Verification sibling is handled here, so repeated elements can all be
                // collected.
                processInlineElementList(elementName, Verification.class, verifications);
            } else {
                // Unknown children are passed on instead of throwing, so other content does not
                // stop the parse.
                processUnexpectedElement(elementName);
            }
            
            // Get the next element event before evaluating.
            type = getNextElementEvent();
        }
        
        // An empty element (no verifications at the time of playback) will not affect Ad playback.
        //
        // We have to log an error, but continue parsing.
        //
        if (verifications.size() == 0) {
            // An empty element is only logged, not thrown, so the surrounding Ad still parses.
            Log.e(TAG, "The " + TAG + " element cannot be empty. Ad playback will not be affected. Open Measurement ad tracking may be affected.");
        }
        
        // Finish parsing.
        finish(type, AdVerifications.class.getSimpleName());
    }
}
