/*
 * Plain stand-in for the OM SDK (Open Measurement), which is not served: only the members the ad
 * plugin calls, with no measurement behind them.
 */
package com.iab.omid.library.brightcove.adsession;

import java.net.URL;

public class VerificationScriptResource {

    private VerificationScriptResource() {
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(
            String vendorKey, URL resourceUrl, String verificationParameters) {
        return new VerificationScriptResource();
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(
            URL resourceUrl) {
        return new VerificationScriptResource();
    }
}
