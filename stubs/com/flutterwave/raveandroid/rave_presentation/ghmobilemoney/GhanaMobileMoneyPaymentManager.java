/*
 * Stand-in for Flutterwave's Ghana mobile money payment manager (see RaveNonUIManager): charges
 * on MTN, Tigo or Vodafone (with the payer's voucher) end unpaid.
 */
package com.flutterwave.raveandroid.rave_presentation.ghmobilemoney;

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;

public class GhanaMobileMoneyPaymentManager {

    private final RaveNonUIManager manager;
    private final GhanaMobileMoneyPaymentCallback callback;

    public GhanaMobileMoneyPaymentManager(RaveNonUIManager manager, GhanaMobileMoneyPaymentCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public void chargeMtn() {
        manager.charge("mtn", callback);
    }

    public void chargeTigo() {
        manager.charge("tigo", callback);
    }

    public void chargeVodafone(String voucher) {
        manager.charge("vodafone", callback);
    }
}
