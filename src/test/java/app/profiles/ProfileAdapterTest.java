package app.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.ViewProfile;
import com.dallatra.bemydatezambia.WelcomeActivityVIP;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import helpers.Dating;
import helpers.Host;
import helpers.Ui;
import paymentapi.PaymentApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileAdapterTest {

    private PaymentApiServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startStandIns();
        Dating.signIn("me", "Man");
        Map<String, Object> w1 = Dating.user("w1", "Woman", "Chanda", System.currentTimeMillis());
        w1.put("image_url", photo());
        FirebaseFirestore.getInstance().collection("Users").document("w1").set(w1);
        Map<String, Object> like = new HashMap<>();
        like.put("user_id", "x");
        FirebaseFirestore.getInstance().collection("Users/w1/Likes").document("x").set(like);
        Host.idle();
    }

    /** A photo as the Storage stand-in keeps an upload: a file in the app's files folder. */
    private static String photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "w1.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static View card(MainActivity main) {
        return main.homeFragmentFree.getView().findViewById(R.id.card_stack_view);
    }

    private static int likeIcon(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.user_like_btn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void subscriberSeesTheCardLikesItAndViewsTheProfile() {
        Dating.subscribed("me", 30);
        MainActivity main = Host.launch(MainActivity.class);

        View card = card(main);
        List<String> texts = Ui.texts(card);
        Map<String, Object> w1 = Dating.read("Users", "w1").getData();
        for (String field : new String[]{"reg_phonenumber", "seek", "interests", "about_u", "country"}) {
            assertTrue(field, texts.contains(w1.get(field)));
        }
        assertTrue(texts.contains("Chanda, 30"));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Last Seen: ")));
        assertTrue(texts.contains("1 Likes"));
        ImageView photo = card.findViewById(R.id.profilepic);
        Host.waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.user);
        assertEquals(R.mipmap.action_like_gray, likeIcon(card));

        card.findViewById(R.id.user_like_btn).performClick();
        Host.idle();
        DocumentSnapshot like = Dating.read("Users/w1/Likes", "me");
        assertEquals("me", like.get("user_id"));
        assertEquals("w1", like.get("user_id_me"));
        assertEquals("Me", like.get("name"));
        assertEquals("active", like.get("status"));
        assertTrue(Ui.texts(card).contains("2 Likes"));
        assertEquals(R.mipmap.action_like_accent, likeIcon(card));

        Ui.clickText(card, "View profile");
        Intent view = Dating.nextStarted();
        assertEquals(ViewProfile.class.getName(), view.getComponent().getClassName());
        assertEquals("w1", view.getStringExtra("profile_id"));
        assertEquals("Chanda", view.getStringExtra("name"));
        assertEquals(w1.get("reg_phonenumber"), view.getStringExtra("phonenumber"));
    }

    @Test
    public void nonVipTappingViewMoreOrPhotoGetsUpgradeDialog() {
        MainActivity main = Host.launch(MainActivity.class);
        String upgrade = "This is a Free Account. You need to upgrade to a VIP package to access WhatsApp Phone numbers of all dating profiles. ";

        Ui.clickText(card(main), "View profile");
        assertTrue(Dating.dialogs().contains(upgrade));
        while (Dating.dialogs().contains("Later")) Dating.clickInDialog("Later");
        assertFalse(Dating.dialogs().contains(upgrade));
        card(main).findViewById(R.id.profilepic).performClick();
        Host.idle();
        assertTrue(Dating.dialogs().contains(upgrade));
        assertEquals(null, Dating.nextStarted());
    }
}
