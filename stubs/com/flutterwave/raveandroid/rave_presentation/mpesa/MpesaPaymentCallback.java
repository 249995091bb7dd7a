/* Stand-in for Flutterwave's M-Pesa payment callback (see RaveNonUIManager). */
package com.flutterwave.raveandroid.rave_presentation.mpesa;

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;

public interface MpesaPaymentCallback extends RaveNonUIManager.ChargeCallback {
}
