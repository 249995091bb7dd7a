/*
 * Stand-in for Flutterwave's card payment screen (see RaveUiManager). It takes no card: it
 * finishes at once with RESULT_CANCELLED, or, when a test has approved charges
 * (RaveNonUIManager.approveCharges(true)), with RESULT_SUCCESS and the provider's JSON response
 * in the "response" extra.
 */
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;

import java.util.UUID;

public class RavePayActivity extends Activity {

    public static final int RESULT_SUCCESS = 111;
    public static final int RESULT_ERROR = 222;
    public static final int RESULT_CANCELLED = 333;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (RaveNonUIManager.chargesApproved()) {
            result.putExtra("response", RaveNonUIManager.successResponse("card", "FLW-" + UUID.randomUUID(), getIntent().getExtras()));
            setResult(RESULT_SUCCESS, result);
        } else {
            setResult(RESULT_CANCELLED, result);
        }
        finish();
    }
}
