/*
 * Reads an impression element that carries its data only in a url attribute and a time attribute.
 * Each is stored both as raw text and as a converted URI or int, and then finish is called with
 * the element name "Impression".
 */
package com.brightcove.iabparser.ssai;

import android.util.Log;

import com.brightcove.iabparser.impl.XppBase;

import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UnicornImpression extends XppBase {
	
	// Values
	private String url;
	private URI urlAsUri;
	private String time;
	private int timeAsInt;
	
	public UnicornImpression(XmlPullParser xpp) {
		super(xpp);
	 }
	
	//////////
	// Getters
	public String getUrl() { return url; }
	public URI getUrlAsUri() { return urlAsUri; }
	public String getTime() { return time; }
	public int getTimeAsInt() { return timeAsInt; }
	//
	////////

	@Override
	protected final void parse() throws XmlPullParserException {
		String containerName = UnicornImpression.class.getSimpleName();
		
		// Checks the count and the position of the attributes, so time before url, or a third
		// attribute, fails. In that case every field keeps its Java default, and timeAsInt stays
		// 0, not -1.
		if (xpp.getAttributeCount() != 2 || !xpp.getAttributeName(0).equals("url") || !xpp.getAttributeName(1).equals("time")) {
			Log.e(TAG, "There must be two, and only two attributes: \"url\" and \"time\".", null);
		} else {
			url = xpp.getAttributeValue(0);
			urlAsUri = (url == null || url.isEmpty()) ? null : validateUri(containerName, url);
			
			time = xpp.getAttributeValue(1);
			// An empty or missing time is stored as -1 without calling validateInt.
			timeAsInt = (time == null || time.isEmpty()) ? -1 : validateInt(containerName, "time", time, true);
		}
		
		// Finish parsing.
		finish("Impression");
	}
}
