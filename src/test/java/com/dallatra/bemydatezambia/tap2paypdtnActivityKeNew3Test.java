/*
 * Tests the Kenyan mobile money screen tap2paypdtnActivityKeNew3, where the chosen network decides
 * the server path. Choice 3 posts to dusupay_kepdtn with provider_id airtel_ke, and choice 1 posts
 * to kecollect2. An unapproved request toasts "Payment not received" and records nothing. Once
 * kecollect2 is approved, a payment marks the user paid in KES 300.
 */
package com.dallatra.bemydatezambia;

import static helpers.Ui.dialogs;
import static helpers.Ui.text;
import static helpers.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import helpers.Host;
import helpers.PaymentScreens;

public class tap2paypdtnActivityKeNew3Test extends PaymentScreens {

    @Test
    public void kenyanMobileMoneyUnpaidOnAirtelThenApprovedOnMpesa() {
        Activity screen = Host.launch(tap2paypdtnActivityKeNew3.class);
        assertTrue(dialogs().contains("How to pay ?"));
        assertTrue(text(screen, R.id.phone_verification).endsWith("One time payment of KES 300"));

        network(screen, 3);
        payAndWait(screen, "0733123456");
        // The Airtel request carries the number in international form, with 0733123456 becoming
        // 254733123456, and the currency KES.
        JSONObject sent = server.requests().get(0).body;
        assertEquals("dusupay_kepdtn airtel_ke 254733123456 KES", server.requests().get(0).path + " "
                + sent.optString("provider_id") + " " + sent.optString("partyId") + " " + sent.optString("currency"));
        assertTrue(ShadowToast.showedToast("Payment not received"));
        assertNull(paidUser());

        // Only kecollect2 is approved, so it is the switch to network 1 that routes the second
        // payment there, as the path assertion confirms.
        server.approve("kecollect2");
        network(screen, 1);
        payAndWait(screen, "0712345678");
        assertEquals("kecollect2", server.requests().get(1).path);
        assertPaid(screen, "KES", "300", "0712345678");
    }

    @Test
    public void kenyanMobileMoneyNeedsNetworkAmountTenDigitNumberAndInternet() {
        Activity screen = Host.launch(tap2paypdtnActivityKeNew3.class);
        // Paying before any network is chosen stops at a toast. With a network set, the nine-digit
        // 712345678 then fails the number check.
        pay(screen, "0712345678");
        assertTrue(ShadowToast.showedToast("Select a payment mobile network"));
        network(screen, 2);
        pay(screen, "712345678");
        assertEquals("Enter a valid Mobile money number", error(screen, R.id.rave_phoneTil));
        type(screen, R.id.rave_amountTil, "");
        pay(screen, "0712345678");
        assertEquals(screen.getString(R.string.error_field_required), error(screen, R.id.rave_amountTil));

        Host.offline();
        screen = Host.launch(tap2paypdtnActivityKeNew3.class);
        network(screen, 2);
        pay(screen, "0712345678");
        assertTrue(dialogs().contains("Internet is Required!"));
        assertTrue(server.requests().isEmpty());
    }
}
