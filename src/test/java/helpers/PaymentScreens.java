package helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.billingclient.api.BillingClient;
import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.WelcomeActivity;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;
import com.google.firebase.auth.FirebaseAuth;
import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/**
 * Base of the payment screen tests: a signed-in man who has not paid, the stand-ins answering
 * unpaid, and what a payer does on these screens (picking the network, tapping Pay).
 */
public abstract class PaymentScreens extends WithStandIns {

    public static final String UID = "man1";

    @Before
    public void startPayer() {
        FirebaseAuth.signInForTest(UID, "+260971234567");
        OneSignal.tags.clear();
    }

    @After
    public void stopApprovingPayments() {
        BillingClient.approvePurchases(false);
        RaveNonUIManager.approveCharges(false);
    }

    /** A payment options screen (WelcomeActivity, WelcomeActivityVIP, ...) as the app starts it. */
    protected static Activity options(Class<? extends Activity> type, String flutterwaveEnabled) {
        return Host.launch(new Intent(RuntimeEnvironment.getApplication(), type).putExtra("flutterwave_enabled", flutterwaveEnabled));
    }

    /** WelcomeActivity as Register starts it, then the option with this text tapped: the screen it opens. */
    protected static Activity fromWelcome(String flutterwaveEnabled, String option) {
        Activity welcome = options(WelcomeActivity.class, flutterwaveEnabled);
        Ui.clickText(welcome.getWindow().getDecorView(), option);
        return Host.follow();
    }

    /** The error the field shows, or "null". */
    protected static String error(Activity screen, int id) {
        return String.valueOf(((EditText) screen.findViewById(id)).getError());
    }

    /** Picks the payment mobile network in the screen's spinner. */
    protected static void network(Activity screen, int position) {
        ((Spinner) screen.findViewById(R.id.rave_networkSpinner)).setSelection(position);
        Host.idle();
    }

    /** Types the phone number and taps Pay. */
    protected static void pay(Activity screen, String phone) {
        Ui.type(screen, R.id.rave_phoneTil, phone);
        screen.findViewById(R.id.btnSave).performClick();
        Host.idle();
    }

    /** Pays and waits for the channel's answer: a toast, or the screen moving on. */
    protected static void payAndWait(Activity screen, String phone) {
        int toasts = ShadowToast.shownToastCount();
        pay(screen, phone);
        Host.waitUntil(() -> ShadowToast.shownToastCount() > toasts || screen.isFinishing());
    }

    /** Runs the payment form the screen started for result and hands its result back, as Android does. */
    protected static void returnFromStarted(Activity screen) {
        Intent started = Host.nextStarted();
        Activity form = Host.launch(started);
        shadowOf(screen).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Host.idle();
    }

    /** PaidUsers/{uid} as stored, or null. */
    protected static Map<String, Object> paidUser() {
        return Host.read("PaidUsers", UID).getData();
    }

    /** The screen wrote the payment, tagged the user, marked the session and moved on to MainActivity. */
    protected static void assertPaid(Activity screen, String type, String amount, String phone) {
        Host.waitUntil(screen::isFinishing);
        Map<String, Object> paid = paidUser();
        assertEquals(List.of("donated", type, amount, phone), List.of(paid.get("status"),
                paid.get("transaction_type"), paid.get("amount"), paid.get("phone_number")));
        assertEquals("true", OneSignal.tags.get("registered"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE)
                .getBoolean("registration_paid", false));
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }
}
