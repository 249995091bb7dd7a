/*
 * Tests the search fragment. The form picks what the member seeks and an age range. For a VIP,
 * results show as cards that replace the form's scrollview, and both back and reset return to the
 * form. Missing input, a bad age range and an empty result each give a toast. A second search
 * starts at its own first result. Live changes to members do not reopen or close the views. A
 * non-VIP gets the subscribe dialog and stays on the form.
 */
package com.dallatra.bemydatezambia.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.ui.MainActivity;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import helpers.Dating;
import helpers.Host;
import helpers.Profiles;
import helpers.Ui;
import helpers.WithStandIns;

public class SearchFragmentTest extends WithStandIns {

    @Before
    public void setUp() {
        Dating.signIn("me", "Man");
        long now = System.currentTimeMillis();
        // w1 logged in an hour before w2, so Bupe is the first result and Chanda the second.
        Dating.user("w1", "Woman", "Chanda", now - 3600000L);
        Dating.user("w2", "Woman", "Bupe", now);
        Dating.user("m1", "Man", "Mulenga", now);
    }

    private static View search(MainActivity main) {
        return main.searchFragment.getView();
    }

    /**
     * Passing null for seek leaves the spinner unchosen, which the validation test relies on.
     */
    private static void searchFor(MainActivity main, String seek, int from, int to) {
        View form = search(main);
        if (seek != null) Ui.choose(form.findViewById(R.id.searchSeek), seek);
        ((NumberPicker) form.findViewById(R.id.number_picker_from)).setValue(from);
        ((NumberPicker) form.findViewById(R.id.number_picker_to)).setValue(to);
        Ui.clickText(form, "Search");
        Host.idle();
    }

    private static int shown(MainActivity main, int id) {
        return search(main).findViewById(id).getVisibility();
    }

    @Test
    public void vipFindsDatesAsCardsAndGoesBackToTheForm() {
        Dating.lifetimeVip("me");
        MainActivity main = Host.launch(MainActivity.class);

        searchFor(main, "Marriage", 18, 30);

        assertTrue(Ui.texts(search(main)).contains("Dates Found .."));
        assertTrue(Ui.texts(search(main).findViewById(R.id.card_stack_view)).contains("Bupe, 30"));
        assertEquals(View.GONE, shown(main, R.id.scrollview));
        search(main).findViewById(R.id.search_back).performClick();
        assertEquals(View.VISIBLE, shown(main, R.id.scrollview));
        assertEquals(View.GONE, shown(main, R.id.card_stack_view));

        // Searching again with the unchanged form must bring the cards back.
        Ui.clickText(search(main), "Search");
        Host.idle();
        assertEquals(View.VISIBLE, shown(main, R.id.card_stack_view));
        search(main).findViewById(R.id.resetdates).performClick();
        assertEquals(View.VISIBLE, shown(main, R.id.scrollview));
        assertEquals(View.GONE, shown(main, R.id.card_stack_view));
    }

    @Test
    public void aSecondSearchShowsItsFirstResult() {
        Dating.lifetimeVip("me");
        Map<String, Object> w3 = Profiles.member("w3", "Woman", "Thandiwe", System.currentTimeMillis());
        w3.put("seek", "Friendship");
        w3.put("age", "35");
        Profiles.save("w3", w3);
        MainActivity main = Host.launch(MainActivity.class);
        searchFor(main, "Marriage", 18, 30);
        search(main).findViewById(R.id.playdate).performClick();
        Host.idle();
        assertTrue(Ui.texts(search(main).findViewById(R.id.card_stack_view)).contains("Chanda, 30"));

        search(main).findViewById(R.id.search_back).performClick();
        searchFor(main, "Friendship", 20, 35);

        assertTrue(Ui.texts(search(main).findViewById(R.id.card_stack_view)).contains("Thandiwe, 35"));
    }

    @Test
    public void liveChangesToShownMembersLeaveTheCardsAndTheForm() {
        Dating.lifetimeVip("me");
        MainActivity main = Host.launch(MainActivity.class);
        searchFor(main, "Marriage", 18, 30);

        Dating.user("w2", "Woman", "Bupe", System.currentTimeMillis());
        assertTrue(Ui.texts(search(main).findViewById(R.id.card_stack_view)).contains("Bupe, 30"));
        assertNotEquals("No Search Results found", ShadowToast.getTextOfLatestToast());
        search(main).findViewById(R.id.search_back).performClick();
        Dating.user("w1", "Woman", "Chanda", System.currentTimeMillis());
        assertEquals(View.VISIBLE, shown(main, R.id.scrollview));
        assertEquals(View.GONE, shown(main, R.id.card_stack_view));
    }

    @Test
    public void vipSearchNeedsSeekAndLowerStartAgeAndSaysWhenNothingIsFound() {
        Dating.lifetimeVip("me");
        MainActivity main = Host.launch(MainActivity.class);

        searchFor(main, null, 18, 30);
        assertEquals("Select What you Seek", ShadowToast.getTextOfLatestToast());
        searchFor(main, "Marriage", 30, 30);
        assertEquals("First/Start Age has to be lower", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, shown(main, R.id.scrollview));
        searchFor(main, "Friendship", 18, 30);
        assertEquals("No Search Results found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, shown(main, R.id.scrollview));
        assertEquals(View.GONE, shown(main, R.id.card_stack_view));
    }

    @Test
    public void nonVipGetsTheSubscribeDialog() {
        MainActivity main = Host.launch(MainActivity.class);

        searchFor(main, "Marriage", 18, 30);

        assertTrue(Ui.dialogs().contains("You need to subscribe for a Daily/Weekly/Monthly package of VIP to enable our Search Functionality "));
        assertEquals(View.VISIBLE, shown(main, R.id.scrollview));
    }
}
