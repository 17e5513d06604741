package com.brightcove.iab.vast;

import android.util.Log;

import com.brightcove.iab.impl.XppBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class corresponds to the CreativeExtension XML element.
 */
public class CreativeExtension extends XppBase {

    private static final String TAG = CreativeExtension.class.getSimpleName();

    /**
     * Content of the nested BrightcoveForeignKey element.
     */
    String BrightcoveForeignKey;

    /**
     * Content of the nested WrapperIDs element.
     */
    String WrapperIDs;


    /**
     * Holds every direct child in document order, recognized names included. The legacy fields are
     * copied from this list after parsing.
     */
    List<VASTElement> vastElementList = new ArrayList<>();

    /**
     * Returns the content of the BrightcoveForeignKey element.
     */
    public String getBrightcoveForeignKey() {
        return BrightcoveForeignKey;
    }

    /**
     * Returns the content of the WrapperIDs element.
     */
    public String getWrapperIDs() {
        return WrapperIDs;
    }

    public CreativeExtension(XmlPullParser xpp) {
        super(xpp);
    }


    /**
     * Returns the list of nested elements.
     * @return the list of nested elements.
     */
    public List<VASTElement> getVastElementList() {
        return vastElementList;
    }

    @Override
    protected void parse() throws XmlPullParserException {
        // Each child start tag becomes a VASTElement, recursing through its own children. The loop
        // ends at the first event that is not a start tag, and that event is passed to finish.
        int eventType = getNextElementEvent();
        while (eventType == XmlPullParser.START_TAG ) {
            vastElementList.add(processNestedElement());
            eventType = getNextElementEvent();
        }
        // Runs only after all children are collected. If a name repeats, the last occurrence wins.
        findLegacyProperties();
        finish(eventType, "CreativeExtension");
    }

    /**
     * Copies the content of known nested elements into their fields.
     */
    private void findLegacyProperties() {
        for (VASTElement vastElement : vastElementList) {
            switch (vastElement.getName()) {
                case "BrightcoveForeignKey":
                    // Content is a String for text, or a List of VASTElement when the element has
                    // children, so toString can give list text rather than element text.
                    BrightcoveForeignKey = vastElement.getContent().toString();
                    break;
                case "WrapperIDs":
                    WrapperIDs = vastElement.getContent().toString();
                    break;
                default:
                    // Unrecognized children are only logged and stay in vastElementList.
                    Log.w (TAG, "Did not recognize element name:" + vastElement.getName());
            }
        }

    }


    /**
     * Handles the nested tag.
     * @return The nested tag.
     * @throws XmlPullParserException  if there is a xml parsing problem
     */
    private VASTElement processNestedElement() throws XmlPullParserException {
        String name = xpp.getName();
        // Attributes are collected before getContent moves the parser, because XmlPullParser
        // exposes them only on the start tag.
        Map<String, String> attributes = new HashMap<String, String>();
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attributeName = xpp.getAttributeName(i);
            String attributeValue =  xpp.getAttributeValue(i);
            attributes.put(attributeName, attributeValue);
        }
        Object content = getContent();

        return new VASTElement(name, attributes, content);
    }


    /**
     * Gets the content of a nested element.
     * @return object graph of nested elements OR node value as String
     * @throws XmlPullParserException  if there is a xml parsing problem
     */
    private Object getContent() throws XmlPullParserException {
        // Stays "" for an empty or whitespace-only element.
        Object content = "";
        int event = -1;
        try {
           // An IOException ends the parse, as in getNextElementEvent.
           event = xpp.next();

        } catch (IOException e) {
            throwException("Encountered an IO error when trying to obtain the next parsing event.", e);
        }
        if (event == XmlPullParser.TEXT) {
            if (!xpp.isWhitespace()) {
                content = xpp.getText();
            }
            // If child elements follow the text, the child list below replaces the text.
            event = getNextElementEvent();
        }

        if (event == XmlPullParser.START_TAG) {
            List<VASTElement> tagList = new ArrayList<VASTElement>();
            while (event == XmlPullParser.START_TAG) {

                // Mutually recursive with getContent, so recursion depth follows XML nesting
                // depth.
                VASTElement tag = processNestedElement();
                tagList.add (tag);
                event = getNextElementEvent();
            }
            content = tagList;
        } else if (event == XmlPullParser.END_TAG) {
            final String name = xpp.getName();
            finish(event, name);
        } else {
            Log.w (TAG, String.format("Unexpected values received. Event type = %s , Name = %s", event, xpp.getName()));
        }

        return content;
    }

}
