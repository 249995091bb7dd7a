/* Stand-in for Play Billing's PurchasesUpdatedListener (see BillingClient): purchases is null unless OK. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
