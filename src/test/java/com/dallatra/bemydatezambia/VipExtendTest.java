/*
 * Tests the screens that extend an existing VIP subscription, starting from
 * WelcomeActivityVIPExtend. The @Before subscribes UID with three days left, so each successful
 * payment is checked as the plan's days plus 3 through expiryDays. A refused or unpaid attempt
 * leaves expiryDays at 7.0. Helpers from VipPaymentScreens open the screens, pick plans, read
 * amounts, and run payments or the card form. A payment is refused as "Payment not received" until
 * the test calls server.approve with the string for that screen.
 */
package com.dallatra.bemydatezambia;

import static helpers.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.billingclient.api.BillingClient;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import helpers.Dating;
import helpers.Host;
import helpers.Ui;
import helpers.VipPaymentScreens;

/** WelcomeActivityVIPExtend and the screens that extend a subscription (paid 4 days ago, 3 days left). */
public class VipExtendTest extends VipPaymentScreens {

    @Before
    public void subscribedFourDaysAgo() {
        Dating.subscribed(UID, 3);
    }

    private static String opens(String flutterwaveEnabled, String button) {
        // Opens the options screen with the given flutterwaveEnabled value, taps the button, and
        // returns the short class name of the screen that button starts.
        Activity options = options(WelcomeActivityVIPExtend.class, flutterwaveEnabled);
        Ui.clickText(options.getWindow().getDecorView(), button);
        return Host.nextStarted().getComponent().getShortClassName();
    }

    @Test
    public void subscriberExtendsByMtnFromTheVipStatusItem() {
        Activity options = fromVipStatusItem();
        assertTrue(options instanceof WelcomeActivityVIPExtend);
        Ui.clickText(options.getWindow().getDecorView(), "MTN Mobile Money");
        Activity screen = Host.follow();
        assertTrue(screen instanceof tap2paypdtnActivityVIPExtend);
        // The options screen stays open underneath the MTN screen.
        assertFalse(options.isFinishing());

        type(screen, R.id.rave_phoneTil, "0771234567");
        assertTrue(pay(screen).contains("Payment not received"));
        // Before approval the payment is refused and expiry stays at 7.0.
        assertEquals(7.0, expiryDays(), 0.0);

        server.approve("collections_production/");
        assertEquals("VIP Subscription extended successfully!", pay(screen));
        // Once approved, the default plan adds 7 days to the 3 left.
        assertEquals(7.0 + 3, expiryDays(), 0.0);
        assertTrue(Host.follow() instanceof MainActivity);
    }

    @Test
    public void optionsOpenTheExtendScreens() {
        assertEquals(".tap2paypdtnActivityVIPExtendAirtel", opens("false", "Airtel Money"));
        // With flutterwaveEnabled "true", the Airtel button opens the card screen KeCard1 instead
        // of the Airtel screen.
        assertEquals(".tap2paypdtnActivityVIPExtendKeCard1", opens("true", "Airtel Money"));
        assertEquals(".tap2paypdtnActivityVIPExtendZmNew3", opens("false", "Mobile Money Zambia (Airtel, MTN, Zamtel)"));
        assertEquals(".tap2paypdtnActivityVIPExtendGoogleCard1", opens("false", "Card (Google Pay)"));
    }

    @Test
    public void mtnPlansAndNinetyDays() {
        Activity screen = open(tap2paypdtnActivityVIPExtend.class);
        // The default plan costs 5000; radioDay drops it to 3000.
        assertEquals("5000", amount(screen));
        plan(screen, R.id.radioDay);
        assertEquals("3000", amount(screen));
        plan(screen, R.id.radionintydays);
        assertEquals("Service Charge + \n 90 days Subscription of UGX 40000\n Save 30%", planText(screen));
        type(screen, R.id.rave_phoneTil, "0781234567");
        server.approve("collections_production/");
        pay(screen);
        // The ninety-day plan adds 90 days to the 3 left.
        assertEquals(90.0 + 3, expiryDays(), 0.0);
    }

    @Test
    public void airtelExtendsByAMonth() {
        Activity screen = open(tap2paypdtnActivityVIPExtendAirtel.class);
        plan(screen, R.id.radioMonth);
        assertEquals("15000", amount(screen));
        type(screen, R.id.rave_phoneTil, "0771234567");
        // On the Airtel screen a 077 number is refused as not Airtel, while 075 passes the check
        // and reaches the payment reply.
        assertEquals("Please Enter a Valid AIRTEL Phone Number", pay(screen));
        type(screen, R.id.rave_phoneTil, "0751234567");
        assertTrue(pay(screen).contains("Payment not received"));
        assertEquals(7.0, expiryDays(), 0.0);
        server.approve("collections_production/");
        pay(screen);
        assertEquals(30.0 + 3, expiryDays(), 0.0);
    }

    @Test
    public void zambianMobileMoneyExtendsByAFortnight() {
        Activity screen = open(tap2paypdtnActivityVIPExtendZmNew3.class);
        plan(screen, R.id.radiofortnight);
        type(screen, R.id.rave_phoneTil, "0961234567");
        // Without a network picked the payment is refused; network 3 is the one sent to `server`
        // as provider_id "zamtel_zm".
        assertEquals("Select a payment mobile network", pay(screen));
        network(screen, 3);
        assertEquals("Payment not received", pay(screen));
        assertEquals("zamtel_zm", server.requests().get(0).body.optString("provider_id"));
        assertEquals(7.0, expiryDays(), 0.0);
        server.approve("dusupay_zmpdtn");
        pay(screen);
        // Host.idle runs pending work first, because the fortnight extension lands only after it.
        Host.idle();
        assertEquals(14.0 + 3, expiryDays(), 0.0);
    }

    @Test
    public void zambianMobileMoneyPaysOnceTheConnectionIsBack() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connection = cm.getActiveNetworkInfo();
        // The app goes offline before the screen opens; restoring the saved connection and tapping
        // the dialog's "Connect" lets the payment reach the same "Payment not received" reply as
        // when online.
        Host.offline();
        Activity screen = open(tap2paypdtnActivityVIPExtendZmNew3.class);
        shadowOf(cm).setActiveNetworkInfo(connection);
        Ui.clickInDialog("Connect");
        network(screen, 3);
        type(screen, R.id.rave_phoneTil, "0961234567");
        assertEquals("Payment not received", pay(screen));
    }

    @Test
    public void flutterwaveCardExtendsByADayAfterTheServerVerifies() {
        Activity screen = open(tap2paypdtnActivityVIPExtendKeCard1.class);
        screen.findViewById(R.id.btnSave).performClick();
        // With card charges not approved, the card form ends as "CANCELLED" and nothing is added.
        assertEquals("CANCELLED", cardForm(screen));
        RaveNonUIManager.approveCharges(true);
        server.approve("example_pay/");
        screen.findViewById(R.id.btnSave).performClick();
        cardForm(screen);
        // After both the charge and `server` approve and pending work runs, the one-day plan adds
        // 1 day to the 3 left.
        Host.idle();
        assertEquals(1.0 + 3, expiryDays(), 0.0);
    }

    @Test
    public void anApprovedPlayPurchaseIsRefusedByTheSignatureCheck() {
        Activity screen = open(tap2paypdtnActivityVIPExtendGoogleCard1.class);
        plan(screen, R.id.radioWeek);
        // The week plan on the Google Pay screen has amount "3".
        assertEquals("3", amount(screen));
        BillingClient.approvePurchases(true);
        screen.findViewById(R.id.btnSave).performClick();
        Host.idle();
        // Even with the purchase approved by BillingClient, expiry stays at 7.0 and the screen
        // stays open.
        assertEquals(7.0, expiryDays(), 0.0);
        assertFalse(screen.isFinishing());
    }
}
