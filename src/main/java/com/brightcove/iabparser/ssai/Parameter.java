/*
 * Reads a parameter element's key and value attributes into two strings and then calls finish with
 * the tag name parameter. It never advances the parser to read child content.
 */
package com.brightcove.iabparser.ssai;

import com.brightcove.iabparser.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>Represents &lt;parameter&gt; element with its key and value attributes.</p>
 */
public class Parameter extends XppBase {

    private String key;
    private String value;

    /**
     * Constructor.
     *
     * @param xpp XMLPullParser.
     */
    public Parameter(XmlPullParser xpp) {
        super(xpp);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Standard implementation of {@link XppBase#parse()}.
     *
     * @throws XmlPullParserException An XML parsing exception occurred.
     */
    @Override
    protected final void parse() throws XmlPullParserException {

        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String name = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);

            // The check runs before assignment, so a second key or value attribute throws while
            // the first one is still stored. The message shows the stored pair first, then the new
            // attribute's name and value.
            if ((name.equals("key") && key != null) || (name.equals("value") && this.value
                    != null)) {
                String message = "Attribute overwrite exception. Current: key=%s, value=%s; New:"
                        + " key=%s, " + "value=%s";
                message = String.format(message, key, this.value, name, value);
                throwException(message);
            }

            if (name.equals("key")) {
                key = value;
            } else if (name.equals("value")) {
                // The local value shadows the field, so this. is needed to store into the field.
                this.value = value;
            } else {
                processUnexpectedAttribute(name);
            }
        }
        finish("parameter");
    }
}
