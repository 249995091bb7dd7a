package com.dallatra.bemydatezambia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.Register_Code;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import helpers.Host;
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
}
