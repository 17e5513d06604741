package com.brightcove.ssai.data.source;

import com.brightcove.iabparser.vmap.VMAP;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses VMAP text on the calling thread.
 */
public class VmapXmlDataSource {

    /**
     * @param xml the VMAP document
     * @return the parsed VMAP
     * @throws XmlPullParserException when the text is not a VMAP the parser accepts
     */
    public VMAP getVmapXml(String xml) throws XmlPullParserException {
        VMAP vmap = new VMAP(xml);
        vmap.parse();
        return vmap;
    }
}
