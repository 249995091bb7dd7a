/*
 * Tests MainActivity's options menu for a signed-in man. Each item is tapped through the menu, and
 * the next started intent is checked, whether a mail, a share chooser, a web link or an app
 * screen. Values read from the support/email document decide whether privacy and terms show. The
 * VIP item's behaviour depends on whether the member is a lifetime VIP or a subscriber.
 */
package com.dallatra.bemydatezambia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.WelcomeActivityVIP;
import com.dallatra.bemydatezambia.WelcomeActivityVIPExtend;
import com.dallatra.bemydatezambia.tap2paypdtnActivityKeCard1;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import helpers.Dating;
import helpers.Host;
import helpers.WithStandIns;

public class MainActivityMenuTest extends WithStandIns {

    @Before
    public void setUp() {
        Dating.signIn("uid1", "Man");
    }

    /**
     * Performs the item's action and runs the main looper so queued work finishes, then returns
     * the intent that the action started.
     */
    private static Intent tap(MainActivity main, int item) {
        main.optionsMenu.performIdentifierAction(item, 0);
        Host.idle();
        return Host.nextStarted();
    }

    @Test
    public void menuItemsOpenTheirLinksAndScreens() {
        MainActivity main = Host.launch(MainActivity.class);

        Intent mail = tap(main, R.id.action_contact_us);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The @ in the mail address is expected percent-encoded as %40 in the mailto Uri.
        assertEquals(Uri.parse("mailto:support%40example.com"), mail.getData());
        Intent share = tap(main, R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and that intent's text must
        // carry the app link.
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.com/app"));
        assertEquals("https://example.com/privacy", tap(main, R.id.app_privacy).getDataString());
        assertEquals("https://example.com/terms", tap(main, R.id.app_tos).getDataString());
        // The rate item and the join-group item both open the same group link.
        assertEquals("https://example.com/facebook-group", tap(main, R.id.action_rate).getDataString());
        assertEquals("https://example.com/facebook-group", tap(main, R.id.action_join_fb_group).getDataString());
        Intent telegram = tap(main, R.id.action_subscribe_telegram);
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("https://example.com/telegram-channel", telegram.getDataString());
        assertEquals(tap2paypdtnActivityKeCard1.class.getName(), tap(main, R.id.action_donate).getComponent().getClassName());
        assertEquals(WelcomeActivityVIP.class.getName(), tap(main, R.id.action_vip_status).getComponent().getClassName());
        assertEquals(ViewUserProfile.class.getName(), tap(main, R.id.action_profile).getComponent().getClassName());
        // Reset starts a new MainActivity and finishes the current one.
        assertEquals(MainActivity.class.getName(), tap(main, R.id.action_reset).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void privacyAndTermsHiddenWhenStatusIsFalse() {
        Map<String, Object> email = new HashMap<>();
        email.put("email", "support@example.com");
        // A privacy_policy_status of the string "false" hides the privacy and terms items. Share
        // stays visible, so only those two items follow the flag.
        email.put("privacy_policy_status", "false");
        Host.write("support", "email", email);

        MainActivity main = Host.launch(MainActivity.class);

        assertFalse(main.optionsMenu.findItem(R.id.app_privacy).isVisible());
        assertFalse(main.optionsMenu.findItem(R.id.app_tos).isVisible());
        assertTrue(main.optionsMenu.findItem(R.id.action_share).isVisible());
    }

    @Test
    public void vipStatusFollowsTheKindOfVip() {
        Dating.lifetimeVip("uid1");
        MainActivity main = Host.launch(MainActivity.class);
        tap(main, R.id.action_vip_status);
        // For a lifetime VIP, the VIP item only shows a toast.
        assertEquals("Your a VIP member", ShadowToast.getTextOfLatestToast());

        Dating.signIn("uid2", "Man");
        Dating.subscriber("uid2", 1);
        // A subscriber's launch restarts MainActivity, so the test follows to the new instance
        // before tapping. Plan 1 leads to the extension screen.
        Host.launch(MainActivity.class);
        main = (MainActivity) Host.follow();
        assertEquals(WelcomeActivityVIPExtend.class.getName(), tap(main, R.id.action_vip_status).getComponent().getClassName());
    }
}
