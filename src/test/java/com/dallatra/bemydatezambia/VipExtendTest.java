package com.dallatra.bemydatezambia;

import static helpers.VipPaymentScreens.amount;
import static helpers.VipPaymentScreens.expiryDays;
import static helpers.VipPaymentScreens.open;
import static helpers.VipPaymentScreens.pay;
import static helpers.VipPaymentScreens.pick;
import static helpers.VipPaymentScreens.plan;
import static helpers.VipPaymentScreens.planText;
import static helpers.VipPaymentScreens.subscribed;
import static helpers.VipPaymentScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import helpers.Host;
import helpers.Ui;
import helpers.VipPaymentScreens;
import paymentapi.PaymentApiServer;

/** WelcomeActivityVIPExtend and the screens that extend a subscription (paid 4 days ago, 3 days left). */
@RunWith(RobolectricTestRunner.class)
public class VipExtendTest {

    private PaymentApiServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startStandIns();
        VipPaymentScreens.signIn();
        subscribed(3);
    }

    @After
    public void tearDown() {
        RaveNonUIManager.approveCharges(false);
        BillingClient.approvePurchases(false);
        server.stop();
    }

    private static String opens(String flutterwaveEnabled, String button) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivityVIPExtend.class);
        Activity options = Host.launch(intent.putExtra("flutterwave_enabled", flutterwaveEnabled));
        Ui.clickText(options.getWindow().getDecorView(), button);
        return Host.nextStarted().getComponent().getShortClassName();
    }

    @Test
    public void subscriberExtendsByMtnFromTheVipStatusItem() {
        Activity main = Host.launch(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_vip_status);
        Activity options = Host.follow();
        assertTrue(options instanceof WelcomeActivityVIPExtend);
        Ui.clickText(options.getWindow().getDecorView(), "MTN Mobile Money");
        Activity screen = Host.follow();
        assertTrue(screen instanceof tap2paypdtnActivityVIPExtend);
        assertFalse(options.isFinishing());

        type(screen, R.id.rave_phoneTil, "0771234567");
        assertTrue(pay(screen).contains("Payment not received"));
        assertEquals(7.0, expiryDays(), 0.0);

        server.approve("collections_production/");
        assertEquals("VIP Subscription extended successfully!", pay(screen));
        assertEquals(7.0 + 3, expiryDays(), 0.0);
        assertTrue(Host.follow() instanceof MainActivity);
    }

    @Test
    public void optionsOpenTheExtendScreens() {
        assertEquals(".tap2paypdtnActivityVIPExtendAirtel", opens("false", "Airtel Money"));
        assertEquals(".tap2paypdtnActivityVIPExtendKeCard1", opens("true", "Airtel Money"));
        assertEquals(".tap2paypdtnActivityVIPExtendZmNew3", opens("false", "Mobile Money Zambia (Airtel, MTN, Zamtel)"));
        assertEquals(".tap2paypdtnActivityVIPExtendGoogleCard1", opens("false", "Card (Google Pay)"));
    }

    @Test
    public void mtnPlansAndNinetyDays() {
        Activity screen = open(tap2paypdtnActivityVIPExtend.class);
        assertEquals("5000", amount(screen));
        plan(screen, R.id.radioDay);
        assertEquals("3000", amount(screen));
        plan(screen, R.id.radionintydays);
        assertEquals("Service Charge + \n 90 days Subscription of UGX 40000\n Save 30%", planText(screen));
        type(screen, R.id.rave_phoneTil, "0781234567");
        server.approve("collections_production/");
        pay(screen);
        assertEquals(90.0 + 3, expiryDays(), 0.0);
    }

    @Test
    public void airtelExtendsByAMonth() {
        Activity screen = open(tap2paypdtnActivityVIPExtendAirtel.class);
        plan(screen, R.id.radioMonth);
        assertEquals("15000", amount(screen));
        type(screen, R.id.rave_phoneTil, "0771234567");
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
        assertEquals("Select a payment mobile network", pay(screen));
        pick(screen, 3);
        assertEquals("Payment not received", pay(screen));
        assertEquals("zamtel_zm", server.requests().get(0).body.optString("provider_id"));
        assertEquals(7.0, expiryDays(), 0.0);
        server.approve("dusupay_zmpdtn");
        pay(screen);
        Host.idle();
        assertEquals(14.0 + 3, expiryDays(), 0.0);
    }

    @Test
    public void flutterwaveCardExtendsByADayAfterTheServerVerifies() {
        Activity screen = open(tap2paypdtnActivityVIPExtendKeCard1.class);
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals("CANCELLED", VipPaymentScreens.cardForm(screen));
        RaveNonUIManager.approveCharges(true);
        server.approve("example_pay/");
        screen.findViewById(R.id.btnSave).performClick();
        VipPaymentScreens.cardForm(screen);
        Host.idle();
        assertEquals(1.0 + 3, expiryDays(), 0.0);
    }

    @Test
    public void anApprovedPlayPurchaseIsRefusedByTheSignatureCheck() {
        Activity screen = open(tap2paypdtnActivityVIPExtendGoogleCard1.class);
        plan(screen, R.id.radioWeek);
        assertEquals("3", amount(screen));
        BillingClient.approvePurchases(true);
        screen.findViewById(R.id.btnSave).performClick();
        Host.idle();
        assertEquals(7.0, expiryDays(), 0.0);
        assertFalse(screen.isFinishing());
    }
}
