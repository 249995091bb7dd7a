/*
 * Tests ReportProfile, opened by open() with the extras that ViewProfile's Report button passes.
 * Tapping a reason in the settingslv list updates the reported user's Users document with status
 * "reported", the reporter's uid and the stored reason text, and shows a toast. After the main
 * looper advances three seconds, the app restarts through ProcessPhoenix into MainActivity. When
 * the update fails, an error toast is shown and no restart follows.
 */
package com.dallatra.bemydatezambia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dallatra.bemydatezambia.ui.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import helpers.Host;
import helpers.Profiles;
import helpers.Ui;
import helpers.WithStandIns;

public class ReportProfileTest extends WithStandIns {

    @Before
    public void setUp() {
        // Every test runs signed in as ViewProfileTest.DEMO_UID, which becomes reported_by on the
        // updated document.
        FirebaseAuth.signInForTest(ViewProfileTest.DEMO_UID, "+260977000009");
    }

    /** ReportProfile as ViewProfile's Report button starts it. */
    private static Activity open(String profileId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportProfile.class);
        // profile_id_p selects the Users document to update; name_p and pnumber_p show up in the
        // txtreason prompt.
        intent.putExtra("profile_id_p", profileId);
        intent.putExtra("name_p", "Chola");
        intent.putExtra("pnumber_p", "+260971234567");
        return Host.launch(intent);
    }

    private static void tap(Activity report, String reason) {
        Ui.tapItem(report.findViewById(R.id.settingslv), reason);
    }

    @Test
    public void reportingMarksTheUserAndRestartsTheApp() {
        Profiles.save("uid2", Profiles.member("uid2"));
        Activity report = open("uid2");
        assertEquals("Select a reason to report Chola of (+260971234567)",
                Ui.text(report, R.id.txtreason));

        tap(report, "User is RUDE");
        assertEquals("User Report Logged and User Blocked; Refreshing App.", ShadowToast.getTextOfLatestToast());
        DocumentSnapshot reported = Host.read("Users", "uid2");
        assertEquals("reported", reported.getString("status"));
        assertEquals(ViewProfileTest.DEMO_UID, reported.getString("reported_by"));
        assertEquals("User is RUDE", reported.getString("reported_reason"));

        // Advancing the main looper three seconds runs the delayed restart. Host.lastRestart then
        // names ProcessPhoenix, and the next started intent targets MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = Host.nextStarted();
        assertEquals(ProcessPhoenix.class.getName(), Host.lastRestart().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void eachReasonStoresItsText() {
        // Each pair is the list label tapped and the text stored. Two differ: "Fake Profile/spam"
        // is stored as "Fake Profile/Spam" and "User threatens me" as "User threatened me".
        String[][] reasons = {{"Fake Profile/spam", "Fake Profile/Spam"}, {"User is underage", "User is underage"},
                {"User has no profile photo", "User has no profile photo"}, {"User sends sexual content", "User sends sexual content"},
                {"User asked for money", "User asked for money"}, {"User has hate speech", "User has hate speech"},
                {"User threatens me", "User threatened me"}};
        Profiles.save("uid2", Profiles.member("uid2"));
        // Each round opens a new screen for the same uid2 document, so only the reason just tapped
        // is checked.
        for (String[] reason : reasons) {
            tap(open("uid2"), reason[0]);
            assertEquals(reason[1], Host.read("Users", "uid2").getString("reported_reason"));
        }
    }

    @Test
    public void failedUpdateShowsTheFirestoreError() {
        // "nobody" has no saved document, so the update fails, the toast starts "Firestore Error:
        // ", and even after three seconds no activity is started.
        tap(open("nobody"), "User asked for money");

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Firestore Error: "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(null, Host.nextStarted());
    }
}
