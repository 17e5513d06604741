/*
 * Parses a VMAP ad response from an XML string, using the pull parser that the superclass builds
 * from that string, and keeps the raw text next to the parsed result. The constructor only
 * prepares the parser, so parse() must run before the version, ad breaks or extensions hold
 * anything. parse() checks that the parser is at the document start, requires a VMAP root element
 * and reads its attributes. It then loops over child events until the document ends, handing
 * AdBreak and Extensions elements to the base-class helpers.
 */
package com.brightcove.iabparser.vmap;

import android.util.Log;

import com.brightcove.iabparser.common.Extensions;
import com.brightcove.iabparser.impl.XppBase;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * &lt;VMAP&gt; Ad Response
 */
public class VMAP extends XppBase {

    private static final String TAG = VMAP.class.getSimpleName();
    /**
     * getAdBreakList returns this same list rather than a copy, and the list stays empty until
     * parse() has run.
     */
    private final List<AdBreak> adBreakList = new ArrayList<>();
    private final String vmapXml;
    private String version;
    private Extensions extensions;

    public VMAP(final String document) throws XmlPullParserException {
        super(getParser(document));
        // The raw string is kept so that getVmapXml can return the exact input after parsing.
        this.vmapXml = document;
    }

    /**
     * @return VMAP xml document as String
     */
    public String getVmapXml() {
        return vmapXml;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the adBreakList
     */
    public List<AdBreak> getAdBreakList() {
        return adBreakList;
    }

    /**
     * @return the extensions
     */
    public Extensions getExtensions() {
        return extensions;
    }

    /* (non-Javadoc)
     * @see com.brightcove.iabparser.impl.XppBase#parse()
     */
    @Override
    public final void parse() throws XmlPullParserException {

        String rootElement, name, value;
        int event;

        // Start Document start state
        if (xpp.getEventType() != XmlPullParser.START_DOCUMENT) {
            throwException("Document is not in start state.");
        }

        // <VMAP> must come first
        event = getNextElementEvent();
        if (event == XmlPullParser.START_TAG) {
            rootElement = xpp.getName();
            // The match is case-sensitive, so a root named "vmap" is rejected with the found name
            // in the message.
            if (!xpp.getName().equals("VMAP")) {
                throwException(String.format("Invalid <VMAP> document: did not start well. Expected <VMAP>, found: <%s>.", rootElement));
            }
        } else {
            throwException("Invalid <VMAP> document: did not start well.");
        }

        // version attribute of <VMAP>
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            name = xpp.getAttributeName(i);
            // Every attribute of <VMAP> is read. Any other than version is passed to
            // processUnexpectedAttribute, and without a version attribute version stays null.
            value = xpp.getAttributeValue(i);
            if (!name.equals("version")) {
                processUnexpectedAttribute(name);
            } else {

                version = value;
                // Throw an exception just in case the version is unexpected AND strict.
                if (!value.equals("1.0") && !value.equals("1.0.1")) {
                    // A version other than "1.0" or "1.0.1" is still stored and logged, and it
                    // only leads to throwException in strict mode.
                    String warning = String.format("Unexpected version: %s", value);
                    Log.w(TAG, warning);
                    if (strict) {
                        throwException(warning);
                    }
                }
            }
        }

        // Contents of <VMAP>
        while ((event = getNextElementEvent()) != XmlPullParser.END_DOCUMENT) {

            switch (event) {
                case XmlPullParser.START_TAG:
                    name = xpp.getName();
                    if (name.equals("Extensions")) {
                        // Each Extensions element sets the field to what getElement returns, and
                        // the current value is passed in.
                        extensions = getElement("Extensions", Extensions.class, extensions);
                    } else if (name.equals("AdBreak")) {
                        // Every AdBreak start tag goes to processInlineElementList together with
                        // adBreakList, which collects the breaks.
                        processInlineElementList(name, AdBreak.class, adBreakList);
                    } else {
                        processUnexpectedElement(name);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // End tags are checked by finish against "VMAP", and the loop keeps running
                    // until END_DOCUMENT.
                    finish(event, "VMAP");
                    break;

                default:
                    // Any event type other than a start or end tag goes to throwException.
                    throwException("Unsupported parsing event encountered.");
            }
        }
    }
}
