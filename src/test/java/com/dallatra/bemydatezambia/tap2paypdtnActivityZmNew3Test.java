/*
 * Tests the Zambian mobile money screen tap2paypdtnActivityZmNew3, where the network choice sets
 * provider_id: choice 2 sends mtn_zm and choice 1 sends airtel_zm, for ZMW 50. An unapproved
 * request toasts and records nothing. Once dusupay_zmpdtn is approved, the Airtel payment marks
 * the user paid. The other tests cover the input checks and show that the connection is tested
 * when the user pays.
 */
package com.dallatra.bemydatezambia;

import static helpers.Ui.dialogs;
import static helpers.Ui.text;
import static helpers.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import helpers.Host;
import helpers.PaymentScreens;

public class tap2paypdtnActivityZmNew3Test extends PaymentScreens {

    @Test
    public void zambianMobileMoneyRequestUnpaidThenApproved() {
        Activity screen = fromWelcome("false", "Mobile Money Zambia (Airtel, MTN, Zamtel)");
        assertTrue(dialogs().contains("How to pay ?"));
        assertTrue(text(screen, R.id.phone_verification).endsWith("One time payment of ZMW Kwacha 50"));

        network(screen, 2);
        payAndWait(screen, "0961234567");
        JSONObject sent = server.requests().get(0).body;
        // Worked values: network 2 with 0961234567 gives provider_id mtn_zm, partyId 260961234567
        // (the leading 0 replaced by 260), currency ZMW and amount 50.
        assertEquals("mtn_zm 260961234567 ZMW 50", sent.optString("provider_id") + " " + sent.optString("partyId")
                + " " + sent.optString("currency") + " " + sent.optString("amount"));
        assertTrue(ShadowToast.showedToast("Payment not received"));
        assertNull(paidUser());

        server.approve("dusupay_zmpdtn");
        network(screen, 1);
        payAndWait(screen, "0971234567");
        assertEquals("airtel_zm", server.requests().get(1).body.optString("provider_id"));
        assertPaid(screen, "ZMW", "50", "0971234567");
    }

    @Test
    public void zambianMobileMoneyNeedsNetworkAmountAndTenDigitNumber() {
        Activity screen = fromWelcome("false", "Mobile Money Zambia (Airtel, MTN, Zamtel)");
        // With no network chosen, even a valid number stops at the network toast.
        pay(screen, "0971234567");
        assertTrue(ShadowToast.showedToast("Select a payment mobile network"));
        network(screen, 3);
        type(screen, R.id.rave_amountTil, "");
        pay(screen, "0971234567");
        assertEquals(screen.getString(R.string.error_field_required), error(screen, R.id.rave_amountTil));
        type(screen, R.id.rave_amountTil, "50");
        // 097123456 has nine digits, so with the amount restored to 50 the number check is the one
        // that fails.
        pay(screen, "097123456");
        assertEquals("Enter a valid Mobile money number", error(screen, R.id.rave_phoneTil));

        Host.offline();
        screen = Host.launch(tap2paypdtnActivityZmNew3.class);
        network(screen, 3);
        pay(screen, "0971234567");
        assertTrue(dialogs().contains("Internet is Required!"));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void zambianMobileMoneyPaysOnceBackOnline() {
        // The active network is saved before going offline so that it can be restored after the
        // screen opens offline. The payment then succeeds, which shows the connection is checked
        // again at the pay tap and not only at launch.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        Host.offline();
        Activity screen = Host.launch(tap2paypdtnActivityZmNew3.class);
        shadowOf(cm).setActiveNetworkInfo(online);
        network(screen, 2);
        payAndWait(screen, "0961234567");
        assertEquals("260961234567", server.requests().get(0).body.optString("partyId"));
    }
}
