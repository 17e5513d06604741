/*
 * Reads a Player element whose ClientOptions and TimingData children are each parsed by their own
 * class through getElement, with any other child passed to processUnexpectedElement. After the
 * loop clientOptions is never null, while timingData stays null when its element is missing.
 */
package com.brightcove.iab.ssai;

import com.brightcove.iab.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Player extends XppBase {

  public static final String TAG = "Player";

  private ClientOptions clientOptions;
  private TimingData timingData;

  public ClientOptions getClientOptions() {
    return clientOptions;
  }

  public TimingData getTimingData() {
    return timingData;
  }

  public Player(final XmlPullParser xpp) {
    super(xpp);
  }

  @Override
  protected void parse() throws XmlPullParserException {
    int eventType = getNextElementEvent();
    while (eventType == XmlPullParser.START_TAG) {
      final String name = xpp.getName();

      switch (name) {
        case ClientOptions.TAG:
          clientOptions = getElement(name, ClientOptions.class, clientOptions);
          break;

        case TimingData.TAG:
          timingData = getElement(name, TimingData.class, timingData);
          break;

        default:
          processUnexpectedElement(name);
          break;
      }

      eventType = getNextElementEvent();
    }

    // A missing ClientOptions child still yields the default flags, so callers can read them
    // without a null check.
    if (clientOptions == null) {
      clientOptions = ClientOptions.createWithDefaultValues(xpp);
    }
    finish(eventType, TAG);
  }
}
