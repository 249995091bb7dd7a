/*
 * Starts the VIP subscribe screens the app itself never opens, one test per screen pair. Each test
 * pays unapproved then approved on the subscribe screen, checks the plan code, days and the
 * restart intent aimed at MainActivity, then pays on the matching extend screen. The extend screen
 * adds its own plan's days to the ones already stored, and after that payment the app moves to
 * MainActivity.
 */
package com.dallatra.bemydatezambia;

import static helpers.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.dallatra.bemydatezambia.ui.MainActivity;

import org.junit.Test;

import helpers.Host;
import helpers.VipPaymentScreens;

/** The VIP screens nothing in the app starts, started directly: each subscribes, its twin then extends. */
public class VipUnstartedScreensTest extends VipPaymentScreens {

    /**
     * Plan codes follow the subscription tests: month 1, week 2, fortnight 3, day 4.
     */
    private void subscribedThenRestarts(long planCode, long daysLeft) {
        assertEquals(planCode, subscriber().get("expiry_timestamp"));
        assertEquals(daysLeft, subscriber().get("days_left"));
        assertEquals(MainActivity.class.getName(), restartIntent().getComponent().getClassName());
    }

    /**
     * The expected days are the extend screen's plan plus the subscribed plan, for example 1 + 7 =
     * 8 when an extend screen on its default plan follows a week subscription.
     */
    private static void extendedThenHome(double days) {
        assertEquals(days, expiryDays(), 0.0);
        assertTrue(Host.follow() instanceof MainActivity);
    }

    @Test
    public void mpesaKe() {
        Activity screen = open(tap2paypdtnActivityVIPKe.class);
        plan(screen, R.id.radioWeek);
        assertEquals("300", amount(screen));
        type(screen, R.id.rave_phoneTil, "0761234567");
        assertEquals("Enter a valid Mpesa number", phoneError(screen));
        type(screen, R.id.rave_phoneTil, "0712345678");
        // The returned text is the refusal shown before approval; its wording differs per screen.
        assertEquals("FAILED; Insufficient Mpesa balance or request canceled",
                unpaidThenApproved(screen, "example_merchant/"));
        subscribedThenRestarts(2, 7);

        Activity extend = open(tap2paypdtnActivityVIPExtendKe.class);
        type(extend, R.id.rave_phoneTil, "0712345678");
        unpaidThenApproved(extend, "acme_pay/");
        // The extend screen adds its default plan, counted as 1 day here, on top of the 7-day week
        // already stored.
        extendedThenHome(1 + 7);
    }

    @Test
    public void mpesaKeNew2() {
        Activity screen = open(tap2paypdtnActivityVIPKeNew2.class);
        plan(screen, R.id.radioMonth);
        assertEquals("1000", amount(screen));
        type(screen, R.id.rave_phoneTil, "0112345678");
        assertTrue(unpaidThenApproved(screen, "kecollect2").contains("Payment not received"));
        // Kenyan numbers take 254 in place of the leading 0.
        assertEquals("254112345678", server.requests().get(0).body.optString("partyId"));
        subscribedThenRestarts(1, 30);

        Activity extend = open(tap2paypdtnActivityVIPExtendKeNew2.class);
        type(extend, R.id.rave_phoneTil, "0761234567");
        assertEquals("Enter a valid Mpesa number", phoneError(extend));
        type(extend, R.id.rave_phoneTil, "0712345678");
        unpaidThenApproved(extend, "kecollect2");
        // This extend screen counts 7 days without a plan being picked, on top of the 30-day
        // month.
        extendedThenHome(7 + 30);
    }

    @Test
    public void mobileMoneyKeNew3() {
        Activity screen = open(tap2paypdtnActivityVIPKeNew3.class);
        type(screen, R.id.rave_phoneTil, "0712345678");
        assertEquals("Select a payment mobile network", pay(screen));
        // Network item 3 sends airtel_ke; item 1 below is the one whose approval is then tested.
        network(screen, 3);
        assertEquals("Payment not received", pay(screen));
        assertEquals("airtel_ke", server.requests().get(0).body.optString("provider_id"));
        network(screen, 1);
        unpaidThenApproved(screen, "kecollect2");
        // The approved payment reaches the two paths in this order: the collection post, then the
        // kecollect2 check.
        assertEquals("dusupay_kepdtn", server.requests().get(0).path);
        assertEquals("kecollect2", server.requests().get(1).path);
        // No plan was picked, so the day plan is written: code 4, 1 day.
        subscribedThenRestarts(4, 1);

        Activity extend = open(tap2paypdtnActivityVIPExtendKeNew3.class);
        plan(extend, R.id.radionintydays);
        // The 9-digit number is only reported once a network is picked and the form submitted, as
        // a field error.
        type(extend, R.id.rave_phoneTil, "071234567");
        network(extend, 4);
        assertEquals("Enter a valid Mobile money number", phoneError(extend));
        type(extend, R.id.rave_phoneTil, "0712345678");
        unpaidThenApproved(extend, "dusupay_kepdtn");
        extendedThenHome(90 + 1);
    }

    @Test
    public void mobileMoneyGh() {
        Activity screen = open(tap2paypdtnActivityVIPGh.class);
        plan(screen, R.id.radiofortnight);
        assertEquals("35", amount(screen));
        type(screen, R.id.rave_phoneTil, "0771234567");
        assertEquals("Select a network", pay(screen));
        // Network item 3 requires the voucher field, so submitting without one sets its required
        // error; item 1 drops that requirement.
        network(screen, 3);
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals(screen.getString(R.string.error_field_required),
                String.valueOf(((EditText) screen.findViewById(R.id.rave_Voucher)).getError()));
        network(screen, 1);
        assertEquals("FAILED", unpaidThenApproved(screen, "example_pay/"));
        subscribedThenRestarts(3, 14);

        Activity extend = open(tap2paypdtnActivityVIPExtendGh.class);
        network(extend, 2);
        type(extend, R.id.rave_phoneTil, "0771234567");
        unpaidThenApproved(extend, "acme_trade/");
        extendedThenHome(1 + 14);
    }
}
