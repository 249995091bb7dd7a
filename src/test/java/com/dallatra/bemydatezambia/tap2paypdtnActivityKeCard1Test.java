/*
 * Covers the Flutterwave card screen, which WelcomeActivity opens for "Airtel Money" when its flag
 * is "true", priced at USD 300. Each payment starts a card activity whose result is fed back with
 * returnFromStarted. Unapproved charges give CANCELLED; approved charges are then verified at
 * example_pay/ke_card_verify, where a refusal shows the FAILED toast and writes nothing. Only when
 * both are approved is the USD 300 payment recorded.
 */
package com.dallatra.bemydatezambia;

import static helpers.Ui.dialogs;
import static helpers.Ui.text;
import static helpers.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import helpers.Host;
import helpers.PaymentScreens;

public class tap2paypdtnActivityKeCard1Test extends PaymentScreens {

    @Test
    public void flutterwaveCardCancelledUnverifiedThenApproved() {
        Activity screen = fromWelcome("true", "Airtel Money");
        assertTrue(text(screen, R.id.phone_verification).endsWith("One time payment of USD 300"));

        pay(screen, "");
        returnFromStarted(screen);
        assertTrue(ShadowToast.showedToast("CANCELLED"));

        RaveNonUIManager.approveCharges(true);
        pay(screen, "");
        returnFromStarted(screen);
        // The verify reply arrives after the card result is handled, so the test waits for the
        // toast instead of checking it once.
        Host.waitUntil(() -> ShadowToast.showedToast("FAILED; Insufficient Mpesa balance or request canceled"));
        assertEquals("example_pay/ke_card_verify", server.requests().get(0).path);
        assertNull(paidUser());

        server.approve("example_pay/ke_card_verify");
        pay(screen, "");
        returnFromStarted(screen);
        assertPaid(screen, "USD", "300", "");
    }

    @Test
    public void flutterwaveCardNeedsAmountAndInternet() {
        Activity screen = fromWelcome("true", "Airtel Money");
        type(screen, R.id.rave_amountTil, "");
        pay(screen, "");
        assertEquals(screen.getString(R.string.error_field_required), error(screen, R.id.rave_amountTil));

        Host.offline();
        screen = Host.launch(tap2paypdtnActivityKeCard1.class);
        pay(screen, "");
        assertTrue(dialogs().contains("Internet is Required!"));
        // Offline, pressing pay shows the dialog without starting the card activity.
        assertNull(Host.nextStarted());
    }
}
