/*
 * Drives the VIP subscription flow end to end: the WelcomeActivityVIP option screen, the
 * per-network payment screens it starts, the subscriber record those screens write and the restart
 * that turns it into an expiry. The tests from VipPaymentScreens share a fake payment server,
 * whose recorded requests and approvals decide each payment's outcome. Each payment is first tried
 * unapproved, checked to leave subscriber() null, then approved with server.approve for its path
 * and retried. The plan codes asserted across the tests pair up as month 1 (30 days), week 2 (7),
 * fortnight 3 (14) and day 4 (1).
 */
package com.dallatra.bemydatezambia;

import static helpers.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import helpers.Host;
import helpers.Ui;
import helpers.VipPaymentScreens;

/** WelcomeActivityVIP and the VIP subscription screens it opens. */
public class VipSubscriptionTest extends VipPaymentScreens {

    /**
     * Opens the options screen with the given flag text; the flag decides whether "Airtel Money"
     * leads to the Airtel screen or the card screen.
     */
    private static Activity vipOptions(String flutterwaveEnabled) {
        return options(WelcomeActivityVIP.class, flutterwaveEnabled);
    }

    /** The class name of the screen the button starts, or null. */
    private static String tap(Activity options, String button) {
        // Clicks the button by its visible text and reports the first activity this started, so a
        // button that only toasts returns null.
        Ui.clickText(options.getWindow().getDecorView(), button);
        Intent next = Host.nextStarted();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void mtnSubscriptionFromTheMenuMakesTheUserASubscriberAfterTheRestart() {
        // Before subscribing, the VIP status menu item leads to WelcomeActivityVIP; after the
        // restart at the end it leads to WelcomeActivityVIPExtend instead.
        Activity options = fromVipStatusItem();
        assertTrue(options instanceof WelcomeActivityVIP);
        Ui.clickText(options.getWindow().getDecorView(), "MTN Mobile Money");
        // Choosing an option starts its screen and finishes the options screen, so back navigation
        // does not return to it.
        Activity screen = Host.follow();
        assertTrue(options.isFinishing());

        plan(screen, R.id.radioWeek);
        type(screen, R.id.rave_phoneTil, "0771234567");
        // The first try is unpaid: the request goes out but nothing is written yet.
        assertTrue(pay(screen).contains("Payment not received"));
        // The local number is sent with its leading 0 swapped for the country code, for example
        // 0771234567 becomes 256771234567; the week plan charges 5000.
        assertEquals("256771234567", server.requests().get(0).body.optString("partyId"));
        assertEquals("5000", server.requests().get(0).body.optString("amount"));
        assertNull(subscriber());

        // Approving the collections path makes the repeat of the same pay succeed.
        server.approve("collections_production/");
        assertTrue(pay(screen).startsWith("VIP Subscription successfully"));
        Map<String, Object> vip = subscriber();
        // expiry_timestamp holds the plan code, not a time: the week plan writes 2, with days_left
        // 7.
        assertEquals(2L, vip.get("expiry_timestamp"));
        assertEquals(7L, vip.get("days_left"));
        assertEquals("MTN", vip.get("transaction_type"));

        // The restarted app turns the plan code into an expiry, then restarts itself as a subscriber.
        assertTrue(Host.launch(restartIntent()) instanceof MainActivity);
        // The relaunched MainActivity starts a fresh MainActivity, which is the screen the menu is
        // then checked on.
        Activity restarted = Host.follow();
        // The stored expiry is 7 days, matching days_left from the week plan.
        assertEquals(7.0, expiryDays(), 0.0);
        assertTrue(restarted instanceof MainActivity);
        shadowOf(restarted).clickMenuItem(R.id.action_vip_status);
        assertTrue(Host.follow() instanceof WelcomeActivityVIPExtend);
    }

    @Test
    public void optionsOpenTheirScreensAndCardNeedsGcardStatus() {
        // Both "false" and the uppercase "TRUE" are accepted: only the flag switches Airtel Money
        // from the Airtel screen to the card screen.
        assertEquals(tap2paypdtnActivityVIPAirtel.class.getName(), tap(vipOptions("false"), "Airtel Money"));
        assertEquals(tap2paypdtnActivityVIPKeCard1.class.getName(), tap(vipOptions("TRUE"), "Airtel Money"));
        assertEquals(tap2paypdtnActivityVIPZmNew3.class.getName(), tap(vipOptions("false"), "Mobile Money Zambia (Airtel, MTN, Zamtel)"));
        assertEquals(tap2paypdtnActivityVIPGoogleCard1.class.getName(), tap(vipOptions("false"), "Card (Google Pay)"));
        Activity options = vipOptions("false");
        Ui.clickText(options.getWindow().getDecorView(), "Contact us");
        // Contact us starts a mail intent whose address is the support email.
        assertEquals("support@example.com", Host.nextStarted().getData().getSchemeSpecificPart());

        // With gcard_status "false" in support/email, the Google Pay option starts nothing and
        // shows a toast instead.
        Map<String, Object> support = new HashMap<>(Map.of("email", "support@example.com", "gcard_status", "false"));
        Host.write("support", "email", support);
        options = vipOptions("false");
        assertNull(tap(options, "Card (Google Pay)"));
        assertEquals("Gpay not available", ShadowToast.getTextOfLatestToast());
        Ui.clickText(options.getWindow().getDecorView(), "Close");
        assertTrue(options.isFinishing());
    }

    @Test
    public void airtelOpensWhenTheOptionsCameWithoutTheFlutterwaveFlag() {
        // Launched without any flag extra, the options screen takes the Airtel path, as with
        // "false".
        assertEquals(tap2paypdtnActivityVIPAirtel.class.getName(), tap(Host.launch(WelcomeActivityVIP.class), "Airtel Money"));
    }

    @Test
    public void signedOutTheCardScreenIsNotLeftBehindTheCostSpinner() {
        // Signed out, the card screen must still dismiss its "Checking Cost ... " progress dialog.
        FirebaseAuth.getInstance().signOut();
        open(tap2paypdtnActivityVIPKeCard1.class);
        assertFalse(Ui.dialogs().contains("Checking Cost ... "));
    }

    @Test
    public void plansSetAmountAndTextAndTheFormChecksItsInput() {
        Activity screen = open(tap2paypdtnActivityVIP.class);
        // The day plan is selected first, at 1000; fortnight 9000 and month 15000 replace the
        // amount field.
        assertEquals("1000", amount(screen));
        plan(screen, R.id.radiofortnight);
        assertEquals("9000", amount(screen));
        assertEquals("Service Charge + \n 14 days Subscription of UGX 9000\n Save 15%", planText(screen));
        plan(screen, R.id.radioMonth);
        assertEquals("15000", amount(screen));
        plan(screen, R.id.radioDay);
        assertEquals("Service Charge + \n 1 day Subscription of UGX 1000", planText(screen));

        // On the MTN screen an 070 number is rejected and 077 is accepted; the Airtel screen below
        // is the reverse.
        type(screen, R.id.rave_phoneTil, "0701234567");
        assertEquals("Please Enter a Valid MTN Phone Number", pay(screen));
        type(screen, R.id.rave_phoneTil, "0771234567");
        type(screen, R.id.rave_amountTil, "499");
        // The minimum amount is 500, so 499 is refused before any request.
        assertEquals("Please Enter amount greater than or equal to 500", pay(screen));
        assertTrue(server.requests().isEmpty());

        // The phone check runs before the connectivity check: offline, a wrong-network number is
        // still refused by toast, and only a valid one reaches the "Internet is Required!" alert.
        Host.offline();
        Activity offline = open(tap2paypdtnActivityVIPAirtel.class);
        type(offline, R.id.rave_phoneTil, "0771234567");
        assertEquals("Please Enter a Valid AIRTEL Phone Number", pay(offline));
        type(offline, R.id.rave_phoneTil, "0701234567");
        // Clicked directly instead of through pay because the outcome is a dialog, read after the
        // main looper runs.
        offline.findViewById(R.id.btnSave).performClick();
        Host.idle();
        assertEquals("Internet is Required!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void airtelWritesTheMonthPlan() {
        Activity screen = open(tap2paypdtnActivityVIPAirtel.class);
        plan(screen, R.id.radioMonth);
        type(screen, R.id.rave_phoneTil, "0701234567");
        assertTrue(pay(screen).contains("Payment not received"));
        assertNull(subscriber());
        server.approve("collections_production/");
        pay(screen);
        assertEquals(1L, subscriber().get("expiry_timestamp"));
        assertEquals(30L, subscriber().get("days_left"));
        assertEquals("AIRTEL", subscriber().get("transaction_type"));
    }

    @Test
    public void zambianMobileMoneyNeedsANetworkThenWritesTheFortnightPlan() {
        Activity screen = open(tap2paypdtnActivityVIPZmNew3.class);
        plan(screen, R.id.radiofortnight);
        // The Zambian screen prices the fortnight at 90, not the 9000 of the Ugandan screens.
        assertEquals("90", amount(screen));
        type(screen, R.id.rave_phoneTil, "0971234567");
        assertEquals("Select a payment mobile network", pay(screen));
        // Network item 2 sends the provider id mtn_zm; without a network the payment is refused by
        // toast.
        network(screen, 2);
        // A 9-digit number sets an error on the phone field instead of a toast.
        type(screen, R.id.rave_phoneTil, "097123456");
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals("Enter a valid Mobile money number", ((EditText) screen.findViewById(R.id.rave_phoneTil)).getError().toString());
        type(screen, R.id.rave_phoneTil, "0971234567");
        assertEquals("Payment not received", pay(screen));
        assertEquals("mtn_zm", server.requests().get(0).body.optString("provider_id"));
        // Zambian numbers take 260 in place of the leading 0.
        assertEquals("260971234567", server.requests().get(0).body.optString("partyId"));
        assertNull(subscriber());
        server.approve("dusupay_zmpdtn");
        pay(screen);
        // The approved pay's write finishes only after the looper runs, so idle comes before the
        // subscriber is read.
        Host.idle();
        assertEquals(3L, subscriber().get("expiry_timestamp"));
        assertEquals(14L, subscriber().get("days_left"));
    }

    @Test
    public void googlePlayCardWritesOnlyAnApprovedPurchase() {
        // Google Play billing: until purchases are approved the screen stays open and writes
        // nothing; approval writes the week code 2 with type USD.
        Activity screen = open(tap2paypdtnActivityVIPGoogleCard1.class);
        plan(screen, R.id.radioWeek);
        assertEquals("7 days Subscription of USD 300\n Save 10%", planText(screen));
        screen.findViewById(R.id.btnSave).performClick();
        Host.idle();
        assertNull(subscriber());
        assertFalse(screen.isFinishing());

        BillingClient.approvePurchases(true);
        screen.findViewById(R.id.btnSave).performClick();
        Host.idle();
        assertEquals(2L, subscriber().get("expiry_timestamp"));
        assertEquals("USD", subscriber().get("transaction_type"));
    }

    @Test
    public void flutterwaveCardVerifiesWithTheServerBeforeWriting() {
        // Flutterwave card: unapproved charges return CANCELLED from the card form; once both the
        // charge and the server path are approved, the day plan writes code 4 and 1 day.
        Activity screen = open(tap2paypdtnActivityVIPKeCard1.class);
        plan(screen, R.id.radioDay);
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals("CANCELLED", cardForm(screen));
        assertNull(subscriber());

        RaveNonUIManager.approveCharges(true);
        server.approve("acme_merchant/");
        screen.findViewById(R.id.btnSave).performClick();
        cardForm(screen);
        Host.idle();
        assertEquals(4L, subscriber().get("expiry_timestamp"));
        assertEquals(1L, subscriber().get("days_left"));
    }
}
