/*
 * Tests the likes fragment. A subscriber sees the members who liked them, newest first, four per
 * page. The header switches from the no-likes text to "Your liked by ..." when a like arrives
 * while the fragment is shown. A non-VIP sees a subscribe button that leads to WelcomeActivityVIP.
 */
package com.dallatra.bemydatezambia.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.WelcomeActivityVIP;
import com.dallatra.bemydatezambia.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;

import helpers.Dating;
import helpers.Host;
import helpers.Ui;
import helpers.WithStandIns;

public class LikesFragmentTest extends WithStandIns {

    @Before
    public void setUp() {
        Dating.signIn("me", "Man");
        long now = System.currentTimeMillis();
        // Six likes written a minute apart; l1 is the newest, l6 the oldest.
        for (int i = 1; i <= 6; i++) Dating.likedBy("Users/me/Likes", "l" + i, "Liker" + i, now - i * 60000L);
    }

    @Test
    public void subscriberSeesWhoLikedThemNewestFirstFourAtATime() {
        Dating.subscribed("me", 30);
        MainActivity main = Host.launch(MainActivity.class);

        View likes = main.likesFragment.getView();
        RecyclerView deck = likes.findViewById(R.id.card_stack_view);
        assertTrue(Ui.texts(likes).contains("Your liked by ..."));
        assertEquals(4, deck.getAdapter().getItemCount());
        assertTrue(Ui.texts(deck).contains("Liker1, 30"));
        // Four swipes clear the first page. The next page holds the remaining two likes, with
        // Liker5 on top.
        for (int i = 0; i < 4; i++) Dating.dragTopCardUp(deck);
        assertEquals(2, deck.getAdapter().getItemCount());
        assertTrue(Ui.texts(deck).contains("Liker5, 30"));
    }

    @Test
    public void aLikeArrivingAfterNoLikesShowsUnderTheLikedByHeaderAndCanBeSwiped() {
        // Signs in as "you", whose Likes collection is empty, so the fragment starts in its
        // no-likes state.
        Dating.signIn("you", "Man");
        Dating.subscribed("you", 30);
        MainActivity main = Host.launch(MainActivity.class);
        View likes = main.likesFragment.getView();
        RecyclerView deck = likes.findViewById(R.id.card_stack_view);
        assertTrue(Ui.texts(likes).contains("No likes yet  ... "));

        // This like is written after launch, so the header can only change through a live update.
        Dating.likedBy("Users/you/Likes", "l7", "Liker7", System.currentTimeMillis());
        assertTrue(Ui.texts(likes).contains("Your liked by ..."));
        Dating.dragTopCardUp(deck);
        assertTrue(Ui.texts(deck).contains("Liker7, 30"));
    }

    @Test
    public void nonVipSeesSubscribeButtonOpeningTheVipDialog() {
        MainActivity main = Host.launch(MainActivity.class);

        View likes = main.likesFragment.getView();
        // linear_btn, which holds the subscribe button, must be visible for a non-VIP.
        assertEquals(View.VISIBLE, likes.findViewById(R.id.linear_btn).getVisibility());
        likes.findViewById(R.id.subscribe_btn).performClick();
        assertTrue(Ui.dialogs().contains("You need to subscribe for a Daily/Weekly/Monthly package of VIP to view dates that are interested in you and like you."));
        Ui.clickInDialog("Subscribe to VIP");
        assertEquals(WelcomeActivityVIP.class.getName(), Host.nextStarted().getComponent().getClassName());
    }
}
