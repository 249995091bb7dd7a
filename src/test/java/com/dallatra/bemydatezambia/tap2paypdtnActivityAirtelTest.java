/*
 * Covers the one-time Airtel registration payment reached from WelcomeActivity. The fee comes from
 * the airtel_reg_fee field in payments/constants and shows in both the screen text and the request
 * amount. The first payment is unpaid and writes nothing; after the merchant path is approved the
 * same payment is recorded as paid. The second test shows the checks that stop a request: empty or
 * small amount, non-Airtel number and no internet.
 */
package com.dallatra.bemydatezambia;

import static helpers.Ui.dialogs;
import static helpers.Ui.text;
import static helpers.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import helpers.Host;
import helpers.PaymentScreens;

public class tap2paypdtnActivityAirtelTest extends PaymentScreens {

    @Test
    public void airtelFeeFromConstantsRequestUnpaidThenApproved() {
        // The fee is changed before the screen opens, so 6000 replaces the default in the text and
        // in the request.
        FirebaseFirestore.getInstance().collection("payments").document("constants").update(Map.of("airtel_reg_fee", "6000"));
        Host.idle();
        Activity screen = fromWelcome("false", "Airtel Money");
        assertTrue(dialogs().contains("How to pay ?"));
        // The help dialog "How to pay ?" appears on opening.
        assertTrue(text(screen, R.id.phone_verification).endsWith("One time payment of UGX 6000"));

        payAndWait(screen, "0751234567");
        assertEquals("6000", server.requests().get(0).body.optString("amount"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Payment not received"));
        assertNull(paidUser());

        server.approve("collections_production/merchant_mobile_requests/");
        payAndWait(screen, "0751234567");
        assertPaid(screen, "AIRTEL", "6000", "0751234567");
    }

    @Test
    public void airtelRefusesMissingOrSmallAmountOtherNumbersAndNoInternet() {
        Activity screen = fromWelcome("false", "Airtel Money");
        type(screen, R.id.rave_amountTil, "");
        pay(screen, "0751234567");
        // An empty amount sets the field error; 499 is below the 500 minimum and gives a toast
        // instead.
        assertEquals(screen.getString(R.string.error_field_required), error(screen, R.id.rave_amountTil));
        type(screen, R.id.rave_amountTil, "499");
        pay(screen, "0751234567");
        assertTrue(ShadowToast.showedToast("Please Enter amount greater than or equal to 500"));
        type(screen, R.id.rave_amountTil, "5000");
        // 075 numbers count as Airtel and 076 does not.
        pay(screen, "0761234567");
        assertTrue(ShadowToast.showedToast("Please Enter a Valid Airtel Phone Number"));

        Host.offline();
        // A new launch is needed after going offline, and the "Internet is Required!" dialog means
        // nothing is sent.
        screen = Host.launch(tap2paypdtnActivityAirtel.class);
        pay(screen, "0751234567");
        assertTrue(dialogs().contains("Internet is Required!"));
        assertTrue(server.requests().isEmpty());
    }
}
