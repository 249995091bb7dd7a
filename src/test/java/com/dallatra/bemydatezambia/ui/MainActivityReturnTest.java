package com.dallatra.bemydatezambia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.dallatra.bemydatezambia.GenderActivity;
import com.dallatra.bemydatezambia.R;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import helpers.Host;
import helpers.RegistrationForm;
import paymentapi.PaymentApiServer;

/** A signed-in member coming back to MainActivity (issue 7, job 7). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityReturnTest {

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
    public void registeredMemberWithoutLocalSessionIsWelcomedBackAndLoginRecorded() {
        FirebaseAuth.signInForTest("uid1", "+447700900123");
        Map<String, Object> user = new HashMap<>();
        user.put("user_id", "uid1");
        user.put("name", "Mwila");
        user.put("gender", "Man");
        user.put("last_login", new Timestamp(new Date(0)));
        FirebaseFirestore.getInstance().collection("Users").document("uid1").set(user);
        Host.idle();

        Activity main = Host.launch(MainActivity.class);

        assertTrue(ShadowToast.showedToast("Welcome back ..."));
        assertTrue(((Timestamp) RegistrationForm.document("Users", "uid1").get("last_login")).toDate().getTime() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tablayout).getVisibility());
        assertEquals(4, ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tablayout)).getTabCount());
    }

    @Test
    public void signedInUserWithoutUsersDocumentIsSentToGender() {
        FirebaseAuth.signInForTest("uid2", "+447700900125");
        Host.launch(MainActivity.class);
        assertTrue(Host.follow() instanceof GenderActivity);
    }
}
