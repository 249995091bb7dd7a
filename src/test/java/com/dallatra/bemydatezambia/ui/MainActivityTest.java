package com.dallatra.bemydatezambia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import helpers.Dating;
import helpers.Host;
import helpers.Ui;
import paymentapi.PaymentApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private PaymentApiServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startStandIns();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signedOutStartLeadsToRegisterCode() {
        Host.launch(MainActivity.class);

        assertTrue(Host.follow() instanceof Register_Code);
    }

    @Test
    public void signedInUserWithUsersDocumentGetsFourTabs() {
        FirebaseAuth.signInForTest("uid1", "+260971234567");
        Map<String, Object> user = new HashMap<>();
        user.put("user_id", "uid1");
        user.put("name", "Mwila");
        user.put("gender", "Man");
        FirebaseFirestore.getInstance().collection("Users").document("uid1").set(user);
        Host.idle();

        Activity main = Host.launch(MainActivity.class);

        TabLayout tabs = main.findViewById(R.id.tablayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertEquals(List.of("HOME", "SEARCH", "LIKES", "MATCH"), titles);
    }

    private static List<String> tabTitles(Activity main) {
        TabLayout tabs = main.findViewById(R.id.tablayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    @Test
    public void demoAccountGetsHomeLikesMatchWithDemoHome() {
        Dating.signIn("tIjuY2PsLodQqT0CHpq1tm2NAg02", "Man");

        MainActivity main = Host.launch(MainActivity.class);

        assertEquals(List.of("HOME", "LIKES", "MATCH"), tabTitles(main));
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(0) instanceof HomeFragmentNewAlgoDemo);
        assertFalse(main.optionsMenu.findItem(R.id.action_vip_status).isVisible());
    }

    @Test
    public void bannerShowsAndVerifyingClosesOnceUsersDocumentIsFound() {
        Dating.signIn("uid1", "Man");

        MainActivity main = Host.launch(MainActivity.class);

        assertTrue(main.findViewById(R.id.adView) instanceof AdView);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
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
        MainActivity restarted = (MainActivity) Host.follow();

        DocumentSnapshot vip = Dating.read("VIPPaidSubscribers", "uid1");
        long paid = vip.getTimestamp("paid_timestamp").toDate().getTime();
        assertEquals(paid + 7 * Dating.DAY, vip.get("expiry_timestamp"));
        assertEquals(7L, vip.get("days_left"));
        assertTrue(restarted.fragmentArgs.getBoolean("isVIPx"));
        assertTrue(restarted.homeFragmentFree.getArguments().getBoolean("isVIPx"));
    }

    @Test
    public void expiredSubscriptionGetsNegativeDaysAndNoVipTabs() {
        Dating.signIn("uid1", "Man");
        Dating.subscriber("uid1", 1, new Timestamp(new Date(System.currentTimeMillis() - 40 * Dating.DAY)));

        Host.launch(MainActivity.class);
        MainActivity restarted = (MainActivity) Host.follow();

        assertEquals(-10L, Dating.read("VIPPaidSubscribers", "uid1").get("days_left"));
        assertFalse(restarted.homeFragmentFree.getArguments().getBoolean("isVIPx"));
    }

    @Test
    public void forcedUpdateDialogOnlyForNewerVersion() {
        Dating.signIn("uid1", "Man");
        FirebaseRemoteConfig.publish("latest_app_version", 1);
        Host.launch(MainActivity.class);
        assertFalse(Dating.dialogs().contains("New version available"));

        FirebaseRemoteConfig.reset();
        FirebaseRemoteConfig.publish("latest_app_version", 2);
        FirebaseRemoteConfig.publish("force_update_store_url", "https://example.com/store");
        Host.launch(MainActivity.class);
        Dating.clickInDialog("Update");
        assertEquals(Uri.parse("https://example.com/store"), Dating.nextStarted().getData());

        MainActivity main = Host.launch(MainActivity.class);
        Dating.clickInDialog("No, thanks");
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineEachScreenShowsNoInternet() {
        Dating.signIn("uid1", "Man");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Host.launch(MainActivity.class);

        // MainActivity, then HOME, SEARCH, LIKES and MATCH
        assertEquals(5, Collections.frequency(Dating.dialogs(), "No Internet"));
    }
}
