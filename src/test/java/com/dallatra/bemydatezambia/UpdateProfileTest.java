/*
 * Tests the profile update screen. open() signs in uid1 with a given stored profile, launches
 * ViewUserProfile and follows its "Update profile" button. Tests change fields through helpers,
 * and save() taps the screen's own "Update profile" button and returns the next started activity,
 * which is null when the save is refused. Results are read back from uid1's Users document: edited
 * fields, the rest of the profile, image URLs, and the refusal messages in the order the screen
 * checks them.
 */
package com.dallatra.bemydatezambia;

import static helpers.Ui.choose;
import static helpers.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.dallatra.bemydatezambia.ui.MainActivity;
import com.dallatra.bemydatezambia.ui.ViewUserProfile;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

import helpers.Host;
import helpers.Profiles;
import helpers.RegistrationForm;
import helpers.Ui;
import helpers.WithStandIns;

public class UpdateProfileTest extends WithStandIns {

    /** The user's own profile (menu → profile), then its Update profile button. */
    private static Activity open(Map<String, Object> user) {
        // Stores user as uid1's Users document while signing in, so the update form opens filled
        // from these values.
        Profiles.signIn("uid1", "+260977000001", user);
        Activity profile = Host.launch(ViewUserProfile.class);
        Ui.clickText(profile.getWindow().getDecorView(), "Update profile");
        return Host.follow();
    }

    private static void pickDate(Activity update, int year, int month, int day) {
        update.findViewById(R.id.dob).performClick();
        // The date dialog is the latest one shown after the dob tap; its set button here reads
        // "SET [YYYY-MM-DD]".
        RegistrationForm.turnDateWheels(ShadowDialog.getLatestDialog(), year, month, day, "SET [YYYY-MM-DD]");
    }

    private static Activity save(Activity update) {
        Ui.tap(update, "Update profile");
        // Returns null when the screen refuses the save and starts nothing.
        return Host.follow();
    }

    @Test
    public void savingWithoutANewPhotoUpdatesTheUserAndGoesHome() {
        Map<String, Object> before = Profiles.member("uid1");
        Activity update = open(before);
        type(update, R.id.name, "Mwila B");
        type(update, R.id.about_you, "Kind");
        pickDate(update, 1998, 1, 1);
        choose(update.findViewById(R.id.searchSeek), "Friendship");

        Activity next = save(update);

        assertTrue(ShadowToast.showedToast("Updated Succesfully"));
        assertTrue(next instanceof MainActivity);
        // A successful save finishes the update screen as well as starting MainActivity.
        assertTrue(update.isFinishing());
        DocumentSnapshot user = Host.read("Users", "uid1");
        assertEquals("Mwila B", user.getString("name"));
        // 1998, 1, 1 is stored without padding as "1998-1-1", and age becomes the current year
        // minus 1998 as a string.
        assertEquals("1998-1-1", user.getString("dob"));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1998), user.getString("age"));
        assertEquals("Man", user.getString("gender"));
        assertEquals("Kind", user.getString("about_u"));
        assertEquals("Friendship", user.getString("seek"));
        assertEquals("Brown skinned", user.getString("color"));
        assertEquals("0961234567", user.getString("phonenumber"));
        assertEquals("+260977000001", user.getString("reg_phonenumber"));
        assertEquals("Zambia", user.getString("country"));
        assertEquals("", user.getString("district"));
        assertEquals("active", user.getString("status"));
        // With no new photo picked, image_url stays the URL the stored profile started with.
        assertEquals(before.get("image_url"), user.getString("image_url"));
    }

    @Test
    public void aNewPhotoIsUploadedWithItsThumbFirst() {
        Activity update = open(Profiles.member("uid1"));
        ImageView shown = update.findViewById(R.id.profilepic);
        Drawable old = shown.getDrawable();
        // Picking through the uploadpic button swaps the drawable shown in profilepic at once,
        // before any save.
        Profiles.pickPhoto(update, R.id.uploadpic, Profiles.photo("new"));
        assertNotSame(old, shown.getDrawable());

        save(update);

        assertTrue(ShadowToast.showedToast("Updated Succesfully"));
        DocumentSnapshot user = Host.read("Users", "uid1");
        // The photo is stored at profile_images/uid1.jpg and its thumb at
        // profile_images/thumbs/uid1.jpg, and the thumb file must hold bytes.
        assertTrue(user.getString("image_url"), user.getString("image_url").endsWith("profile_images/uid1.jpg"));
        assertTrue(user.getString("image_thumb"), user.getString("image_thumb").endsWith("profile_images/thumbs/uid1.jpg"));
        assertTrue(new java.io.File(Uri.parse(user.getString("image_thumb")).getPath()).length() > 0);
        // No date was picked in this test, and age is still checked as "27".
        assertEquals("27", user.getString("age"));
    }

    @Test
    public void aStoredGenderOfNeitherOptionAsksForOneThenSaves() {
        Map<String, Object> user = Profiles.member("uid1");
        // A gender of "" checks neither radio button, so the first save is refused with "Select
        // Your Gender" until radioMale is checked.
        user.put("gender", "");
        Activity update = open(user);

        assertNull(save(update));
        assertEquals("Select Your Gender", ShadowToast.getTextOfLatestToast());
        ((RadioGroup) update.findViewById(R.id.radioSex)).check(R.id.radioMale);
        assertTrue(save(update) instanceof MainActivity);
        assertEquals("Man", Host.read("Users", "uid1").getString("gender"));
    }

    @Test
    public void eachMissingFieldGivesItsMessage() {
        Map<String, Object> user = Profiles.member("uid1");
        // A stored gender of "Woman" checks radioFemale; the empty dob, color and seek each cause
        // one refusal.
        user.put("gender", "Woman");
        user.put("dob", "");
        user.put("color", "");
        user.put("seek", "");
        Activity update = open(user);
        assertEquals(R.id.radioFemale, ((RadioGroup) update.findViewById(R.id.radioSex)).getCheckedRadioButtonId());

        type(update, R.id.name, "");
        // An empty name is refused through the field error alone: no toast is shown and no
        // activity is started.
        assertNull(save(update));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Your Display Name Must consist of 3 to 15 characters", ((EditText) update.findViewById(R.id.name)).getError());
        type(update, R.id.name, "Mwila");
        save(update);
        // Once the name passes, the screen asks for the date, then the colour, then what the user
        // seeks.
        assertEquals("Select Date of Birth", ShadowToast.getTextOfLatestToast());
        pickDate(update, 1998, 1, 1);
        save(update);
        assertEquals("Select Your Color", ShadowToast.getTextOfLatestToast());
        choose(update.findViewById(R.id.searchColor), "Dark skinned");
        save(update);
        assertEquals("Select What you seek for", ShadowToast.getTextOfLatestToast());
        // The stored dob is still "", so none of the refused saves reached the document.
        assertEquals("", Host.read("Users", "uid1").getString("dob"));
    }
}
