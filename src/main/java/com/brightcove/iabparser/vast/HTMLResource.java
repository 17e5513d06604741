/*
 * BaseResource subtype for HTMLResource. Its parse only delegates to the base class, and it is
 * marked final so no subclass can change it.
 */
package com.brightcove.iabparser.vast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HTMLResource extends BaseResource {

    public HTMLResource(XmlPullParser xpp) {
        super(xpp);
    }

    @Override
    public String getElementName() {
        return "HTMLResource";
    }

    @Override
    protected final void parse() throws XmlPullParserException {
       super.parse();
    }
}
