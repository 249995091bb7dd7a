/*
 * Tests how MainActivity sets itself up for different users. Signed out, it goes to Register_Code.
 * A member with a Users document gets four tabs, and the demo uid gets three tabs with a demo
 * home. It also covers the banner and the verifying dialog, turning a subscriber's plan code into
 * an expiry and days left, the forced-update dialog driven by remote config, and the no-internet
 * dialogs.
 */
package com.dallatra.bemydatezambia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dallatra.bemydatezambia.Fragment.HomeFragmentNewAlgoDemo;

import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.Register_Code;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import helpers.Dating;
import helpers.Host;
import helpers.Profiles;
import helpers.Ui;
import helpers.WithStandIns;

public class MainActivityTest extends WithStandIns {

    @Test
    public void signedOutStartLeadsToRegisterCode() {
        Host.launch(MainActivity.class);

        assertTrue(Host.follow() instanceof Register_Code);
    }

    @Test
    public void signedInUserWithUsersDocumentGetsFourTabs() {
        Profiles.signIn("uid1", "+260971234567", Profiles.member("uid1"));

        Activity main = Host.launch(MainActivity.class);

        assertEquals(List.of("HOME", "SEARCH", "LIKES", "MATCH"), tabTitles(main));
    }

    /**
     * Reads each tab's title in order, for comparing with an expected list.
     */
    private static List<String> tabTitles(Activity main) {
        TabLayout tabs = main.findViewById(R.id.tablayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    @Test
    public void demoAccountGetsHomeLikesMatchWithDemoHome() {
        // The demo layout is keyed on this fixed uid.
        Dating.signIn("tIjuY2PsLodQqT0CHpq1tm2NAg02", "Man");

        MainActivity main = Host.launch(MainActivity.class);

        assertEquals(List.of("HOME", "LIKES", "MATCH"), tabTitles(main));
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Item 0 of the pager is the home fragment, and for this uid it must be the demo version;
        // the VIP status item is also hidden.
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(0) instanceof HomeFragmentNewAlgoDemo);
        assertFalse(main.optionsMenu.findItem(R.id.action_vip_status).isVisible());
    }

    @Test
    public void bannerShowsAndVerifyingClosesOnceUsersDocumentIsFound() {
        Dating.signIn("uid1", "Man");

        MainActivity main = Host.launch(MainActivity.class);

        assertTrue(main.findViewById(R.id.adView) instanceof AdView);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        // The verifying dialog was shown at launch. It must be closed once the Users document is
        // found, and the activity must not finish.
        Dialog verifying = ShadowDialog.getShownDialogs().stream()
                .filter(d -> Ui.texts(d.getWindow().getDecorView()).contains("Verifying ... ")).findFirst().get();
        assertFalse(verifying.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void subscribersPlanCodeBecomesExpiryAndDaysLeft() {
        Dating.signIn("uid1", "Man");
        Dating.subscriber("uid1", 2);

        Host.launch(MainActivity.class);
        // For a subscriber, MainActivity restarts itself, so the assertions run on the follow-on
        // instance.
        MainActivity restarted = (MainActivity) Host.follow();

        DocumentSnapshot vip = Host.read("VIPPaidSubscribers", "uid1");
        long paid = vip.getTimestamp("paid_timestamp").toDate().getTime();
        // Plan code 2 gives 7 days: expiry_timestamp is paid_timestamp plus 7 × DAY in
        // milliseconds, and days_left is 7 on the day of payment. The restarted activity passes
        // isVIPx true to its fragments.
        assertEquals(paid + 7 * Dating.DAY, vip.get("expiry_timestamp"));
        assertEquals(7L, vip.get("days_left"));
        assertTrue(restarted.fragmentArgs.getBoolean("isVIPx"));
        assertTrue(restarted.homeFragmentFree.getArguments().getBoolean("isVIPx"));
    }

    @Test
    public void expiredSubscriptionGetsNegativeDaysAndNoVipTabs() {
        Dating.signIn("uid1", "Man");
        // Paid 40 days ago on plan 1, days_left comes out as −10, which fits a 30-day plan (30 −
        // 40). isVIPx is false, so the tabs get no VIP view.
        Dating.subscriber("uid1", 1, new Timestamp(new Date(System.currentTimeMillis() - 40 * Dating.DAY)));

        Host.launch(MainActivity.class);
        MainActivity restarted = (MainActivity) Host.follow();

        assertEquals(-10L, Host.read("VIPPaidSubscribers", "uid1").get("days_left"));
        assertFalse(restarted.homeFragmentFree.getArguments().getBoolean("isVIPx"));
    }

    @Test
    public void forcedUpdateDialogOnlyForNewerVersion() {
        Dating.signIn("uid1", "Man");
        // A published latest version of 1 is not newer than the installed app, so no dialog shows.
        FirebaseRemoteConfig.publish("latest_app_version", 1);
        Host.launch(MainActivity.class);
        assertFalse(Ui.dialogs().contains("New version available"));

        // The config is reset so the first published value does not carry over. With version 2,
        // Update opens the store URL, and "No, thanks" finishes the activity.
        FirebaseRemoteConfig.reset();
        FirebaseRemoteConfig.publish("latest_app_version", 2);
        FirebaseRemoteConfig.publish("force_update_store_url", "https://example.com/store");
        Host.launch(MainActivity.class);
        Ui.clickInDialog("Update");
        assertEquals(Uri.parse("https://example.com/store"), Host.nextStarted().getData());

        MainActivity main = Host.launch(MainActivity.class);
        Ui.clickInDialog("No, thanks");
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineEachScreenShowsNoInternet() {
        Dating.signIn("uid1", "Man");
        // Going offline before launch makes every screen's connection check fail, so each one
        // raises its own dialog.
        Host.offline();

        Host.launch(MainActivity.class);

        // MainActivity, then HOME, SEARCH, LIKES and MATCH
        assertEquals(5, Collections.frequency(Ui.dialogs(), "No Internet"));
    }
}
