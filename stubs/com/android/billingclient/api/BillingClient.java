/*
 * Stand-in for Google Play Billing, which no registry serves. It connects at once and lists the
 * asked products, but a billing flow ends unpaid (USER_CANCELED, no purchase) unless a test has
 * called approvePurchases(true); then it ends OK with a PURCHASED Purchase whose signature is not
 * made with any app's licence key. Every answer comes later on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    private static volatile boolean purchasesApproved;
    /** Tokens of the purchases made and not yet consumed. */
    private static final Set<String> ownedTokens = Collections.synchronizedSet(new HashSet<>());

    /** Test hook: whether the store approves the purchases of the billing flows launched from now on. */
    public static void approvePurchases(boolean approved) {
        purchasesApproved = approved;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * This does nothing here; in Play Billing, build() throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This builds even with a null listener, which Play Billing's build() rejects.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public void startConnection(BillingClientStateListener listener) {
        // The setup result is always OK and onBillingServiceDisconnected is never called, unlike
        // Play Billing, which binds to the store's service and can fail or drop.
        main.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            // Each asked id gets details whether or not the store lists such a product, and the
            // product type is ignored; Play Billing answers only for products it knows.
            details.add(new ProductDetails(product.productId));
        }
        main.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!purchasesApproved) {
            main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return new BillingResult(BillingResponseCode.OK);
        }
        List<Purchase> purchases = new ArrayList<>();
        try {
            JSONArray productIds = new JSONArray();
            for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
                productIds.put(item.productDetails.productId);
            }
            String token = UUID.randomUUID().toString();
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", activity.getPackageName())
                    .put("productIds", productIds)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", token)
                    .put("acknowledged", false);
            // Random bytes: a signature no licence key verifies.
            byte[] signature = new byte[256];
            new SecureRandom().nextBytes(signature);
            purchases.add(new Purchase(json.toString(), Base64.encodeToString(signature, Base64.NO_WRAP)));
            ownedTokens.add(token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // OK here only means the token was bought through this client and not yet consumed; the
        // purchase is never marked acknowledged, so isAcknowledged() stays false.
        BillingResult result = new BillingResult(ownedTokens.contains(params.purchaseToken)
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = new BillingResult(ownedTokens.remove(params.purchaseToken)
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }
}
