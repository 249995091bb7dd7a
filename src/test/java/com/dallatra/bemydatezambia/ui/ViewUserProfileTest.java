/*
 * Tests ViewUserProfile, opened from MainActivity's profile menu item. The screen lists the
 * member's Users fields in a set order, hides the rows of empty fields and falls back to Zambia
 * when no country is stored. Its Update profile button opens UpdateProfile with the same values
 * filled in. A last test destroys the screen before the profile loads.
 */
package com.dallatra.bemydatezambia.ui;

import static helpers.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dallatra.bemydatezambia.R;
import com.dallatra.bemydatezambia.UpdateProfile;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import helpers.Host;
import helpers.Profiles;
import helpers.Ui;
import helpers.WithStandIns;

public class ViewUserProfileTest extends WithStandIns {

    @Test
    public void menuProfileShowsTheUserAndOpensUpdateProfileFilledIn() {
        Profiles.signIn("uid1", "+260977000001", Profiles.member("uid1"));
        Activity main = Host.launch(MainActivity.class);
        Host.follow();
        shadowOf(main).clickMenuItem(R.id.action_profile);
        Activity profile = Host.follow();

        assertTrue(profile instanceof ViewUserProfile);
        // The expected texts run: name, date of birth, the auth phone number and country, then the
        // stored number, email, location, seek, colour, about and interests, ending with the
        // button. The date keeps an unpadded month, as in 1998-5-14.
        assertEquals(List.of("Mwila", "1998-5-14", "+260977000001", "Zambia", "0961234567", "mwila@example.com", "Kabulonga",
                "Marriage", "Brown skinned", "Honest", "Football", "Update profile"), Ui.texts(profile.getWindow().getDecorView()));
        assertTrue(Profiles.showsPhoto(profile.findViewById(R.id.profilepic)));

        Ui.clickText(profile.getWindow().getDecorView(), "Update profile");
        Activity update = Host.follow();
        assertTrue(update instanceof UpdateProfile);
        assertEquals("Mwila", text(update, R.id.name));
        assertEquals("1998-5-14", text(update, R.id.dob));
        // The update form maps the stored values back. The sex radio is set to male, the spinners
        // select the stored seek and colour, and the text fields are filled from the same
        // document.
        assertEquals(R.id.radioMale, ((RadioGroup) update.findViewById(R.id.radioSex)).getCheckedRadioButtonId());
        assertEquals("Marriage", ((Spinner) update.findViewById(R.id.searchSeek)).getSelectedItem());
        assertEquals("Brown skinned", ((Spinner) update.findViewById(R.id.searchColor)).getSelectedItem());
        assertEquals(List.of("mwila@example.com", "0961234567", "Kabulonga", "Football", "Honest"), List.of(
                text(update, R.id.email), text(update, R.id.number), text(update, R.id.location), text(update, R.id.interests),
                text(update, R.id.about_you)));
        assertTrue(Profiles.showsPhoto(update.findViewById(R.id.profilepic)));
    }

    @Test
    public void emptyRowsHiddenAndZambiaWhenNoCountry() {
        Map<String, Object> user = Profiles.member("uid1");
        // Every optional field is blanked and country is removed, which leaves only the name,
        // birth date, auth phone and the Zambia default.
        for (String field : new String[] {"email", "phonenumber", "location", "color", "seek", "about_u", "interests"}) {
            user.put(field, "");
        }
        user.remove("country");
        Profiles.signIn("uid1", "+260977000001", user);

        Activity profile = Host.launch(ViewUserProfile.class);

        assertEquals(List.of("Mwila", "1998-5-14", "+260977000001", "Zambia", "Update profile"),
                Ui.texts(profile.getWindow().getDecorView()));
        // The separator view of each blanked field must be GONE as well, not just its text.
        for (int separator : new int[] {R.id.valtnumber, R.id.vemail, R.id.vlocation, R.id.vseek, R.id.vaboutme, R.id.vcolor, R.id.vinterests}) {
            assertEquals(View.GONE, profile.findViewById(separator).getVisibility());
        }
    }

    @Test
    public void leavingBeforeTheProfileArrivesIsNoCrash() {
        Profiles.signIn("uid1", "+260977000001", Profiles.member("uid1"));

        // The activity is destroyed before its profile read completes. Idling afterwards runs the
        // pending callback, which must not crash.
        Robolectric.buildActivity(ViewUserProfile.class).create().destroy();
        Host.idle();
    }
}
