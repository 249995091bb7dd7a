package helpers;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The main screen's people: users as Register/RegisterFemale write them, VIPs as the payment screens do. */
public final class Dating {

    private Dating() {
    }

    public static final long DAY = 86400000L;

    /** Signs uid in with its Users document ("Man" or "Woman"). */
    public static void signIn(String uid, String gender) {
        FirebaseAuth.signInForTest(uid, "+260970000001");
        user(uid, gender, "Me", System.currentTimeMillis());
    }

    /** A Users document with the fields Register writes; last_login at the given time. */
    public static Map<String, Object> user(String uid, String gender, String name, long lastLogin) {
        Map<String, Object> user = new HashMap<>();
        user.put("image_url", "");
        user.put("image_thumb", "");
        user.put("name", name);
        user.put("dob", "1/1/1995");
        user.put("age", "30");
        user.put("gender", gender);
        user.put("email", name + "@example.com");
        user.put("phonenumber", "+260971111111");
        user.put("reg_phonenumber", "+26097" + Math.abs(uid.hashCode() % 10000000));
        user.put("district", "");
        user.put("country", "Zambia");
        user.put("seek", "Marriage");
        user.put("color", "Brown");
        user.put("timestamp", FieldValue.serverTimestamp());
        user.put("last_login", new Timestamp(new Date(lastLogin)));
        user.put("user_id", uid);
        user.put("interests", "Music");
        user.put("about_u", "About " + name);
        user.put("status", "active");
        user.put("location", "Lusaka");
        FirebaseFirestore.getInstance().collection("Users").document(uid).set(user);
        Host.idle();
        return user;
    }

    /** A VIPPaidSubscribers document as tap2paypdtnActivityVIP writes it: a plan code (1 month .. 4 day). */
    public static void subscriber(String uid, long planCode) {
        subscriber(uid, planCode, FieldValue.serverTimestamp());
    }

    /** The same, paid at the given time (a Timestamp). */
    public static void subscriber(String uid, long planCode, Object paidAt) {
        Map<String, Object> vip = new HashMap<>();
        vip.put("user_id", uid);
        vip.put("paid_timestamp", paidAt);
        vip.put("status", "active");
        vip.put("last_login", FieldValue.serverTimestamp());
        vip.put("expiry_timestamp", planCode);
        vip.put("days_left", 30);
        FirebaseFirestore.getInstance().collection("VIPPaidSubscribers").document(uid).set(vip);
        Host.idle();
    }

    /** A subscriber as MainActivity leaves the document: its expiry in milliseconds and days_left. */
    public static void subscribed(String uid, int daysLeft) {
        Map<String, Object> vip = new HashMap<>();
        vip.put("user_id", uid);
        vip.put("paid_timestamp", Timestamp.now());
        vip.put("last_login", Timestamp.now());
        vip.put("expiry_timestamp", System.currentTimeMillis() + daysLeft * DAY);
        vip.put("days_left", daysLeft);
        FirebaseFirestore.getInstance().collection("VIPPaidSubscribers").document(uid).set(vip);
        Host.idle();
    }

    /** A lifetime VIP: a VIPPaidUsers document. */
    public static void lifetimeVip(String uid) {
        Map<String, Object> vip = new HashMap<>();
        vip.put("user_id", uid);
        vip.put("paid_timestamp", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance().collection("VIPPaidUsers").document(uid).set(vip);
        Host.idle();
    }


    /** The texts of the dialogs showing now. */
    public static List<String> dialogs() {
        List<String> out = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) out.addAll(Ui.texts(dialog.getWindow().getDecorView()));
        }
        return out;
    }

    /** Clicks the view showing this text in the showing dialogs. */
    public static void clickInDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && Ui.find(dialog.getWindow().getDecorView(), text) != null) {
                Ui.clickText(dialog.getWindow().getDecorView(), text);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("No dialog shows " + text + " in " + dialogs());
    }

    /** The stored document, read as the app reads it. */
    public static DocumentSnapshot read(String collection, String id) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection(collection).document(id).get();
        Host.idle();
        return task.getResult();
    }

    /** The next intent the app started, passing over Dexter's permission screen. */
    public static Intent nextStarted() {
        Intent next;
        do next = Host.nextStarted();
        while (next != null && next.getComponent() != null
                && next.getComponent().getClassName().startsWith("com.karumi.dexter"));
        return next;
    }

    /** A document in Users/{uid}/Likes (or /Matches) with the fields ProfileAdapter writes for a like. */
    public static void likedBy(String collectionPath, String uid, String name, long time) {
        Map<String, Object> like = new HashMap<>();
        like.put("timestamp", new Timestamp(new Date(time)));
        like.put("last_login", new Timestamp(new Date(time)));
        like.put("user_id_me", collectionPath.split("/")[1]);
        like.put("user_id_likes", uid);
        like.put("user_id", uid);
        like.put("age", "30");
        like.put("name", name);
        like.put("location", "Lusaka");
        like.put("district", "");
        like.put("image_url", "");
        like.put("image_thumb", "");
        like.put("about_u", "About " + name);
        like.put("color", "Brown");
        like.put("dob", "1/1/1995");
        like.put("email", name + "@example.com");
        like.put("interests", "Music");
        like.put("seek", "Marriage");
        like.put("reg_phonenumber", "+260972222222");
        like.put("gender", "Woman");
        like.put("phonenumber", "+260971111111");
        like.put("status", "active");
        FirebaseFirestore.getInstance().collection(collectionPath).document(uid).set(like);
        Host.idle();
    }

    /** Drags the top card of a card stack up past its threshold, as a finger does. */
    public static void dragTopCardUp(View deck) {
        float x = deck.getWidth() / 2f, y = deck.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - deck.getHeight() / 4f, 0));
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y - deck.getHeight() / 2f, 0));
        deck.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y - deck.getHeight() / 2f, 0));
        Host.idle();
    }
}
