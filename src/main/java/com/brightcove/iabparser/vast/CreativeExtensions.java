/*
 * Parses a CreativeExtensions wrapper. Each CreativeExtension child is added to a list in document
 * order, and any other child goes to the base class's unexpected-element handling before the
 * element is closed.
 */
package com.brightcove.iabparser.vast;

import com.brightcove.iabparser.impl.XppBase;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CreativeExtensions extends XppBase {

    /**
     * Filled only during parse; the getter returns this list itself.
     */
    private final List<CreativeExtension> creativeExtensions = new ArrayList<CreativeExtension>();

    public CreativeExtensions(XmlPullParser xpp) {
        super(xpp);
    }

    public List<CreativeExtension> getCreativeExtensions() {
        return creativeExtensions;
    }

    @Override
    protected void parse() throws XmlPullParserException {
        int event = getNextElementEvent();

        while (event == XmlPullParser.START_TAG) {
            final String name = xpp.getName();
            // The name match is exact and case-sensitive.
            if (name.equals("CreativeExtension")) {
                processInlineElementList(name, CreativeExtension.class, creativeExtensions);
            } else {
                processUnexpectedElement(name);
            }
            event = getNextElementEvent();
        }
        finish(event, "CreativeExtensions");
    }
}
