/*
 * Robolectric tests of the Kenyan M-Pesa collection screen tap2paypdtnActivityKeNew2, driven
 * through the PaymentScreens helpers. A first payment the server has not approved toasts "Payment
 * not received" and leaves no paid user; after the "kecollect2" path is approved, the same number
 * pays KES 300. They also check which numbers are refused, that an emptied amount is flagged, and
 * that nothing is sent while offline.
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

public class tap2paypdtnActivityKeNew2Test extends PaymentScreens {

    @Test
    public void mpesaCollectRequestUnpaidThenApproved() {
        Activity screen = Host.launch(tap2paypdtnActivityKeNew2.class);
        assertTrue(dialogs().contains("How to pay ?"));
        assertTrue(text(screen, R.id.phone_verification).endsWith("One time payment of KES 300"));

        payAndWait(screen, "0712345678");
        // The local number 0712345678 goes out as partyId 254712345678: the leading 0 is replaced
        // by the 254 country code.
        assertEquals("kecollect2 254712345678", server.requests().get(0).path + " " + server.requests().get(0).body.optString("partyId"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Payment not received"));
        assertNull(paidUser());

        server.approve("kecollect2");
        payAndWait(screen, "0712345678");
        assertPaid(screen, "KES", "300", "0712345678");
    }

    @Test
    public void mpesaCollectTakesSafaricomNumbersOnlyAndNeedsAmountAndInternet() {
        Activity screen = Host.launch(tap2paypdtnActivityKeNew2.class);
        pay(screen, "0761234567");
        assertEquals("Enter a valid Mpesa number", error(screen, R.id.rave_phoneTil));
        type(screen, R.id.rave_amountTil, "");
        pay(screen, "0757123456");
        assertEquals(screen.getString(R.string.error_field_required), error(screen, R.id.rave_amountTil));

        // The screen is launched again after going offline, so a fresh instance sees no
        // connection; the pay tap must then show the dialog and send no request.
        Host.offline();
        screen = Host.launch(tap2paypdtnActivityKeNew2.class);
        pay(screen, "0768123456");
        assertTrue(dialogs().contains("Internet is Required!"));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void mpesaSaveTappedBeforeAnyFieldAsksForTheNumber() {
        Activity screen = Host.launch(tap2paypdtnActivityKeNew2.class);
        // A tap on Save with every field untouched stops at the number check.
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals("Enter a valid Mpesa number", error(screen, R.id.rave_phoneTil));
    }
}
