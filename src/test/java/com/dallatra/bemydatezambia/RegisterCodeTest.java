/*
 * Drives the phone sign-in screen Register_Code from a signed-out app start. Each test reaches the
 * screen through signInScreen, which launches MainActivity, follows it to Register_Code and
 * accepts the data-policy dialog. The test then types a number, taps "Send code" and "Login", and
 * checks the toasts, field errors and next activity. A GB country with a +44 number runs through
 * FirebaseAuth and PhoneAuthProvider and leaves the inherited `server` with no requests. The +260
 * number with no country picked is answered by `server`, so those tests wait for each toast with
 * Host.waitUntil instead of asserting at once.
 */
package com.dallatra.bemydatezambia;

import static helpers.Ui.tap;
import static helpers.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dallatra.bemydatezambia.ui.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import helpers.Host;
import helpers.Ui;
import helpers.WithStandIns;
import session.SessionManager;

public class RegisterCodeTest extends WithStandIns {

    /** The README's start, signed out: Register_Code with the data-policy dialog, accepted. */
    private Register_Code signInScreen() {
        Host.launch(MainActivity.class);
        Register_Code screen = (Register_Code) Host.follow();
        Dialog policy = null;
        // Scans every dialog shown so far and keeps the last one still showing that holds the
        // consent checkbox, so closed dialogs and dialogs without the box are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.consent_checkbox) != null) policy = d;
        }
        assertNotNull("data-policy dialog shows", policy);
        ((CheckBox) policy.findViewById(R.id.consent_checkbox)).setChecked(true);
        // The box is ticked before the accept tap, so the screen is left with consent given.
        policy.findViewById(R.id.accept_button).performClick();
        return screen;
    }

    @Test
    public void firebasePathRightCodeSignsInToGender() {
        Register_Code screen = signInScreen();
        ((CountryCodePicker) screen.findViewById(R.id.ccp)).setCountryForNameCode("GB");
        // The number carries the +44 dial code that matches the GB picker; the test at the bottom
        // shows a number without it fails to send.
        type(screen, R.id.number, "+447700900123");
        tap(screen, "Send code");

        assertEquals("Code Sent", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.text(screen, R.id.txtviewtimeout).endsWith("seconds left"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.code).getVisibility());
        // PhoneAuthProvider.lastSentCode reads back the code that was just sent, so the right code
        // is typed without being known in advance.
        type(screen, R.id.code, PhoneAuthProvider.lastSentCode());
        tap(screen, "Login");

        assertTrue(Host.follow() instanceof GenderActivity);
        assertEquals("+447700900123", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        assertTrue(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        // A sign-in through FirebaseAuth must not send a single request to `server`.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void firebasePathRefusesShortNumberMissingConsentAndWrongCode() {
        Register_Code screen = signInScreen();
        ((CountryCodePicker) screen.findViewById(R.id.ccp)).setCountryForNameCode("GB");
        EditText number = screen.findViewById(R.id.number);
        type(screen, R.id.number, "+44");
        tap(screen, "Send code");
        // A number that is only the dial code is refused with an error on the field itself, and
        // the code box stays GONE because nothing was sent.
        assertEquals("Enter Correct WhatsApp number", String.valueOf(number.getError()));
        assertEquals(View.GONE, screen.findViewById(R.id.code).getVisibility());

        type(screen, R.id.number, "+447700900123");
        ((CheckBox) screen.findViewById(R.id.cbConsent)).setChecked(false);
        // The number is valid now, so the terms toast can only come from the cleared consent box.
        tap(screen, "Send code");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ensure that you read our Terms"));
        assertEquals(View.GONE, screen.findViewById(R.id.code).getVisibility());

        ((CheckBox) screen.findViewById(R.id.cbConsent)).setChecked(true);
        tap(screen, "Send code");
        String sent = PhoneAuthProvider.lastSentCode();
        // The wrong code always differs from the sent one: if "000000" was sent, "111111" is
        // typed; otherwise "000000" is typed.
        type(screen, R.id.code, sent.equals("000000") ? "111111" : "000000");
        tap(screen, "Login");
        assertEquals("Incorrect Verification Code", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // A null from Host.follow means the refused login started no next activity.
        assertNull(Host.follow());
    }

    @Test
    public void firebasePathNumberWithoutDialCodeClosesTheHudAndSaysSo() {
        Register_Code screen = signInScreen();
        ((CountryCodePicker) screen.findViewById(R.id.ccp)).setCountryForNameCode("GB");
        // The national form 07700900123 lacks the +44 prefix, which this path needs in order to
        // send.
        type(screen, R.id.number, "07700900123");
        tap(screen, "Send code");

        // The "Sending Code ..." progress dialog must be closed after the failure; the list of
        // open dialogs is the assertion message.
        assertFalse(Ui.dialogs().toString(), Ui.dialogs().contains("Sending Code ..."));
        assertEquals("Could not send code, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverPathWrongPasscodeRefusedThenRightOneSignsInToGender() {
        Register_Code screen = signInScreen();
        // No country is picked and the number is Zambian, so `server` handles the send and records
        // the passcode that passcodeSentTo returns.
        type(screen, R.id.number, "+260971234567");
        tap(screen, "Send code");
        Host.waitUntil(() -> "Code Sent".equals(ShadowToast.getTextOfLatestToast()));
        String passcode = server.passcodeSentTo("+260971234567");
        assertNotNull(passcode);

        // Same trick as the Firebase path: the typed code is chosen to differ from the real
        // passcode.
        type(screen, R.id.code, passcode.equals("000000") ? "111111" : "000000");
        tap(screen, "Login");
        Host.waitUntil(() -> "Incorrect Verification Code".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        type(screen, R.id.code, passcode);
        tap(screen, "Login");
        Host.waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        // Host.idle runs pending work after sign-in, so the move to GenderActivity has started
        // before follow reads it.
        Host.idle();
        assertTrue(Host.follow() instanceof GenderActivity);
        // On this path the signed-in uid is the phone number itself.
        assertEquals("+260971234567", FirebaseAuth.getInstance().getUid());
    }
}
