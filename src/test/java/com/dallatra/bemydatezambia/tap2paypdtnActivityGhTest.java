/*
 * Covers the Ghana mobile money registration screen. Payments are checked through
 * example_pay/gh_verify: unapproved they show FAILED and write nothing, approved they record a GH
 * payment of 20. The second test walks the form's order of checks: network choice, the voucher
 * that network item 3 requires, the phone field, then the internet check.
 */
package com.dallatra.bemydatezambia;

import static helpers.Ui.dialogs;
import static helpers.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import helpers.Host;
import helpers.PaymentScreens;

public class tap2paypdtnActivityGhTest extends PaymentScreens {

    @Test
    public void ghanaMobileMoneyUnpaidThenVerifiedPaid() {
        Activity screen = Host.launch(tap2paypdtnActivityGh.class);
        assertTrue(text(screen, R.id.phone_verification).endsWith("One time payment of GHS 20"));

        network(screen, 1);
        payAndWait(screen, "0241234567");
        // The first request goes to the verify path, and its refusal is shown as the toast FAILED.
        assertEquals("example_pay/gh_verify", server.requests().get(0).path);
        assertTrue(ShadowToast.showedToast("FAILED"));
        assertNull(paidUser());

        server.approve("example_pay/gh_verify");
        payAndWait(screen, "0241234567");
        assertPaid(screen, "GH", "20", "0241234567");
    }

    @Test
    public void ghanaMobileMoneyNeedsNetworkVodafoneVoucherPhoneAndInternet() {
        Activity screen = Host.launch(tap2paypdtnActivityGh.class);
        pay(screen, "0241234567");
        assertTrue(ShadowToast.showedToast("Select a network"));
        // Picking item 3 shows the voucher field and a toast, and leaves the voucher required
        // until another network is picked.
        network(screen, 3);
        assertTrue(ShadowToast.showedToast("Ensure you fill the Voucher"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rave_Voucher).getVisibility());
        pay(screen, "0201234567");
        assertEquals(screen.getString(R.string.error_field_required), error(screen, R.id.rave_Voucher));
        // Item 2 needs no voucher, so the empty phone field is what gets the required error.
        network(screen, 2);
        pay(screen, "");
        assertEquals(screen.getString(R.string.error_field_required), error(screen, R.id.rave_phoneTil));

        Host.offline();
        screen = Host.launch(tap2paypdtnActivityGh.class);
        network(screen, 2);
        pay(screen, "0271234567");
        assertTrue(dialogs().contains("Internet is Required!"));
        assertTrue(server.requests().isEmpty());
    }
}
