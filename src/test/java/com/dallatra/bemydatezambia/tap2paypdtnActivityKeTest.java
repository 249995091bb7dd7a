/*
 * Tests the M-Pesa charge screen tap2paypdtnActivityKe, which posts to example_pay/ke_verify with
 * currency KES. Until that path is approved, a payment toasts the insufficient-balance message and
 * leaves no paid user. Afterwards the same number is marked paid for KES 300. It also checks which
 * numbers are refused.
 */
package com.dallatra.bemydatezambia;

import static helpers.Ui.dialogs;
import static helpers.Ui.text;
import static helpers.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import helpers.Host;
import helpers.PaymentScreens;

public class tap2paypdtnActivityKeTest extends PaymentScreens {

    @Test
    public void mpesaChargeUnpaidThenVerifiedPaid() {
        Activity screen = Host.launch(tap2paypdtnActivityKe.class);
        assertTrue(text(screen, R.id.phone_verification).endsWith("One time payment of KES 300"));

        payAndWait(screen, "0712345678");
        assertEquals("example_pay/ke_verify KES", server.requests().get(0).path + " " + server.requests().get(0).body.optString("currency"));
        assertTrue(ShadowToast.showedToast("FAILED; Insufficient Mpesa balance or request canceled"));
        assertNull(paidUser());

        server.approve("example_pay/ke_verify");
        payAndWait(screen, "0712345678");
        assertPaid(screen, "KES", "300", "0712345678");
    }

    @Test
    public void mpesaTakesSafaricomNumbersOnlyAndNeedsAmountAndInternet() {
        Activity screen = Host.launch(tap2paypdtnActivityKe.class);
        // Each of these three is refused with the same error: 0761234567 and 0733123456 start
        // differently from the accepted numbers, and 071234567 has only nine digits.
        for (String number : new String[]{"0761234567", "071234567", "0733123456"}) {
            pay(screen, number);
            assertEquals(number, "Enter a valid Mpesa number", error(screen, R.id.rave_phoneTil));
        }
        type(screen, R.id.rave_amountTil, "");
        // 0110123456 passes the number check, so the error moves on to the emptied amount field.
        pay(screen, "0110123456");
        assertEquals(screen.getString(R.string.error_field_required), error(screen, R.id.rave_amountTil));

        Host.offline();
        // The launch is repeated offline so that the new instance meets no connection at the pay
        // tap.
        screen = Host.launch(tap2paypdtnActivityKe.class);
        pay(screen, "0745123456");
        assertTrue(dialogs().contains("Internet is Required!"));
        assertTrue(server.requests().isEmpty());
    }
}
