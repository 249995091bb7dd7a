/*
 * Tests ViewProfile as launched from a profile card with the extras that fromCard builds. What the
 * screen offers depends on who is signed in: uid1 sees Chat, Call and Close, while DEMO_UID sees
 * "Chat on WhatsApp" and Report but no Call. Tests read the visible texts in order, then follow
 * the Chat, Call, Close and Report taps to the intents they start or to the screen finishing.
 */
package com.dallatra.bemydatezambia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import helpers.Host;
import helpers.Profiles;
import helpers.Ui;
import helpers.WithStandIns;

public class ViewProfileTest extends WithStandIns {

    /**
     * The signed-in account that is offered Report instead of Call; ReportProfileTest signs in as
     * it too.
     */
    static final String DEMO_UID = "tIjuY2PsLodQqT0CHpq1tm2NAg02";

    /** The extras ProfileAdapter puts when a VIP taps a card (a missing country comes as ""). */
    static Intent fromCard(String about, String interests) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewProfile.class);
        intent.putExtra("profile_id", "uid2");
        intent.putExtra("name", "Chola");
        intent.putExtra("age", "27");
        intent.putExtra("location", "Kabulonga");
        // With district "" and location "Kabulonga", the location line reads "Kabulonga, Zambia".
        intent.putExtra("district", "");
        intent.putExtra("country", "Zambia");
        intent.putExtra("about_u", about);
        intent.putExtra("seek", "Relationship");
        intent.putExtra("phonenumber", "0971234567");
        intent.putExtra("altphonenumber", "0961234567");
        intent.putExtra("interests", interests);
        intent.putExtra("image_thumb", Profiles.photo("thumb").toString());
        intent.putExtra("image_url", Profiles.photo("photo").toString());
        return intent;
    }

    @Test
    public void vipSeesTheProfileAndChatsOnWhatsApp() {
        FirebaseAuth.signInForTest("uid1", "+260977000001");
        Activity profile = Host.launch(fromCard("Kind and calm", "Music"));

        List<String> texts = Ui.texts(profile.getWindow().getDecorView());
        // phonenumber "0971234567" is shown as "+260971234567", the leading 0 replaced by +260,
        // while the alternative number is shown as given.
        assertEquals(List.of("Chola, 27", "Kabulonga, Zambia", "Seeking for; \nRelationship", "About me; \nKind and calm",
                "My Interests are; \nMusic", "+260971234567 or 0961234567", "Chat", "Call", "Close"), texts);
        assertTrue(Profiles.showsPhoto(profile.findViewById(R.id.profilepic)));
        Ui.clickText(profile.getWindow().getDecorView(), "Chat");

        assertEquals("whatsapp://send/?phone=+260971234567", Host.nextStarted().getDataString());
    }

    @Test
    public void withoutLocationOrDistrictTheCountryShows() {
        FirebaseAuth.signInForTest("uid1", "+260977000001");
        // Blanking location while district is already "" leaves only the country on the location
        // line.
        Activity profile = Host.launch(fromCard("Kind and calm", "Music").putExtra("location", ""));

        assertEquals("Zambia", Ui.text(profile, R.id.txtlocation));
    }

    @Test
    public void emptyRowsHiddenNoWhatsAppMessageCallAsksPermissionThenDialsCloseFinishes() {
        FirebaseAuth.signInForTest("uid1", "+260977000001");
        // An empty about text and a null interests extra both hide their rows.
        Activity profile = Host.launch(fromCard("", null));
        List<String> texts = Ui.texts(profile.getWindow().getDecorView());
        assertFalse(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("About me") || t.startsWith("My Interests")));

        // With checkActivities on, an activity that no app can handle fails to start, so the Chat
        // tap takes the missing-WhatsApp toast; it is switched off again before Call.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Ui.tap(profile, "Chat");
        assertEquals("WhatsApp is required to chat directly else you can reach users through calling", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        Ui.tap(profile, "Call");
        // The Call tap first starts another activity, launched here as dexter, whose only
        // permission request is CALL_PHONE.
        Activity dexter = Host.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CALL_PHONE), List.of(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Granting the permission and then delivering the result lets the call go ahead; Host.idle
        // runs the queued work that starts ACTION_CALL to tel:+260971234567.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.idle();
        Intent call = Host.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+260971234567", call.getDataString());

        Ui.clickText(profile.getWindow().getDecorView(), "Close");
        // Close finishes the profile screen.
        assertTrue(profile.isFinishing());
    }

    @Test
    public void demoAccountReportsTheProfile() {
        FirebaseAuth.signInForTest(DEMO_UID, "+260977000009");
        Activity profile = Host.launch(fromCard("Kind and calm", "Music"));
        List<String> texts = Ui.texts(profile.getWindow().getDecorView());
        // The demo account sees "Chat on WhatsApp" and "Report", and no "Call".
        assertTrue(texts.toString(), texts.containsAll(List.of("Chat on WhatsApp", "Report")) && !texts.contains("Call"));

        Ui.clickText(profile.getWindow().getDecorView(), "Report");
        Activity report = Host.follow();

        assertTrue(report instanceof ReportProfile);
        // Report starts ReportProfile and finishes the profile screen; the prompt carries the name
        // and the +260 number.
        assertTrue(profile.isFinishing());
        assertEquals("Select a reason to report Chola of (+260971234567)",
                Ui.text(report, R.id.txtreason));
    }
}
