/*
 * Tests the MTN Mobile Money fee screen tap2paypdtnActivity, reached from the welcome screen's MTN
 * choice. The how-to-pay dialog can be closed and reopened, and the amount starts at 5000. An
 * unapproved request leaves no paid user, while an approved merchant request marks the user paid.
 * It also checks the amount floor, the MTN number check, the offline dialogs and a signed-out
 * start.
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
import android.app.Dialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import helpers.Host;
import helpers.PaymentScreens;
import helpers.Ui;

public class tap2paypdtnActivityTest extends PaymentScreens {

    @Test
    public void mtnFeeRequestUnpaidThenApproved() {
        Activity screen = fromWelcome("false", "MTN Mobile Money");
        Dialog howTo = ShadowDialog.getLatestDialog();
        assertTrue(dialogs().contains("How to pay ?"));
        // The same dialog object is closed by its button and shown again from the instructions
        // link, so the screen keeps and reuses one dialog.
        Ui.clickText(howTo.getWindow().getDecorView(), "OKAY, NOTED.");
        assertFalse(howTo.isShowing());
        Ui.clickText(screen.getWindow().getDecorView(), "CLICK HERE TO SEE PAYMENT INSTRUCTIONS");
        assertTrue(howTo.isShowing());
        assertEquals("5000", text(screen, R.id.rave_amountTil));

        payAndWait(screen, "0761234567");
        // 0761234567 is sent as 256761234567, with the leading 0 swapped for 256.
        assertEquals("256761234567", server.requests().get(0).body.optString("partyId"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Payment not received"));
        assertNull(paidUser());

        server.approve("collections_production/merchant_mobile_requests/");
        payAndWait(screen, "0761234567");
        assertPaid(screen, "MTN", "5000", "0761234567");
    }

    @Test
    public void mtnRefusesMissingOrSmallAmountOtherNumbersAndNoInternet() {
        Activity screen = fromWelcome("false", "MTN Mobile Money");
        type(screen, R.id.rave_amountTil, "");
        pay(screen, "0761234567");
        assertEquals(screen.getString(R.string.error_field_required), error(screen, R.id.rave_amountTil));
        // 499 is refused and 500 gets past the amount check, so 500 is the smallest amount that
        // passes; the next failure then comes from the number.
        type(screen, R.id.rave_amountTil, "499");
        pay(screen, "0761234567");
        assertTrue(ShadowToast.showedToast("Please Enter amount greater than or equal to 500"));
        type(screen, R.id.rave_amountTil, "500");
        // 0971234567 is refused as not being an MTN number.
        pay(screen, "0971234567");
        assertTrue(ShadowToast.showedToast("Please Enter a Valid MTN Phone Number"));

        Host.offline();
        // Offline, the screen shows "No Internet" as soon as it opens and refuses again at the pay
        // tap.
        screen = Host.launch(tap2paypdtnActivity.class);
        assertTrue(dialogs().contains("No Internet"));
        pay(screen, "0761234567");
        assertTrue(dialogs().contains("Internet is Required!"));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void mtnSignedOutLeavesNoCostSpinnerUp() {
        // With no signed-in user, the cost lookup must not leave its progress dialog open; it
        // toasts a sign-in prompt instead.
        FirebaseAuth.getInstance().signOut();
        Host.launch(tap2paypdtnActivity.class);
        assertFalse(dialogs().contains("Checking Cost ... "));
        assertTrue(ShadowToast.showedToast("Please sign in to continue"));
    }
}
