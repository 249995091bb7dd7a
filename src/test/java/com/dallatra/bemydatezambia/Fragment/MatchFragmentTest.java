/*
 * Tests the match fragment in the same way as the likes fragment. A subscriber or lifetime VIP
 * sees matches, newest first, four per page. A non-VIP gets a subscribe button that opens the VIP
 * dialog and then WelcomeActivityVIP.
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

public class MatchFragmentTest extends WithStandIns {

    @Before
    public void setUp() {
        Dating.signIn("me", "Man");
        long now = System.currentTimeMillis();
        // Six matches written a minute apart under Users/me/Matches; m1 is the newest.
        for (int i = 1; i <= 6; i++) Dating.likedBy("Users/me/Matches", "m" + i, "Match" + i, now - i * 60000L);
    }

    @Test
    public void subscriberSeesMatchesNewestFirstFourAtATime() {
        Dating.subscribed("me", 30);
        MainActivity main = Host.launch(MainActivity.class);

        View match = main.matchFragment.getView();
        RecyclerView deck = match.findViewById(R.id.card_stack_view);
        assertTrue(Ui.texts(match).contains("You matched with ..."));
        assertEquals(4, deck.getAdapter().getItemCount());
        assertTrue(Ui.texts(deck).contains("Match1, 30"));
        // Four swipes clear the first page. The remaining two matches load next, with Match5 on
        // top.
        for (int i = 0; i < 4; i++) Dating.dragTopCardUp(deck);
        assertEquals(2, deck.getAdapter().getItemCount());
        assertTrue(Ui.texts(deck).contains("Match5, 30"));
    }

    @Test
    public void lifetimeVipSeesMatches() {
        Dating.lifetimeVip("me");
        MainActivity main = Host.launch(MainActivity.class);

        View match = main.matchFragment.getView();
        assertTrue(Ui.texts(match).contains("You matched with ..."));
        assertEquals(4, ((RecyclerView) match.findViewById(R.id.card_stack_view)).getAdapter().getItemCount());
    }

    @Test
    public void nonVipSeesSubscribeButtonOpeningTheVipDialog() {
        MainActivity main = Host.launch(MainActivity.class);

        View match = main.matchFragment.getView();
        assertEquals(View.VISIBLE, match.findViewById(R.id.linear_btn).getVisibility());
        match.findViewById(R.id.subscribe_btn).performClick();
        assertTrue(Ui.dialogs().contains("You need to subscribe for a Daily/Weekly/Monthly package of VIP to view dates that matched with you and liked you back."));
        Ui.clickInDialog("Subscribe to VIP");
        assertEquals(WelcomeActivityVIP.class.getName(), Host.nextStarted().getComponent().getClassName());
    }
}
