package helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.billingclient.api.BillingClient;
import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.WelcomeActivity;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import paymentapi.PaymentApiServer;

/**
 * Base of the registration-fee screen tests: a signed-in man who has not paid, the stand-ins
 * answering unpaid, and what a payer does on these screens (typing, picking the network, tapping Pay).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PaymentScreens {

    public static final String UID = "man1";
    protected PaymentApiServer server;

    @Before
    public void startPayer() throws Exception {
        server = Host.startStandIns();
        FirebaseAuth.signInForTest(UID, "+260971234567");
        OneSignal.tags.clear();
    }

    @After
    public void stopStandIns() {
        BillingClient.approvePurchases(false);
        RaveNonUIManager.approveCharges(false);
        server.stop();
    }

    /** WelcomeActivity as Register starts it, then the option with this text tapped: the screen it opens. */
    protected static Activity fromWelcome(String flutterwaveEnabled, String option) {
        Activity welcome = Host.launch(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                .putExtra("flutterwave_enabled", flutterwaveEnabled));
        Ui.clickText(welcome.getWindow().getDecorView(), option);
        return Host.follow();
    }

    protected static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected static String text(Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    /** The error the field shows, or "null". */
    protected static String error(Activity screen, int id) {
        return String.valueOf(((EditText) screen.findViewById(id)).getError());
    }

    protected static void type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.requestFocus();
        shadowOf(screen).setCurrentFocus(field); // Robolectric keeps the activity's focus apart from the views'
        field.setText(text);
    }

    protected static void network(Activity screen, int position) {
        ((Spinner) screen.findViewById(R.id.rave_networkSpinner)).setSelection(position);
        Host.idle();
    }

    /** Types the phone number and taps Pay. */
    protected static void pay(Activity screen, String phone) {
        type(screen, R.id.rave_phoneTil, phone);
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

    /** The texts of the dialogs showing now. */
    protected static List<String> dialogs() {
        List<String> out = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) out.addAll(Ui.texts(dialog.getWindow().getDecorView()));
        }
        return out;
    }

    /** PaidUsers/{uid} as stored, or null. */
    protected static Map<String, Object> paidUser() {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("PaidUsers").document(UID).get();
        Host.idle();
        return read.getResult().exists() ? read.getResult().getData() : null;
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
