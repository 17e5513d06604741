// Plain stand-in for the IMA SDK's ad, which is not served.
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
    /** @return the duration in seconds */
    double getDuration();

    boolean isSkippable();
}
