/*
 * Tests the deck in the free home fragment. A VIP gets active women in the time window, newest
 * first, eight per page. Paging works on both first and returning visits. A VIP with no women is
 * not left behind a wait dialog. A non-VIP gets the subscription dialog and a free-limit notice.
 * Reset and home restart the app through ProcessPhoenix. A ripple count read from
 * payments/constants triggers a "Limit Reached" dialog.
 */
package com.dallatra.bemydatezambia.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.WelcomeActivityVIP;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import helpers.Dating;
import helpers.Host;
import helpers.Profiles;
import helpers.Ui;
import helpers.WithStandIns;

public class HomeFragmentNewAlgoFreeTest extends WithStandIns {

    @Before
    public void setUp() {
        Dating.signIn("me", "Man");
    }

    /** Ten women who logged in one to ten hours ago, w1 the latest. */
    private static void tenWomen() {
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 10; i++) Dating.user("w" + i, "Woman", "Woman" + i, now - i * 3600000L);
    }

    private static View home(MainActivity main) {
        return main.homeFragmentFree.getView();
    }

    private static List<String> topCard(MainActivity main) {
        return Ui.texts(home(main).findViewById(R.id.card_stack_view));
    }

    private static void click(MainActivity main, int id) {
        home(main).findViewById(id).performClick();
        Host.idle();
    }

    @Test
    public void vipSeesActiveWomenInWindowNewestFirstEightAtATime() {
        Dating.lifetimeVip("me");
        tenWomen();
        Dating.user("m1", "Man", "Man1", System.currentTimeMillis());
        Dating.user("old", "Woman", "Old", System.currentTimeMillis() - 60 * Dating.DAY);
        Map<String, Object> off = Dating.user("off", "Woman", "Off", System.currentTimeMillis());
        off.put("status", "deactivated");
        Profiles.save("off", off);
        Host.launch(MainActivity.class); // the first visit marks the user as coming back

        // The second launch is a returning visit.
        MainActivity main = Host.launch(MainActivity.class);

        assertTrue(Ui.texts(home(main)).contains("Women Available: 1,500"));
        RecyclerView deck = home(main).findViewById(R.id.card_stack_view);
        // The first page holds 8 of the 10 eligible women.
        assertEquals(8, deck.getAdapter().getItemCount());
        assertTrue(topCard(main).contains("Woman1, 30"));
        click(main, R.id.playdate);
        assertTrue(topCard(main).contains("Woman2, 30"));
        click(main, R.id.rewinddate);
        assertTrue(topCard(main).contains("Woman1, 30"));
        // From Woman1 on top, eight forward clicks pass Woman1 through Woman8 and end the first
        // page. The next page holds the remaining two, with Woman9 on top.
        for (int i = 0; i < 8; i++) click(main, R.id.playdate);
        assertEquals(2, deck.getAdapter().getItemCount());
        assertTrue(topCard(main).contains("Woman9, 30"));
        assertFalse(Ui.dialogs().contains("VIP Subscription"));
    }

    @Test
    public void vipOnFirstVisitPagesOnToTheWomenNotYetShown() {
        Dating.lifetimeVip("me");
        tenWomen();
        MainActivity main = Host.launch(MainActivity.class);

        assertTrue(topCard(main).contains("Woman1, 30"));
        for (int i = 0; i < 8; i++) click(main, R.id.playdate);
        assertEquals(2, ((RecyclerView) home(main).findViewById(R.id.card_stack_view)).getAdapter().getItemCount());
        assertTrue(topCard(main).contains("Woman9, 30"));
    }

    @Test
    public void subscriberOnFirstVisitPagesOnToTheWomenNotYetShown() {
        Dating.subscribed("me", 1);
        tenWomen();
        MainActivity main = Host.launch(MainActivity.class);

        assertTrue(topCard(main).contains("Woman1, 30"));
        for (int i = 0; i < 8; i++) click(main, R.id.playdate);
        assertEquals(2, ((RecyclerView) home(main).findViewById(R.id.card_stack_view)).getAdapter().getItemCount());
        assertTrue(topCard(main).contains("Woman9, 30"));
    }

    @Test
    public void vipWithNoWomenInWindowIsNotLeftBehindTheWaitOverlay() {
        Dating.lifetimeVip("me");
        Host.launch(MainActivity.class);

        assertFalse(Ui.dialogs().contains("Please Wait ... "));
    }

    @Test
    public void nonVipGetsSubscriptionDialogAndResetShowsFreeLimit() {
        tenWomen();
        MainActivity main = Host.launch(MainActivity.class);

        assertTrue(Ui.dialogs().contains("VIP Subscription"));
        Ui.clickInDialog("Upgrade");
        assertEquals(WelcomeActivityVIP.class.getName(), Host.nextStarted().getComponent().getClassName());
        Ui.clickInDialog("Later");
        assertFalse(Ui.dialogs().contains("VIP Subscription"));

        click(main, R.id.resetdates);
        assertTrue(Ui.dialogs().stream().anyMatch(t -> t.contains("only give you access to 8 latest")));
        assertEquals(null, Host.nextStarted());
    }

    @Test
    public void vipResetAndHomeButtonRestartThroughProcessPhoenix() {
        Dating.lifetimeVip("me");
        MainActivity main = Host.launch(MainActivity.class);

        click(main, R.id.resetdates);
        Host.nextStarted();
        assertEquals(ProcessPhoenix.class.getName(), Host.lastRestart().getComponent().getClassName());
        click(main, R.id.gohome);
        Host.nextStarted();
        assertEquals(ProcessPhoenix.class.getName(), Host.lastRestart().getComponent().getClassName());
    }

    @Test
    public void levelLimitShowsLimitReachedAtItsCount() {
        Map<String, Object> constants = Host.read("payments", "constants").getData();
        constants.put("levelone_ripple_count", 2);
        Host.write("payments", "constants", constants);
        Dating.subscribed("me", 1);
        tenWomen();
        Host.launch(MainActivity.class);
        // The second launch makes this a returning visit, like the first VIP test.
        MainActivity main = Host.launch(MainActivity.class);

        for (int i = 0; i < 8; i++) click(main, R.id.playdate);
        assertFalse(Ui.dialogs().contains("Limit Reached"));
        for (int i = 0; i < 2; i++) click(main, R.id.playdate);
        assertTrue(Ui.dialogs().contains("Limit Reached"));
    }
}
