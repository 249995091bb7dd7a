/* Stand-in for Flutterwave's Ghana mobile money payment callback (see RaveNonUIManager). */
package com.flutterwave.raveandroid.rave_presentation.ghmobilemoney;

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;

public interface GhanaMobileMoneyPaymentCallback extends RaveNonUIManager.ChargeCallback {
    void showAuthenticationWebPage(String authenticationUrl);
}
