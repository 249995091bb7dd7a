package helpers;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The main screen's people: users as Register/RegisterFemale write them, VIPs as the payment screens do. */
public final class Dating {

    private Dating() {
    }

    public static final long DAY = 86400000L;

    /** Signs uid in with its Users document ("Man" or "Woman"). */
    public static void signIn(String uid, String gender) {
        Profiles.signIn(uid, "+260970000001", Profiles.member(uid, gender, "Me", System.currentTimeMillis()));
    }

    /** Stores a member's Users document (as Register writes it), last_login at the given time. */
    public static Map<String, Object> user(String uid, String gender, String name, long lastLogin) {
        Map<String, Object> user = Profiles.member(uid, gender, name, lastLogin);
        Profiles.save(uid, user);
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
        Host.write("VIPPaidSubscribers", uid, vip);
    }

    /** A subscriber as MainActivity leaves the document: paid four days ago, its expiry in milliseconds and days_left. */
    public static void subscribed(String uid, long daysLeft) {
        long now = System.currentTimeMillis();
        Map<String, Object> vip = new HashMap<>();
        vip.put("user_id", uid);
        vip.put("paid_timestamp", new Timestamp(new Date(now - 4 * DAY)));
        vip.put("last_login", new Timestamp(new Date(now)));
        vip.put("expiry_timestamp", now + daysLeft * DAY);
        vip.put("days_left", daysLeft);
        vip.put("status", "active");
        Host.write("VIPPaidSubscribers", uid, vip);
    }

    /** A lifetime VIP: a VIPPaidUsers document. */
    public static void lifetimeVip(String uid) {
        Map<String, Object> vip = new HashMap<>();
        vip.put("user_id", uid);
        vip.put("paid_timestamp", FieldValue.serverTimestamp());
        Host.write("VIPPaidUsers", uid, vip);
    }

    /** A document in Users/{uid}/Likes (or /Matches) with the fields ProfileAdapter writes for a like. */
    public static void likedBy(String collectionPath, String uid, String name, long time) {
        Map<String, Object> like = Profiles.member(uid, "Woman", name, time);
        like.put("timestamp", new Timestamp(new Date(time)));
        like.put("user_id_me", collectionPath.split("/")[1]);
        like.put("user_id_likes", uid);
        Host.write(collectionPath, uid, like);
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
