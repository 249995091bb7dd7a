/*
 * Tests RegisterFemale, reached through RegistrationForm.form("Woman") with uidWoman signed in by
 * setUp and no paid call. The form opens a date popup when it starts; answerDatePopup finds that
 * popup and answers it before the other fields are filled. Tapping "Register" then either writes
 * the Users document and moves to MainActivity, or stops at the first missing field with that
 * field's message and writes nothing.
 */
package com.dallatra.bemydatezambia;

import static helpers.RegistrationForm.pickPhoto;
import static helpers.Ui.choose;
import static helpers.Ui.tap;
import static helpers.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.dallatra.bemydatezambia.ui.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

import helpers.Host;
import helpers.RegistrationForm;
import helpers.Ui;
import helpers.WithStandIns;

public class RegisterFemaleTest extends WithStandIns {

    @Before
    public void setUp() {
        // reg_phonenumber in the saved user comes from this sign-in number, not from the number
        // typed into the form.
        FirebaseAuth.signInForTest("uidWoman", "+447700900124");
    }

    /** The date popup the form opens at its start: the wheels turned to the date, then a tap on the button. */
    private static void answerDatePopup(int year, int month, int day, String button) {
        // Keeps the last still-showing dialog that contains the "(YYYY-MM-DD) SET DATE" text; if
        // none matches, popup stays null and is passed on as null.
        Dialog popup = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && Ui.find(d.getWindow().getDecorView(), "(YYYY-MM-DD) SET DATE") != null) popup = d;
        }
        RegistrationForm.turnDateWheels(popup, year, month, day, button);
    }

    @Test
    public void womanRegistersWithoutFeeAndLandsOnMain() {
        Activity form = RegistrationForm.form("Woman");
        assertTrue(form instanceof RegisterFemale);
        assertEquals(View.VISIBLE, form.findViewById(R.id.reg_layout).getVisibility());

        // The set button writes the date without zero padding, so 1995, 1, 1 becomes "1995-1-1".
        answerDatePopup(1995, 1, 1, "(YYYY-MM-DD) SET DATE");
        assertEquals("1995-1-1", Ui.text(form, R.id.dob));
        pickPhoto(form);
        choose(form.findViewById(R.id.searchSeek), "Friendship");
        choose(form.findViewById(R.id.searchColor), "Dark skinned");
        type(form, R.id.name, "Chipo");
        type(form, R.id.email, "chipo@example.com");
        type(form, R.id.number, "0977123457");
        tap(form, "Register");

        assertTrue(ShadowToast.showedToast("Registered Succesfully"));
        assertTrue(Host.follow() instanceof MainActivity);
        Map<String, Object> user = Host.read("Users", "uidWoman").getData();
        assertEquals("Woman", user.get("gender"));
        assertEquals("1995-1-1", user.get("dob"));
        // Age is stored as a string equal to the current year minus 1995.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1995), user.get("age"));
        assertEquals("Chipo", user.get("name"));
        assertEquals("Friendship", user.get("seek"));
        assertEquals("+447700900124", user.get("reg_phonenumber"));
        // With a picked photo, image_thumb holds a file: URI.
        assertTrue(((String) user.get("image_thumb")).startsWith("file:"));
    }

    @Test
    public void eachMissingFieldGivesItsMessageAndWritesNothing() {
        Activity form = RegistrationForm.form("Woman");
        // Closing the popup with "X" sets no date, so the "Select Date of Birth" refusal can be
        // reached later.
        answerDatePopup(1995, 1, 1, "X");

        // The refusals come in the order photo, name, date, seek, colour; each step fills one
        // field and taps again, and the final colour refusal is left in place.
        tap(form, "Register");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Selected/Uploaded A Profile Picture"));
        pickPhoto(form);
        // "C" is shorter than 3 characters, so the error shows on the name field rather than in a
        // toast.
        type(form, R.id.name, "C");
        tap(form, "Register");
        assertEquals("Your UserName Should have 3 to 10 characters", String.valueOf(((EditText) form.findViewById(R.id.name)).getError()));
        type(form, R.id.name, "Chipo");
        tap(form, "Register");
        assertEquals("Select Date of Birth", ShadowToast.getTextOfLatestToast());
        // The popup was dismissed, so the date is now set through pickBirthDate.
        RegistrationForm.pickBirthDate(form, 1995, Calendar.JANUARY, 1);
        tap(form, "Register");
        assertEquals("Select What you seek for", ShadowToast.getTextOfLatestToast());
        choose(form.findViewById(R.id.searchSeek), "Friendship");
        tap(form, "Register");
        assertEquals("Select Your Color", ShadowToast.getTextOfLatestToast());

        // After every refusal, uidWoman's Users document has no data and no activity was started.
        assertNull(Host.read("Users", "uidWoman").getData());
        assertNull(Host.follow());
    }
}
