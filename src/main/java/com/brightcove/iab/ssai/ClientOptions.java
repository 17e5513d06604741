/*
 * Holds four player display and tracking flags read from a ClientOptions element. parse reads each
 * known child as a Boolean, sends unknown children to processUnexpectedElement, then applies
 * fallbacks that match createWithDefaultValues: false for the three show flags and true for
 * clientOnlyTracking. Player calls createWithDefaultValues when its element has no ClientOptions
 * child, so both paths share the same defaults.
 */
package com.brightcove.iab.ssai;

import com.brightcove.iab.impl.XppBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ClientOptions extends XppBase {

  public static final String TAG = "ClientOptions";

  static final String VALUE_SHOW_AD_REMAINING_TIME = "showAdRemainingTime";
  static final String VALUE_SHOW_AD_BREAK_REMAINING_TIME = "showAdBreakRemainingTime";
  static final String VALUE_SHOW_NUMBER_OF_REMAINING_ADS = "showNumberOfRemainingAds";
  static final String VALUE_CLIENT_ONLY_TRACKING = "clientOnlyTracking";

  private Boolean showAdRemainingTime;

  private Boolean showAdBreakRemainingTime;

  private Boolean showNumberOfRemainingAds;

  private Boolean clientOnlyTracking;

  public Boolean getShowAdRemainingTime() {
    return showAdRemainingTime;
  }

  public Boolean getShowAdBreakRemainingTime() {
    return showAdBreakRemainingTime;
  }

  public Boolean getShowNumberOfRemainingAds() {
    return showNumberOfRemainingAds;
  }

  public Boolean getClientOnlyTracking() {
    return clientOnlyTracking;
  }

  /**
   * Builds an instance with the defaults written straight into the fields, for callers with no
   * ClientOptions element to read; these values must stay in step with the fallbacks at the end of
   * parse.
   */
  static ClientOptions createWithDefaultValues(XmlPullParser xpp) {
    ClientOptions defaultValues = new ClientOptions(xpp);
    defaultValues.showAdRemainingTime = Boolean.FALSE;
    defaultValues.showAdBreakRemainingTime = Boolean.FALSE;
    defaultValues.showNumberOfRemainingAds = Boolean.FALSE;
    defaultValues.clientOnlyTracking = Boolean.TRUE;

    return defaultValues;
  }

  public ClientOptions(final XmlPullParser xpp) {
    super(xpp);
  }

  @Override
  protected void parse() throws XmlPullParserException {
    int eventType = getNextElementEvent();
    while (eventType == XmlPullParser.START_TAG) {
      final String name = xpp.getName();

      switch (name) {
        case VALUE_SHOW_AD_REMAINING_TIME:
          // Boolean.valueOf yields true only for the text true in any letter case, so values such
          // as 1 or yes set the flag to false; for clientOnlyTracking that overrides its true
          // default.
          showAdRemainingTime = Boolean.valueOf(getElement(VALUE_SHOW_AD_REMAINING_TIME, showAdRemainingTime));
          break;

        case VALUE_SHOW_AD_BREAK_REMAINING_TIME:
          showAdBreakRemainingTime = Boolean.valueOf(getElement(VALUE_SHOW_AD_BREAK_REMAINING_TIME,
                  showAdBreakRemainingTime));
          break;

        case VALUE_SHOW_NUMBER_OF_REMAINING_ADS:
          showNumberOfRemainingAds = Boolean.valueOf(getElement(VALUE_SHOW_NUMBER_OF_REMAINING_ADS,
                  showNumberOfRemainingAds));
          break;

        case VALUE_CLIENT_ONLY_TRACKING:
          clientOnlyTracking = Boolean.valueOf(getElement(VALUE_CLIENT_ONLY_TRACKING, clientOnlyTracking));
          break;

        default:
          processUnexpectedElement(name);
          break;
      }
      eventType = getNextElementEvent();
    }

    showAdRemainingTime = verifyNotNullOrDefault(showAdRemainingTime, Boolean.FALSE);
    showAdBreakRemainingTime = verifyNotNullOrDefault(showAdBreakRemainingTime, Boolean.FALSE);
    showNumberOfRemainingAds = verifyNotNullOrDefault(showNumberOfRemainingAds, Boolean.FALSE);
    clientOnlyTracking = verifyNotNullOrDefault(clientOnlyTracking, Boolean.TRUE);

    finish(eventType, TAG);
  }
}
