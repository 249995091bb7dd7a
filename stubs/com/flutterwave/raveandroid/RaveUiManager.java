/*
 * Stand-in for Flutterwave's drop-in card payment form (see rave_presentation.RaveNonUIManager):
 * initialize() starts the stand-in RavePayActivity for result with request code 4100 (the app's
 * com.dallatra.payments.RaveConstants.RAVE_REQUEST_CODE), passing the payment's details.
 */
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;

public class RaveUiManager {

    static final int REQUEST_CODE = 4100;

    private final Activity activity;
    private final Intent intent;

    public RaveUiManager(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, RavePayActivity.class);
    }

    private RaveUiManager put(String key, String value) {
        intent.putExtra(key, value);
        return this;
    }

    public RaveUiManager setAmount(double amount) {
        intent.putExtra("amount", amount);
        return this;
    }

    public RaveUiManager setCurrency(String currency) {
        return put("currency", currency);
    }

    public RaveUiManager setEmail(String email) {
        return put("email", email);
    }

    public RaveUiManager setfName(String fName) {
        return put("first_name", fName);
    }

    public RaveUiManager setlName(String lName) {
        return put("last_name", lName);
    }

    public RaveUiManager setNarration(String narration) {
        return put("narration", narration);
    }

    public RaveUiManager setPublicKey(String publicKey) {
        return put("public_key", publicKey);
    }

    public RaveUiManager setEncryptionKey(String encryptionKey) {
        return put("encryption_key", encryptionKey);
    }

    public RaveUiManager setTxRef(String txRef) {
        return put("tx_ref", txRef);
    }

    public RaveUiManager setPhoneNumber(String phoneNumber, boolean phoneNumberEditable) {
        intent.putExtra("phone_editable", phoneNumberEditable);
        return put("phone_number", phoneNumber);
    }

    public RaveUiManager acceptAccountPayments(boolean accept) {
        intent.putExtra("accept_account", accept);
        return this;
    }

    public RaveUiManager acceptCardPayments(boolean accept) {
        intent.putExtra("accept_card", accept);
        return this;
    }

    public RaveUiManager allowSaveCardFeature(boolean allow) {
        intent.putExtra("allow_save_card", allow);
        return this;
    }

    public RaveUiManager onStagingEnv(boolean staging) {
        intent.putExtra("staging", staging);
        return this;
    }

    public RaveUiManager shouldDisplayFee(boolean displayFee) {
        intent.putExtra("display_fee", displayFee);
        return this;
    }

    public RaveUiManager showStagingLabel(boolean showLabel) {
        intent.putExtra("staging_label", showLabel);
        return this;
    }

    public RaveUiManager withTheme(int theme) {
        intent.putExtra("theme", theme);
        return this;
    }

    public void initialize() {
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
