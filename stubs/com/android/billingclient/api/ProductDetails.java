/* Stand-in for Play Billing's ProductDetails (see BillingClient): a product as the store lists it. */
package com.android.billingclient.api;

public final class ProductDetails {

    final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }
}
