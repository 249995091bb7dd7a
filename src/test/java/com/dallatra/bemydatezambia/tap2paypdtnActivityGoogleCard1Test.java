/*
 * Covers the Google Play card payment reached from WelcomeActivity's Card (Google Pay) option,
 * priced at USD 5. Until BillingClient purchases are approved, pressing pay writes no paid user
 * and leaves the screen open; once approved the payment is recorded as USD 5 with the entered
 * number. The second test shows the empty amount field error and the offline "Internet is
 * Required!" dialog.
 */
package com.dallatra.bemydatezambia;

import static helpers.Ui.dialogs;
import static helpers.Ui.text;
import static helpers.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;

import helpers.Host;
import helpers.PaymentScreens;

public class tap2paypdtnActivityGoogleCard1Test extends PaymentScreens {

    @Test
    public void playPurchaseUnpaidThenApproved() {
        Activity screen = fromWelcome("false", "Card (Google Pay)");
        assertEquals("One time payment of USD 5", text(screen, R.id.phone_verification));

        pay(screen, "0971234567");
        assertNull(paidUser());
        assertFalse(screen.isFinishing());

        BillingClient.approvePurchases(true);
        pay(screen, "0971234567");
        assertPaid(screen, "USD", "5", "0971234567");
    }

    @Test
    public void playPurchaseNeedsAmountAndInternet() {
        Activity screen = fromWelcome("false", "Card (Google Pay)");
        // Purchases are approved here so that the refusals below come from the empty amount and
        // missing internet, not from billing.
        BillingClient.approvePurchases(true);
        type(screen, R.id.rave_amountTil, "");
        pay(screen, "");
        assertEquals(screen.getString(R.string.error_field_required), error(screen, R.id.rave_amountTil));

        Host.offline();
        screen = Host.launch(tap2paypdtnActivityGoogleCard1.class);
        pay(screen, "");
        assertTrue(dialogs().contains("Internet is Required!"));
        assertNull(paidUser());
    }
}
