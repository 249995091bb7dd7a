package helpers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.dallatra.bemydatezambia.R;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Members' profiles for tests: signing in, Users documents, photos, picking a photo, and whether one is shown. */
public final class Profiles {

    private Profiles() {
    }

    /** A small PNG in the app's cache, as the file Uri a download URL or a picked image is. */
    public static Uri photo(String name) {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try {
            ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return Uri.fromFile(file);
    }

    /** A member's Users document as Register writes it (photo and thumb uploaded first). */
    public static Map<String, Object> member(String uid) {
        Map<String, Object> user = new HashMap<>();
        user.put("image_url", photo("photo").toString());
        user.put("image_thumb", photo("thumb").toString());
        user.put("name", "Mwila");
        user.put("dob", "1998-5-14");
        user.put("age", "27");
        user.put("gender", "Man");
        user.put("email", "mwila@example.com");
        user.put("phonenumber", "0961234567");
        user.put("reg_phonenumber", "+260977000001");
        user.put("district", "");
        user.put("country", "Zambia");
        user.put("seek", "Marriage");
        user.put("color", "Brown skinned");
        user.put("timestamp", FieldValue.serverTimestamp());
        user.put("last_login", FieldValue.serverTimestamp());
        user.put("user_id", uid);
        user.put("interests", "Football");
        user.put("about_u", "Honest");
        user.put("status", "active");
        user.put("location", "Kabulonga");
        return user;
    }

    /** Another member as Register writes one: this name and gender, aged 30, last seen then, a number of their own. */
    public static Map<String, Object> member(String uid, String gender, String name, long lastLogin) {
        Map<String, Object> user = member(uid);
        user.put("name", name);
        user.put("gender", gender);
        user.put("age", "30");
        user.put("reg_phonenumber", "+26097" + Math.abs(uid.hashCode() % 10000000));
        user.put("last_login", new Timestamp(new Date(lastLogin)));
        return user;
    }

    /** Signs uid in with this phone number, its Users document stored. */
    public static void signIn(String uid, String phone, Map<String, Object> user) {
        FirebaseAuth.signInForTest(uid, phone);
        save(uid, user);
    }

    public static void save(String uid, Map<String, Object> user) {
        Host.write("Users", uid, user);
    }

    /**
     * Grants the storage permissions, taps the view that picks a photo, answers the
     * system picker with this image, and hands the picker's result back to the screen.
     */
    public static void pickPhoto(Activity screen, int viewId, Uri image) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        screen.findViewById(viewId).performClick();
        Host.idle();
        answerPicker(screen, image);
    }

    /** Runs the photo picker the screen started: the gallery answers with the image, the screen gets the picker's result. */
    public static void answerPicker(Activity screen, Uri image) {
        Intent started = Host.nextStarted();
        Activity picker = Host.launch(started);
        Intent gallery = Host.nextStarted();
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));
        shadowOf(screen).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.idle();
    }

    public static boolean showsPhoto(ImageView view) {
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.user;
    }
}
