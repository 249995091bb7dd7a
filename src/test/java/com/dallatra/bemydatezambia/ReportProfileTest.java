package com.dallatra.bemydatezambia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatra.bemydatezambia.ui.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import helpers.Host;
import helpers.Profiles;
import paymentapi.PaymentApiServer;

@RunWith(RobolectricTestRunner.class)
public class ReportProfileTest {

    private PaymentApiServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startStandIns();
        FirebaseAuth.signInForTest(ViewProfileTest.DEMO_UID, "+260977000009");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** ReportProfile as ViewProfile's Report button starts it. */
    private static Activity open(String profileId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportProfile.class);
        intent.putExtra("profile_id_p", profileId);
        intent.putExtra("name_p", "Chola");
        intent.putExtra("pnumber_p", "+260971234567");
        return Host.launch(intent);
    }

    private static void tap(Activity report, String reason) {
        ListView list = report.findViewById(R.id.settingslv);
        for (int i = 0; i < list.getCount(); i++) {
            if (reason.equals(list.getItemAtPosition(i))) shadowOf(list).performItemClick(i);
        }
        Host.idle();
    }

    @Test
    public void reportingMarksTheUserAndRestartsTheApp() {
        Profiles.save("uid2", Profiles.member("uid2"));
        Activity report = open("uid2");
        assertEquals("Select a reason to report Chola of (+260971234567)",
                ((TextView) report.findViewById(R.id.txtreason)).getText().toString());

        tap(report, "User is RUDE");
        assertEquals("User Report Logged and User Blocked; Refreshing App.", ShadowToast.getTextOfLatestToast());
        DocumentSnapshot reported = Profiles.stored("uid2");
        assertEquals("reported", reported.getString("status"));
        assertEquals(ViewProfileTest.DEMO_UID, reported.getString("reported_by"));
        assertEquals("User is RUDE", reported.getString("reported_reason"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent rebirth = Host.nextStarted();
        assertEquals(ProcessPhoenix.class.getName(), rebirth.getComponent().getClassName());
        Intent next = rebirth.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void eachReasonStoresItsText() {
        String[][] reasons = {{"Fake Profile/spam", "Fake Profile/Spam"}, {"User is underage", "User is underage"},
                {"User has no profile photo", "User has no profile photo"}, {"User sends sexual content", "User sends sexual content"},
                {"User asked for money", "User asked for money"}, {"User has hate speech", "User has hate speech"},
                {"User threatens me", "User threatened me"}};
        Profiles.save("uid2", Profiles.member("uid2"));
        for (String[] reason : reasons) {
            tap(open("uid2"), reason[0]);
            assertEquals(reason[1], Profiles.stored("uid2").getString("reported_reason"));
        }
    }

    @Test
    public void failedUpdateShowsTheFirestoreError() {
        tap(open("nobody"), "User asked for money");

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Firestore Error: "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(null, Host.nextStarted());
    }
}
