package helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallatra.bemydatezambia.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import paymentapi.PaymentApiServer;

/** What the VIP payment tests share: the signed-in user, typing into a payment screen, paying, the restart. */
public final class VipPaymentScreens {

    public static final String UID = "vip1";

    private VipPaymentScreens() {
    }

    /** A registered user signed in (a Users document as the registration screens write it). */
    public static void signIn() {
        FirebaseAuth.signInForTest(UID, "+260971234567");
        Map<String, Object> user = new HashMap<>();
        user.put("user_id", UID);
        user.put("name", "Mwila");
        user.put("gender", "Man");
        FirebaseFirestore.getInstance().collection("Users").document(UID).set(user);
        Host.idle();
    }

    /** No network: the device has no active connection. */
    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Starts the screen and closes its "How to pay ?" instructions the way its user does. */
    public static <T extends Activity> T open(Class<T> type) {
        T screen = Host.launch(type);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && Ui.find(d.getWindow().getDecorView(), "OKAY, NOTED.") != null) {
                Ui.clickText(d.getWindow().getDecorView(), "OKAY, NOTED.");
            }
        }
        Host.idle();
        return screen;
    }

    /** Taps the field (Robolectric's activity keeps its own focus record) and types. */
    public static void type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.requestFocus();
        shadowOf(screen).setCurrentFocus(field);
        field.setText(text);
    }

    public static void pick(Activity screen, int position) {
        Spinner spinner = screen.findViewById(R.id.rave_networkSpinner);
        spinner.setSelection(position);
        Host.idle();
    }

    public static void plan(Activity screen, int radioId) {
        screen.findViewById(radioId).performClick();
        Host.idle();
    }

    public static String amount(Activity screen) {
        return ((TextView) screen.findViewById(R.id.rave_amountTil)).getText().toString();
    }

    public static String planText(Activity screen) {
        return ((TextView) screen.findViewById(R.id.phone_verification)).getText().toString();
    }

    /** Taps Pay, and waits for the toast the answer brings (the form's own checks toast at once). */
    public static String pay(Activity screen) {
        ShadowToast.reset();
        screen.findViewById(R.id.btnSave).performClick();
        Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The Flutterwave card form the screen started answers the screen (the host hands its result back). */
    public static String cardForm(Activity screen) {
        ShadowToast.reset();
        Intent form = Host.nextStarted();
        Activity rave = Host.launch(form);
        shadowOf(screen).receiveResult(form, shadowOf(rave).getResultCode(), shadowOf(rave).getResultIntent());
        Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** A subscriber as MainActivity keeps one: paid a while ago, expiry in epoch ms, days left counted. */
    public static void subscribed(long daysLeft) {
        long now = System.currentTimeMillis();
        Map<String, Object> vip = new HashMap<>();
        vip.put("user_id", UID);
        vip.put("paid_timestamp", new Timestamp(new Date(now - 4 * DAY)));
        vip.put("last_login", new Timestamp(new Date(now)));
        vip.put("expiry_timestamp", now + daysLeft * DAY);
        vip.put("days_left", daysLeft);
        vip.put("status", "active");
        FirebaseFirestore.getInstance().collection("VIPPaidSubscribers").document(UID).set(vip);
        Host.idle();
    }

    public static final long DAY = 86400000L;

    /** How far the stored expiry lies past the stored payment time, in days. */
    public static double expiryDays() {
        Map<String, Object> vip = subscriber();
        long paid = ((Timestamp) vip.get("paid_timestamp")).toDate().getTime();
        return ((Long) vip.get("expiry_timestamp") - paid) / (double) DAY;
    }

    /** The VIPPaidSubscribers document of the signed-in user, or null. */
    public static Map<String, Object> subscriber() {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("VIPPaidSubscribers").document(UID).get();
        Host.idle();
        return read.getResult().exists() ? read.getResult().getData() : null;
    }

    /**
     * After the subscription write the screen restarts the app through ProcessPhoenix: its restart
     * activity kills the process, so the host starts the intents it carries in the new process.
     */
    public static Activity restart() {
        return Host.launch(restartIntent());
    }

    /** The intent the app restarts into, six seconds after the subscription write. */
    public static Intent restartIntent() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent phoenix = Host.nextStarted();
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", phoenix.getComponent().getClassName());
        List<Intent> next = phoenix.getParcelableArrayListExtra("phoenix_restart_intents");
        return next.get(0);
    }

    /**
     * Pays with the channel answering unpaid and checks nothing was written; then pays again with
     * the channel (Flutterwave) and the server path approving. Returns the failure shown.
     */
    public static String unpaidThenApproved(PaymentApiServer server, Activity screen, String serverPath) {
        RaveNonUIManager.approveCharges(false);
        Map<String, Object> before = subscriber();
        String failure = pay(screen);
        assertEquals(before, subscriber());
        RaveNonUIManager.approveCharges(true);
        server.approve(serverPath);
        pay(screen);
        Host.idle();
        return failure;
    }

    public static String phoneError(Activity screen) {
        screen.findViewById(R.id.btnSave).performClick();
        return String.valueOf(((TextView) screen.findViewById(R.id.rave_phoneTil)).getError());
    }
}
