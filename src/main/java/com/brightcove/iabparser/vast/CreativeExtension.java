/*
 * Parses a CreativeExtension element whose children follow no fixed schema. Each child becomes a
 * generic VASTElement holding its name, its attribute map and its content. Deeper tags are handled
 * by processNestedElement and getContent, which call each other. Once the children are collected,
 * findLegacyProperties scans the top-level list for two known names and copies their content into
 * dedicated fields, and only then is the element closed.
 */
package com.brightcove.iabparser.vast;

import android.util.Log;

import com.brightcove.iabparser.impl.XppBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CreativeExtension extends XppBase {

    private static final String TAG = CreativeExtension.class.getSimpleName();

    private String brightcoveForeignKey;

    private String wrapperIDs;

    /**
     * Holds top-level children only; deeper children sit inside each element's content as nested
     * lists.
     */
    private final List<VASTElement> vastElementList = new ArrayList<>();

    public CreativeExtension(XmlPullParser xpp) {
        super(xpp);
    }

    public String getBrightcoveForeignKey() {
        return brightcoveForeignKey;
    }

    public String getWrapperIDs() {
        return wrapperIDs;
    }

    public List<VASTElement> getVastElementList() {
        return vastElementList;
    }

    @Override
    protected void parse() throws XmlPullParserException {
        int event = getNextElementEvent();
        while (event == XmlPullParser.START_TAG) {
            VASTElement vastElement = processNestedElement();
            vastElementList.add(vastElement);
            event = getNextElementEvent();
        }
        // Must run after the loop, because it reads the finished list.
        findLegacyProperties();
        finish(event, "CreativeExtension");
    }

    private void findLegacyProperties() {
        Iterator<VASTElement> it = this.vastElementList.iterator();
        while (it.hasNext()) {
            VASTElement element = it.next();
            String name = element.getName();
            switch (name) {
                case "BrightcoveForeignKey":
                    // Content is either a String or a List of VASTElement, so toString on a list
                    // yields the list's string form rather than plain text. A repeated name keeps
                    // the last value.
                    this.brightcoveForeignKey = element.getContent().toString();
                    break;
                case "WrapperIDs":
                    this.wrapperIDs = element.getContent().toString();
                    break;
                default:
                    // Unrecognised top-level children stay in vastElementList; they are only
                    // logged here.
                    Log.w(TAG, "Did not recognize element name:" + name);
                    break;
            }
        }

    }

    /**
     * Process a nested element
     *
     * @return VASTElement represents the nested element
     * @throws XmlPullParserException
     */
    private VASTElement processNestedElement() throws XmlPullParserException {
        // Expects the parser on a START_TAG, because the attributes and name are read from that
        // event before getContent advances into the body.
        String name = xpp.getName();
        final Map<String, String> properties = new HashMap<>();
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attrName = xpp.getAttributeName(i);
            String attrValue = xpp.getAttributeValue(i);
            properties.put(attrName, attrValue);
        }
        Object content = getContent();
        return new VASTElement(name, properties, content);
    }


    /**
     * Given a START_TAG, returns a String containing the contents
     * of the text between an opening and closing XML tag, or a
     * List of VASTElements
     *
     * @return Object
     */
    private Object getContent() throws XmlPullParserException {
        // Stays the empty string for an empty or whitespace-only element with no child tags.
        Object content = "";
        int event = -1;

        try {
            // An IOException ends the parse, as in getNextElementEvent.
            event = xpp.next();
        } catch (IOException e) {
            throwException("Encountered an IO error when trying to obtain the next parsing event.", e);
        }
        // Non-whitespace text becomes the content. Whitespace-only text, such as indentation
        // before a child tag, is discarded, and parsing moves to the next element event.
        if (event == XmlPullParser.TEXT) {
            if (!xpp.isWhitespace()) {
                content = xpp.getText();
            }
            event = getNextElementEvent();
        }

        // Child tags replace any text read above, so an element mixing text and tags returns only
        // its child list.
        if (event == XmlPullParser.START_TAG) {
            List<VASTElement> tagList = new ArrayList<>();
            while (event == XmlPullParser.START_TAG) {
                VASTElement tag = processNestedElement();
                tagList.add(tag);
                event = getNextElementEvent();
            }
            content = tagList;
        } else if (event == XmlPullParser.END_TAG) {
            final String name = xpp.getName();
            finish(event, name);
        } else {
            // Any other event is only logged, and whatever content was read so far is still
            // returned.
            Log.w(TAG, String.format("Unexpected values received. Event type = %s , Name = %s", event, xpp.getName()));
        }
        return content;
    }
}
