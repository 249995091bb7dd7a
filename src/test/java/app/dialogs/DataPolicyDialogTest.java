/*
 * Robolectric tests of DataPolicyDialog. The accept button stays disabled until the consent
 * checkbox is checked, and clicking it then closes the dialog and runs the listener. Decline opens
 * a separate exit dialog, and its "Go Back" closes only that dialog.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.CheckBox;

import com.dallatra.bemydatezambia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import helpers.Ui;

@RunWith(RobolectricTestRunner.class)
public class DataPolicyDialogTest {

    @Test
    public void acceptOnlyAfterConsentThenClosesAndCallsListener() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Counts listener calls through the method reference; expecting exactly 1 also catches a
        // listener that runs twice.
        AtomicInteger accepted = new AtomicInteger();
        new DataPolicyDialog(activity, accepted::incrementAndGet).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button accept = dialog.findViewById(R.id.accept_button);

        assertFalse(accept.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.consent_checkbox)).setChecked(true);
        assertTrue(accept.isEnabled());
        accept.performClick();

        assertFalse(dialog.isShowing());
        assertEquals(1, accepted.get());
    }

    @Test
    public void declineAsksToExitAndGoBackKeepsThePolicyOpen() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        new DataPolicyDialog(activity, () -> { }).show();
        Dialog policy = ShadowDialog.getLatestDialog();

        policy.findViewById(R.id.decline_button).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();

        // Decline must open a new dialog rather than change the content of the policy dialog.
        assertNotSame(policy, exit);
        assertTrue(Ui.texts(exit.getWindow().getDecorView()).contains("Exit App ?"));
        Ui.clickText(exit.getWindow().getDecorView(), "Go Back");
        assertFalse(exit.isShowing());
        // The policy dialog stays open underneath, so the user can still accept after going back.
        assertTrue(policy.isShowing());
    }
}
