/*
 * Stand-in for the Flutterwave (Rave) payment SDK, which no registry serves: takes no money.
 * RaveNonUIManager holds a payment's details for the payment managers (MpesaPaymentManager,
 * GhanaMobileMoneyPaymentManager). Every charge ends unpaid, in onError, later on the main
 * looper, unless a test has called approveCharges(true); then in onSuccessful with the provider's
 * JSON response. The card form (RaveUiManager, RavePayActivity) follows the same approval.
 */
package com.flutterwave.raveandroid.rave_presentation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class RaveNonUIManager {

    private static volatile boolean chargesApproved;

    /** Test hook: whether the provider approves the charges made from now on. */
    public static void approveCharges(boolean approved) {
        chargesApproved = approved;
    }

    /** Whether a charge made now is approved (read by the stand-in's card form too). */
    public static boolean chargesApproved() {
        return chargesApproved;
    }

    /** What each payment callback declares; the stand-in's managers report through it. */
    public interface ChargeCallback {
        void onSuccessful(String response);

        void onError(String message, String flwRef);

        void showProgressIndicator(boolean active);
    }

    private final Bundle payment = new Bundle();

    public RaveNonUIManager setAmount(double amount) {
        payment.putDouble("amount", amount);
        return this;
    }

    public RaveNonUIManager setPhoneNumber(String phoneNumber) {
        payment.putString("phone_number", phoneNumber);
        return this;
    }

    public RaveNonUIManager setCurrency(String currency) {
        payment.putString("currency", currency);
        return this;
    }

    public RaveNonUIManager setEmail(String email) {
        payment.putString("email", email);
        return this;
    }

    public RaveNonUIManager setfName(String fName) {
        payment.putString("first_name", fName);
        return this;
    }

    public RaveNonUIManager setlName(String lName) {
        payment.putString("last_name", lName);
        return this;
    }

    public RaveNonUIManager setNarration(String narration) {
        payment.putString("narration", narration);
        return this;
    }

    public RaveNonUIManager setPublicKey(String publicKey) {
        payment.putString("public_key", publicKey);
        return this;
    }

    public RaveNonUIManager setEncryptionKey(String encryptionKey) {
        payment.putString("encryption_key", encryptionKey);
        return this;
    }

    public RaveNonUIManager setTxRef(String txRef) {
        payment.putString("tx_ref", txRef);
        return this;
    }

    public RaveNonUIManager onStagingEnv(boolean staging) {
        payment.putBoolean("staging", staging);
        return this;
    }

    public RaveNonUIManager initialize() {
        return this;
    }

    /** Charges this payment through the given network ("mpesa", "mtn", ...). */
    public void charge(String network, ChargeCallback callback) {
        callback.showProgressIndicator(true);
        boolean approved = chargesApproved;
        String flwRef = "FLW-" + UUID.randomUUID();
        String response = successResponse(network, flwRef, payment);
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.showProgressIndicator(false);
            if (approved) {
                callback.onSuccessful(response);
            } else {
                callback.onError("Transaction failed: no payment was made", flwRef);
            }
        });
    }

    /** The provider's JSON answer for a successful payment with these details. */
    public static String successResponse(String network, String flwRef, Bundle payment) {
        try {
            return new JSONObject()
                    .put("status", "success")
                    .put("data", new JSONObject()
                            .put("txRef", payment.getString("tx_ref"))
                            .put("flwRef", flwRef)
                            .put("amount", payment.getDouble("amount"))
                            .put("currency", payment.getString("currency"))
                            .put("paymentType", network)
                            .put("status", "successful")
                            .put("customer", new JSONObject()
                                    .put("phone", payment.getString("phone_number"))
                                    .put("email", payment.getString("email"))))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
