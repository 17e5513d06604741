// Plain stand-in for the IMA SDK's ad event, which is not served.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    Ad getAd();
}
