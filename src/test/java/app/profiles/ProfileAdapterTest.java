/*
 * Tests the profile cards in MainActivity's free home fragment. Card texts come from the member's
 * Users document. The like button writes a like into the liked member's Likes collection and
 * updates the count and the icon. "View profile" starts ViewProfile with the member's extras. A
 * non-VIP gets an upgrade dialog instead of the profile.
 */
package app.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.ViewProfile;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import helpers.Dating;
import helpers.Host;
import helpers.Ui;
import helpers.WithStandIns;

public class ProfileAdapterTest extends WithStandIns {

    @Before
    public void setUp() {
        Dating.signIn("me", "Man");
        Dating.user("w1", "Woman", "Chanda", System.currentTimeMillis()); // with a photo and thumb uploaded
        // An existing like from "x" makes w1's card start at "1 Likes", so the test's own like
        // must raise it to "2 Likes".
        Host.write("Users/w1/Likes", "x", Map.of("user_id", "x"));
    }

    private static View card(MainActivity main) {
        return main.homeFragmentFree.getView().findViewById(R.id.card_stack_view);
    }

    /**
     * Returns the resource id that the like icon's drawable was created from, so the gray and
     * accent states can be compared.
     */
    private static int likeIcon(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.user_like_btn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void subscriberSeesTheCardLikesItAndViewsTheProfile() {
        Dating.subscribed("me", 30);
        MainActivity main = Host.launch(MainActivity.class);

        View card = card(main);
        List<String> texts = Ui.texts(card);
        Map<String, Object> w1 = Host.read("Users", "w1").getData();
        // Each listed field of w1's stored document must appear exactly as a text on the card.
        for (String field : new String[]{"reg_phonenumber", "seek", "interests", "about_u", "country"}) {
            assertTrue(field, texts.contains(w1.get(field)));
        }
        assertTrue(texts.contains("Chanda, 30"));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Last Seen: ")));
        assertTrue(texts.contains("1 Likes"));
        ImageView photo = card.findViewById(R.id.profilepic);
        // The photo loads asynchronously; the wait ends once the drawable is a bitmap not built
        // from the R.drawable.user placeholder.
        Host.waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.user);
        assertEquals(R.mipmap.action_like_gray, likeIcon(card));

        card.findViewById(R.id.user_like_btn).performClick();
        Host.idle();
        // The like is stored under the liker's id "me" in w1's Likes; user_id_me holds the liked
        // member's id.
        DocumentSnapshot like = Host.read("Users/w1/Likes", "me");
        assertEquals("me", like.get("user_id"));
        assertEquals("w1", like.get("user_id_me"));
        assertEquals("Me", like.get("name"));
        assertEquals("active", like.get("status"));
        assertTrue(Ui.texts(card).contains("2 Likes"));
        assertEquals(R.mipmap.action_like_accent, likeIcon(card));

        Ui.clickText(card, "View profile");
        Intent view = Host.nextStarted();
        assertEquals(ViewProfile.class.getName(), view.getComponent().getClassName());
        assertEquals("w1", view.getStringExtra("profile_id"));
        assertEquals("Chanda", view.getStringExtra("name"));
        assertEquals(w1.get("reg_phonenumber"), view.getStringExtra("phonenumber"));
    }

    @Test
    public void likeOnACardIsNotDecidedByASwipedCardsLike() {
        Dating.subscribed("me", 30);
        Dating.user("w2", "Woman", "Bupe", System.currentTimeMillis() - 3600000L);
        MainActivity main = Host.launch(MainActivity.class);
        View card = card(main);
        assertTrue(Ui.texts(card).contains("Chanda, 30"));

        Dating.dragTopCardUp(card);
        Host.write("Users/w1/Likes", "me", Map.of("user_id", "me")); // liked on another screen
        card.findViewById(R.id.user_like_btn).performClick();
        Host.idle();
        assertEquals("w2", Host.read("Users/w2/Likes", "me").get("user_id_me"));
    }

    @Test
    public void nonVipTappingViewMoreOrPhotoGetsUpgradeDialog() {
        MainActivity main = Host.launch(MainActivity.class);
        String upgrade = "This is a Free Account. You need to upgrade to a VIP package to access WhatsApp Phone numbers of all dating profiles. ";

        Ui.clickText(card(main), "View profile");
        assertTrue(Ui.dialogs().contains(upgrade));
        while (Ui.dialogs().contains("Later")) Ui.clickInDialog("Later");
        assertFalse(Ui.dialogs().contains(upgrade));
        card(main).findViewById(R.id.profilepic).performClick();
        Host.idle();
        assertTrue(Ui.dialogs().contains(upgrade));
        // Tapping the photo as a non-VIP must start no activity.
        assertEquals(null, Host.nextStarted());
    }
}
