/*
 * Checks where Register sends a male user and what the payment options screen offers. An unpaid
 * man is forwarded to WelcomeActivity, whose visible texts, mail intent and close button are
 * asserted. A man already marked paid, or any man while payments/constants has reg_enabled
 * "false", stays on Register, since it starts nothing. The last part shows that with gcard_status
 * "false" the Google Pay option toasts and starts nothing.
 */
package com.dallatra.bemydatezambia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import helpers.Host;
import helpers.PaymentScreens;
import helpers.Ui;

public class WelcomeActivityTest extends PaymentScreens {

    /**
     * Launches Register with genderx "male" and returns whatever it starts next, or null when it
     * stays.
     */
    private static Activity registerAsMan() {
        Host.launch(new Intent(RuntimeEnvironment.getApplication(), Register.class).putExtra("genderx", "male"));
        return Host.follow();
    }

    @Test
    public void unpaidManIsSentFromRegisterToThePaymentOptions() {
        Activity welcome = registerAsMan();

        View root = welcome.getWindow().getDecorView();
        assertTrue(welcome instanceof WelcomeActivity);
        assertEquals(List.of("Number of Registered Dates with there WhatsApp Numbers: 2,700",
                "Mobile Money Zambia (Airtel, MTN, Zamtel)", "Airtel Money", "MTN Mobile Money", "Card (Google Pay)",
                "Contact us", "Close"), Ui.texts(root));
        Ui.clickText(root, "Contact us");
        Intent mail = Host.nextStarted();
        // Action, address and subject are joined into one string so a single assertion covers the
        // whole mail intent.
        assertEquals(Intent.ACTION_SENDTO + " support@example.com BeMyDate App Response", mail.getAction() + " "
                + mail.getData().getSchemeSpecificPart() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Ui.clickText(root, "Close");
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void paidManOrFeeOffStaysOnRegisterAndCardNeedsGcardStatus() {
        // A PaidUsers document for the current user counts as paid, so Register starts nothing.
        Host.write("PaidUsers", UID, Map.of("status", "donated"));
        assertNull(registerAsMan());
        // A second signed-in user with no paid record shows that the reg_enabled switch alone also
        // keeps Register in place.
        FirebaseAuth.signInForTest("man2", "+260971234568");
        FirebaseFirestore.getInstance().collection("payments").document("constants").update(Map.of("reg_enabled", "false"));
        Host.idle();
        assertNull(registerAsMan());
        FirebaseFirestore.getInstance().collection("support").document("email").update(Map.of("gcard_status", "false"));
        Host.idle();

        Activity welcome = options(WelcomeActivity.class, "false");
        Ui.clickText(welcome.getWindow().getDecorView(), "Card (Google Pay)");
        assertEquals("Gpay not available", ShadowToast.getTextOfLatestToast());
        assertNull(Host.nextStarted());
    }
}
