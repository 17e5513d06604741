package com.brightcove.iabparser.common;

import android.util.Log;

import com.brightcove.iabparser.impl.XppBase;
import com.brightcove.iabparser.ssai.AdSourcePlaceholder;
import com.brightcove.iabparser.vast.AdVerifications;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This element can be used for including any data not included in the VAST specification.
 * Preferably use {@code type} as the name of the element/ns that extended data will be
 * kept, instead of overloading {@code id} or {@code AdSystem} values.
 * <p/>
 * <xs:complexType name="Extension">
 * <xs:sequence>
 * <xs:any namespace="##other" minOccurs="0" maxOccurs="unbounded" />
 * </xs:sequence>
 * <xs:attribute name="type" type="xs:string" use="optional" />
 * </xs:complexType>
 */
public class Extension extends XppBase {
    /**
     * Also used as the element name. Extensions routes <Extension> children by this value, and
     * finish checks the closing tag against it.
     */
    protected static final String TAG = "Extension";

    private String type;
    private String text;
    private AdSourcePlaceholder adSourcePlaceholder;

    /**
     * Holds only the last nested <Extension>. getElement lets it repeat because the held value is
     * an Extension, so each later one replaces the previous.
     */
    private Extension extension;
    private AdVerifications adVerifications;

    /**
     * Constructor.
     *
     * @param xpp The parser to use.
     */
    public Extension(XmlPullParser xpp) {
        super(xpp);
    }

    /**
     * Returns the text of this element, if any.
     */
    public String getText() {
        return text;
    }

    public AdSourcePlaceholder getAdSourcePlaceholder() {
        return adSourcePlaceholder;
    }

    public AdVerifications getAdVerifications() {
        return adVerifications;
    }

    @Override
    protected final void parse() throws XmlPullParserException {
        try {
            // Attributes are read while the parser still sits on the start tag, because they are
            // no longer available after nextToken moves on.
            parseAttributes();

            // nextToken, unlike next, reports CDATA sections and entity references as their own
            // events, so the CDSECT and ENTITY_REF cases below are reached and their content is
            // kept.
            int event = xpp.nextToken();
            StringBuilder sb = new StringBuilder();
            // Set before the loop so that a failure while reading leaves an empty string rather
            // than null.
            text = "";
            // Each nested child's parse consumes its own end tag, so the first END_TAG named
            // Extension seen here closes this element. Children not handled below are not skipped
            // as a unit, and their text still lands in sb.
            while (!(event == XmlPullParser.END_TAG && xpp.getName().equals("Extension"))) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String name = xpp.getName();
                        if ("AdSourcePlaceholder".equals(name)) {
                            // A second <AdSourcePlaceholder> makes getElement throw. The catch
                            // below logs it and rethrows only in strict mode.
                            adSourcePlaceholder = getElement("AdSourcePlaceholder", AdSourcePlaceholder.class, adSourcePlaceholder);
                            sb.append(adSourcePlaceholder.toString());
                        } else if ("Extension".equals(name)) {
                            extension = getElement(name, Extension.class, extension);
                            sb.append(extension.toString());
                        } else if (type.equals(Type.AD_VERIFICATIONS.toString())) {
                            adVerifications = getElement(name, AdVerifications.class, adVerifications);
                            sb.append(adVerifications.toString());
                        }
                        break;
                    case XmlPullParser.CDSECT:
                    case XmlPullParser.TEXT:
                    case XmlPullParser.ENTITY_REF:
                        sb.append(xpp.getText());
                        break;
                    default:
                        break;
                }
                event = xpp.nextToken();
            }
            // Child elements contribute their toString output, interleaved with raw text and CDATA
            // in document order.
            text = sb.toString();

            // Validate the type and then check that the element ended properly.
            validateType(TAG, getTypeAsEnum(), type);
            finish(event, TAG);
        } catch (Exception e) {
            String msg = "Invalid Extension element.";
            Log.w(TAG, msg, e);
            if (strict) {
                throwException(msg, e);
            }
        }
    }

    /**
     * After this runs, type is always one of the three Type literals. An absent attribute gives
     * "Unknown", and any unrecognised value gives "Unsupported".
     */
    private void parseAttributes() {
        // Setup the default.
        type = Type.UNKNOWN.toString();

        String attributeName = null;
        String attributeValue = null;
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            // Obtain the next attribute
            attributeName = xpp.getAttributeName(i);
            attributeValue = xpp.getAttributeValue(i);

            // Process it.
            if (attributeName.equals("type")) {
                // Record the type. Don't assume it can be recognized.
                if (attributeValue.equals(Type.AD_VERIFICATIONS.toString())) {
                    // We support this one.
                    type = attributeValue;
                } else {
                    // Everything else ends up as UNSUPPORTED.
                    type = Type.UNSUPPORTED.toString();
                }
            }
        }
    }

    /**
     * Provides the enum type of the type literal, if any.
     */
    public Type getTypeAsEnum() {
        Type t;
        try {
            // Before parse has run, type is null. No literal matches, so the result is
            // UNSUPPORTED.
            t = Type.getTypeOf(type);
        } catch (Exception e) {
            t = Type.UNSUPPORTED;
        }
        return t;
    }

    /**
     * The types of extensions.
     */
    public enum Type {
        /**
         * An unsupported extension.
         */
        UNSUPPORTED("Unsupported"),

        AD_VERIFICATIONS("AdVerifications"),

        UNKNOWN("Unknown");

        private final String realType;

        Type(String realType) {
            this.realType = realType;
        }

        /**
         * Returns the <code>Type</code> corresponding to the given String.
         *
         * @param type The String name of the Type to return.
         * @return The matching Type.
         * @throws IllegalArgumentException if no Type matches.
         */
        public static Type getTypeOf(String type) {
            for (Type t : values()) {
                if (t.toString().equals(type)) {
                    return t;
                }
            }
            // Matching is by the literal (toString), not the constant name. For example,
            // "AdVerifications" matches but "AD_VERIFICATIONS" does not.
            throw new IllegalArgumentException();
        }

        @Override
        public String toString() {
            return realType;
        }
    }

    public Object getExtension() {
        return extension;
    }
}
