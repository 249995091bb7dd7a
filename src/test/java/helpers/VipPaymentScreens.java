package helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.google.firebase.Timestamp;
import com.flutterwave.raveandroid.rave_presentation.RaveNonUIManager;

import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** Base of the VIP payment tests: a registered member signed in, paying on a VIP screen, the restart. */
public abstract class VipPaymentScreens extends PaymentScreens {

    /** A registered member: the Users document as the registration screens write it. */
    @Before
    public void registered() {
        Profiles.save(UID, Profiles.member(UID));
    }

    /** MainActivity's VIP status menu item tapped: the screen it opens. */
    protected static Activity fromVipStatusItem() {
        Activity main = Host.launch(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_vip_status);
        return Host.follow();
    }

    /** Starts the screen and closes its "How to pay ?" instructions the way its user does. */
    protected static <T extends Activity> T open(Class<T> type) {
        T screen = Host.launch(type);
        if (Ui.dialogs().contains("OKAY, NOTED.")) Ui.clickInDialog("OKAY, NOTED.");
        Host.idle();
        return screen;
    }

    protected static void plan(Activity screen, int radioId) {
        screen.findViewById(radioId).performClick();
        Host.idle();
    }

    protected static String amount(Activity screen) {
        return Ui.text(screen, R.id.rave_amountTil);
    }

    protected static String planText(Activity screen) {
        return Ui.text(screen, R.id.phone_verification);
    }

    /** Taps Pay, and waits for the toast the answer brings (the form's own checks toast at once). */
    protected static String pay(Activity screen) {
        ShadowToast.reset();
        screen.findViewById(R.id.btnSave).performClick();
        Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The Flutterwave card form the screen started answers the screen (the host hands its result back). */
    protected static String cardForm(Activity screen) {
        ShadowToast.reset();
        returnFromStarted(screen);
        Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** How far the stored expiry lies past the stored payment time, in days. */
    protected static double expiryDays() {
        Map<String, Object> vip = subscriber();
        long paid = ((Timestamp) vip.get("paid_timestamp")).toDate().getTime();
        return ((Long) vip.get("expiry_timestamp") - paid) / (double) Dating.DAY;
    }

    /** The VIPPaidSubscribers document of the signed-in user, or null. */
    protected static Map<String, Object> subscriber() {
        return Host.read("VIPPaidSubscribers", UID).getData();
    }

    /**
     * The intent the app restarts into: six seconds after the subscription write the screen
     * restarts the app through ProcessPhoenix.
     */
    protected static Intent restartIntent() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent next = Host.nextStarted();
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", Host.lastRestart().getComponent().getClassName());
        return next;
    }

    /**
     * Pays with the channel answering unpaid and checks nothing was written; then pays again with
     * the channel (Flutterwave) and the server path approving. Returns the failure shown.
     */
    protected String unpaidThenApproved(Activity screen, String serverPath) {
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

    protected static String phoneError(Activity screen) {
        screen.findViewById(R.id.btnSave).performClick();
        return error(screen, R.id.rave_phoneTil);
    }
}
