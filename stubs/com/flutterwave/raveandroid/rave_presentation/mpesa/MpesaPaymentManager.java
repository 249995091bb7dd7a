/* Stand-in for Flutterwave's M-Pesa payment manager (see RaveNonUIManager): charges end unpaid. */
package com.flutterwave.raveandroid.rave_presentation.mpesa;

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;

public class MpesaPaymentManager {

    private final RaveNonUIManager manager;
    private final MpesaPaymentCallback callback;

    public MpesaPaymentManager(RaveNonUIManager manager, MpesaPaymentCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public void charge() {
        manager.charge("mpesa", callback);
    }
}
