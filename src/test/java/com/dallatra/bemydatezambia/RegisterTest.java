/*
 * Tests the male registration form Register, reached through RegistrationForm.form("Man") after
 * FirebaseAuth.signInForTest. A paid call for the uid before the form opens lets the form show.
 * Without it the user lands on WelcomeActivity, and with a saved member profile as well, Register
 * forwards straight to MainActivity. Each test fills fields through helpers, taps "Register", and
 * reads the Users document to check what was written or that nothing was. Other tests cover a
 * failed thumbnail upload and calculateAge on the birthday of someone born in a leap year.
 */
package com.dallatra.bemydatezambia;

import static helpers.RegistrationForm.paid;
import static helpers.RegistrationForm.pickBirthDate;
import static helpers.RegistrationForm.pickPhoto;
import static helpers.Ui.choose;
import static helpers.Ui.tap;
import static helpers.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.dallatra.bemydatezambia.ui.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

import helpers.Host;
import helpers.RegistrationForm;
import helpers.Profiles;
import helpers.WithStandIns;

public class RegisterTest extends WithStandIns {

    @Test
    public void paidManRegistersAndLandsOnMain() {
        FirebaseAuth.signInForTest("uidMan", "+447700900123");
        // Without this paid call the form is not shown; the last test shows the user ends on
        // WelcomeActivity instead.
        paid("uidMan");
        Activity form = RegistrationForm.form("Man");
        assertTrue(form instanceof Register);
        assertEquals(View.VISIBLE, form.findViewById(R.id.reg_layout).getVisibility());

        pickPhoto(form);
        pickBirthDate(form, 1995, Calendar.JANUARY, 1);
        choose(form.findViewById(R.id.searchSeek), "Marriage");
        choose(form.findViewById(R.id.searchColor), "Brown skinned");
        type(form, R.id.name, "Mwila");
        type(form, R.id.email, "mwila@example.com");
        type(form, R.id.number, "0977123456");
        tap(form, "Register");

        assertTrue(ShadowToast.showedToast("Registered Successfully"));
        assertTrue(Host.follow() instanceof MainActivity);
        Map<String, Object> user = Host.read("Users", "uidMan").getData();
        assertEquals("Man", user.get("gender"));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1995), user.get("age"));
        assertEquals("1995-1-1", user.get("dob"));
        assertEquals("Mwila", user.get("name"));
        assertEquals("Marriage", user.get("seek"));
        assertEquals("Brown skinned", user.get("color"));
        assertEquals("+447700900123", user.get("reg_phonenumber"));
        // Both stored image fields are file URIs whose files must hold bytes, so each upload wrote
        // its image.
        assertTrue(new File(Uri.parse((String) user.get("image_url")).getPath()).length() > 0);
        assertTrue(new File(Uri.parse((String) user.get("image_thumb")).getPath()).length() > 0);
    }

    @Test
    public void failedThumbnailUploadIsShownAndWritesNothing() throws Exception {
        FirebaseAuth.signInForTest("uidMan", "+447700900123");
        paid("uidMan");
        Activity form = RegistrationForm.form("Man");
        // Uploaded images are kept under this folder in the app's files directory; mkdirs creates
        // it so the blocking file below can be placed inside.
        File storage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase-storage/profile_images");
        storage.mkdirs();
        assertTrue(new File(storage, "thumbs").createNewFile()); // the thumbnail folder cannot be made

        pickPhoto(form);
        pickBirthDate(form, 1995, Calendar.JANUARY, 1);
        choose(form.findViewById(R.id.searchSeek), "Marriage");
        choose(form.findViewById(R.id.searchColor), "Brown skinned");
        type(form, R.id.name, "Mwila");
        tap(form, "Register");

        // The upload failure shows in a toast that starts "IMAge Error: ", and no Users document
        // is written for uidMan.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("IMAge Error: "));
        assertNull(Host.read("Users", "uidMan").getData());
    }

    @Test
    public void bornInALeapYearTheAgeGoesUpOnTheBirthday() {
        FirebaseAuth.signInForTest("uidMan", "+447700900123");
        paid("uidMan");
        // The form is cast to Register so that calculateAge can be called directly.
        Register form = (Register) RegistrationForm.form("Man");
        Calendar today = Calendar.getInstance();

        // calculateAge takes day, Calendar's zero-based month and year, and returns a String. With
        // today's day and month and the year 2000, the birthday is today, so the age is the full
        // difference, current year minus 2000, with no year taken off.
        assertEquals(String.valueOf(today.get(Calendar.YEAR) - 2000),
                form.calculateAge(today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH), 2000));
    }

    @Test
    public void eachMissingFieldGivesItsMessageAndWritesNothing() {
        FirebaseAuth.signInForTest("uidMan", "+447700900123");
        paid("uidMan");
        Activity form = RegistrationForm.form("Man");

        tap(form, "Register");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Selected/Uploaded A Profile Picture"));
        pickPhoto(form);
        type(form, R.id.name, "M");
        tap(form, "Register");
        assertEquals("Your UserName Should have 3 to 10 characters", String.valueOf(((EditText) form.findViewById(R.id.name)).getError()));
        type(form, R.id.name, "Mwila");
        tap(form, "Register");
        assertEquals("Select Date of Birth", ShadowToast.getTextOfLatestToast());
        // A birth date in next year is refused by the picker at once and not kept, so the next
        // Register tap still asks for a date.
        pickBirthDate(form, Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
        assertEquals("Please select valid date of birth", ShadowToast.getTextOfLatestToast());
        tap(form, "Register");
        assertEquals("Select Date of Birth", ShadowToast.getTextOfLatestToast());
        pickBirthDate(form, 1995, Calendar.JANUARY, 1);
        tap(form, "Register");
        assertEquals("Select What you seek for", ShadowToast.getTextOfLatestToast());
        choose(form.findViewById(R.id.searchSeek), "Marriage");
        tap(form, "Register");
        assertEquals("Select Your Color", ShadowToast.getTextOfLatestToast());

        // After every refusal, uidMan's Users document has no data and no activity was started.
        assertNull(Host.read("Users", "uidMan").getData());
        assertNull(Host.follow());
    }

    @Test
    public void unpaidManGoesToTheFeeAndRegisteredUserToMain() {
        FirebaseAuth.signInForTest("uidMan", "+447700900123");
        // Signed in but not paid, opening the form for "Man" ends on WelcomeActivity rather than
        // Register.
        assertTrue(RegistrationForm.form("Man") instanceof WelcomeActivity);

        paid("uidMan");
        // Paid, and with a stored member profile, Register launched directly with genderx "male"
        // forwards to MainActivity.
        Profiles.save("uidMan", Profiles.member("uidMan"));
        Host.launch(new Intent(RuntimeEnvironment.getApplication(), Register.class).putExtra("genderx", "male"));
        assertTrue(Host.follow() instanceof MainActivity);
    }
}
