/*
 * Checks MainActivity's return path for a signed-in user. With a Users document, the member is
 * welcomed back, last_login is refreshed and four tabs show. With no Users document, the user is
 * sent to GenderActivity to register.
 */
package com.dallatra.bemydatezambia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.dallatra.bemydatezambia.GenderActivity;
import com.dallatra.bemydatezambia.R;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.Map;

import helpers.Host;
import helpers.Profiles;
import helpers.WithStandIns;

/** A signed-in member coming back to MainActivity. */
public class MainActivityReturnTest extends WithStandIns {

    @Test
    public void registeredMemberWithoutLocalSessionIsWelcomedBackAndLoginRecorded() {
        Map<String, Object> user = Profiles.member("uid1");
        // last_login starts at the epoch (0 ms), so any value written on return is greater than 0.
        user.put("last_login", new Timestamp(new Date(0)));
        Profiles.signIn("uid1", "+447700900123", user);

        Activity main = Host.launch(MainActivity.class);

        assertTrue(ShadowToast.showedToast("Welcome back ..."));
        assertTrue(((Timestamp) Host.read("Users", "uid1").getData().get("last_login")).toDate().getTime() > 0);
        // The tab layout is visible and holds four tabs, the same count a member gets on a normal
        // start.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tablayout).getVisibility());
        assertEquals(4, ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tablayout)).getTabCount());
    }

    @Test
    public void signedInUserWithoutUsersDocumentIsSentToGender() {
        // Only the auth user exists here; no Users document is written for uid2.
        FirebaseAuth.signInForTest("uid2", "+447700900125");
        Host.launch(MainActivity.class);
        assertTrue(Host.follow() instanceof GenderActivity);
    }
}
