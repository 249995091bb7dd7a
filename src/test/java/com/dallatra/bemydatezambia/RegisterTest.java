package com.dallatra.bemydatezambia;

import static helpers.RegistrationForm.choose;
import static helpers.RegistrationForm.document;
import static helpers.RegistrationForm.paid;
import static helpers.RegistrationForm.pickBirthDate;
import static helpers.RegistrationForm.pickPhoto;
import static helpers.RegistrationForm.tap;
import static helpers.RegistrationForm.type;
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
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

import helpers.Host;
import helpers.Ui;
import paymentapi.PaymentApiServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private PaymentApiServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startStandIns();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Activity manForm() {
        Activity gender = Host.launch(GenderActivity.class);
        Ui.clickText(gender.getWindow().getDecorView(), "Man");
        return Host.follow();
    }

    @Test
    public void paidManRegistersAndLandsOnMain() {
        FirebaseAuth.signInForTest("uidMan", "+447700900123");
        paid("uidMan");
        Activity form = manForm();
        assertTrue(form instanceof Register);
        assertEquals(View.VISIBLE, form.findViewById(R.id.reg_layout).getVisibility());

        pickPhoto(form);
        pickBirthDate(form, 1995, Calendar.JANUARY, 1);
        choose(form, R.id.searchSeek, "Marriage");
        choose(form, R.id.searchColor, "Brown skinned");
        type(form, R.id.name, "Mwila");
        type(form, R.id.email, "mwila@example.com");
        type(form, R.id.number, "0977123456");
        tap(form, "Register");

        assertTrue(ShadowToast.showedToast("Registered Successfully"));
        assertTrue(Host.follow() instanceof MainActivity);
        Map<String, Object> user = document("Users", "uidMan");
        assertEquals("Man", user.get("gender"));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1995), user.get("age"));
        assertEquals("1995-1-1", user.get("dob"));
        assertEquals("Mwila", user.get("name"));
        assertEquals("Marriage", user.get("seek"));
        assertEquals("Brown skinned", user.get("color"));
        assertEquals("+447700900123", user.get("reg_phonenumber"));
        assertTrue(new File(Uri.parse((String) user.get("image_url")).getPath()).length() > 0);
        assertTrue(new File(Uri.parse((String) user.get("image_thumb")).getPath()).length() > 0);
    }

    @Test
    public void eachMissingFieldGivesItsMessageAndWritesNothing() {
        FirebaseAuth.signInForTest("uidMan", "+447700900123");
        paid("uidMan");
        Activity form = manForm();

        tap(form, "Register");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Selected/Uploaded A Profile Picture"));
        pickPhoto(form);
        type(form, R.id.name, "M");
        tap(form, "Register");
        assertEquals("Your UserName Should have 3 to 10 characters", String.valueOf(((EditText) form.findViewById(R.id.name)).getError()));
        type(form, R.id.name, "Mwila");
        tap(form, "Register");
        assertEquals("Select Date of Birth", ShadowToast.getTextOfLatestToast());
        pickBirthDate(form, Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
        assertEquals("Please select valid date of birth", ShadowToast.getTextOfLatestToast());
        tap(form, "Register");
        assertEquals("Select Date of Birth", ShadowToast.getTextOfLatestToast());
        pickBirthDate(form, 1995, Calendar.JANUARY, 1);
        tap(form, "Register");
        assertEquals("Select What you seek for", ShadowToast.getTextOfLatestToast());
        choose(form, R.id.searchSeek, "Marriage");
        tap(form, "Register");
        assertEquals("Select Your Color", ShadowToast.getTextOfLatestToast());

        assertNull(document("Users", "uidMan"));
        assertNull(Host.follow());
    }

    @Test
    public void unpaidManGoesToTheFeeAndRegisteredUserToMain() {
        FirebaseAuth.signInForTest("uidMan", "+447700900123");
        assertTrue(manForm() instanceof WelcomeActivity);

        paid("uidMan");
        FirebaseFirestore.getInstance().collection("Users").document("uidMan").set(Map.of("user_id", "uidMan", "gender", "Man"));
        Host.idle();
        Host.launch(new Intent(RuntimeEnvironment.getApplication(), Register.class).putExtra("genderx", "male"));
        assertTrue(Host.follow() instanceof MainActivity);
    }
}
